/*
 * Pairs a download entry with its hash and the flags set during one run.
 */
package downloader;

public class FileAndHash {
    public DownloadEntry entry;
    public String digest;
    public boolean found;
    public boolean ignored;

    FileAndHash(DownloadEntry e, String h){
        entry = e;
        digest = h;
    }
}
