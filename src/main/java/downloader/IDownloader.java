/*
 * Common operations for a transfer target; paths are remote paths, and boolean results report
 * success.
 */
package downloader;

public interface IDownloader {
    void connect(String target) throws Exception;
    void disconnect();

    boolean doDownloadFile(String remote_filepath, byte[] filedata) throws Exception;
    boolean doDeleteFile(String remote_filepath) throws Exception;
}
