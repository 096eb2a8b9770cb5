/*
 * Reads a file fully into memory and computes its SHA-1 digest as a lowercase hex string; the file
 * overload reads the bytes and then uses the byte overload, so both give the same encoding.
 */
package downloader;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class FileDigester {
  
  public static byte[] fileAsData(File file) {
    try {
      FileInputStream fis = new FileInputStream(file);
      // The buffer size comes from the stream's available count; on any error the trace is printed
      // and null is returned.
      byte[] b = new byte[fis.available()];
      fis.read(b);
      fis.close();
      return b;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
  /**
   * @param file
   * @return SHA1 digest hex encoded
   */
  public static String doDigest(File file) {
    byte[] b = fileAsData(file);
    return doDigest(b);
  }
  
  public static String doDigest(byte[] b) {
    
    try {
    MessageDigest md = MessageDigest.getInstance("SHA1");
    byte[] digest = md.digest(b);
    
    // convert to hex string
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < digest.length; i++) {
      // Masking with 0xFF turns negative bytes positive, and a single digit gets a leading zero,
      // so 0x0a becomes "0a" and each byte gives two characters.
      String hex = Integer.toString(0xFF & digest[i], 16);
      if (hex.length() == 1) {
        hex = "0" + hex;
      }
      
      buffer.append(hex);
    }
    
    return buffer.toString();
    
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }
}
