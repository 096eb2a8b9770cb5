/*
 * Writes files into a local output folder, mirroring the remote paths below it, instead of sending
 * them to a controller. connect must be called first to set that folder.
 */
package downloader;

import java.io.File;
import java.io.FileOutputStream;

public class LocalDownloader implements IDownloader {

  private File outputpath;

  @Override
  public void connect(String target) throws Exception {

    System.out.println("downloading to " + target);

    outputpath = new File(target);

    // Fails early when the target is not an existing directory.
    if (!outputpath.exists() || !outputpath.isDirectory()) {
      throw new RuntimeException("Output dir does not exist " + target);
    }
  }

  @Override
  public void disconnect() {
  }

  @Override
  public boolean doDownloadFile(String filepath, byte[] filedata)
      throws Exception {

    File file = new File(outputpath, filepath);
    FileOutputStream os = null;
    try {

      File parent = file.getParentFile();
      if (parent != null) {
        // Missing parent folders are created so that nested paths like /application/view/x.jar can
        // be written.
        parent.mkdirs();
      }

      os = new FileOutputStream(file);

      os.write(filedata);
      if (os != null) {
        os.close();
      }
      return true;
    } catch (Exception e) {
      if (os != null) {
        os.close();
      }
      e.printStackTrace();
      return false;
    }
  }

  @Override
  public boolean doDeleteFile(String filepath) throws Exception {
    // Returns false when the file did not exist or could not be removed.
    return new File(outputpath, filepath).delete();
  }
}
