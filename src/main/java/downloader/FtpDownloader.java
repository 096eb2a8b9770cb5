/*
 * Uploads and deletes files on a target over FTP using the JDK's internal FtpClient. connect must
 * run first: it logs in on port 21, switches to binary mode and moves to the root folder.
 * disconnect closes the client and drops it, so the object cannot be reused. A failed upload
 * returns false instead of throwing.
 */
package downloader;

import common.ConnectException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpProtocolException;
import sun.net.ftp.FtpReplyCode;

public class FtpDownloader implements IDownloader {

    private static final String FTP_USER = "FTP_USER_PLACEHOLDER";
    private static final String FTP_PASS = "FTP_PASSWORD_PLACEHOLDER";

    FtpClient client= FtpClient.create();


    @Override
    public void connect(String target) throws Exception {

        try {
            System.out.println("connecting to " + target);
            client.connect(new InetSocketAddress(target, 21));
            client.login(FTP_USER, FTP_PASS.toCharArray());
            client.setType(FtpClient.TransferType.BINARY);
            client.changeDirectory("/");
        } catch (IOException e) {
            // Only I/O failures become a ConnectException; other exceptions pass through
            // unchanged.
            throw new ConnectException("could not connect to " + target);
        }
    }

    @Override
    public void disconnect(){
        try {
            client.close();
        } catch (IOException e) {
            // ignore
        }
        client = null;
    }

    @Override
    public boolean doDownloadFile(String filename, byte[] b) throws Exception {

        try {
            try {
                try (OutputStream stream = client.putFileStream(filename)) {
                    stream.write(b);
                }
                // completePending reads the server's final reply, so a rejected transfer surfaces
                // here as a protocol exception.
                client.completePending();
            } catch (FtpProtocolException ppe) {
                // A name-not-allowed reply is taken to mean the parent folder is missing. Only the
                // last folder level is created, e.g. /a/b/c.txt creates /a/b, and then the upload
                // is retried once.
                if (ppe.getReplyCode() == FtpReplyCode.FILE_NAME_NOT_ALLOWED) {
                    // target directory missing: create it and retry
                    int index = filename.lastIndexOf('/');
                    if (index != -1) {
                        String dirname = filename.substring(0, index);
                        System.out.print("(creating directory " + dirname + ")");
                        client.makeDirectory(dirname);
                    } else {
                        System.out.println("(could not create directory for " + filename
                                + ")");
                    }
                    try (OutputStream stream = client.putFileStream(filename)) {
                        stream.write(b);
                    }
                    client.completePending();
                } else {
                    throw ppe;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a failed retry, ends as false so the caller can count the
            // file as failed.
            return false;
        }
    }

    @Override
    public boolean doDeleteFile(String filename) throws Exception {

        try {
            client.deleteFile(filename);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
