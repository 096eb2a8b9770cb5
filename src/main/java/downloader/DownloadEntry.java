/*
 * Describes one file to transfer: a relative path that is joined under a local source folder and
 * under a remote folder, with backslashes turned into slashes.
 */
package downloader;

import java.io.File;

public class DownloadEntry {
    public File file;
    public String localpath;
    public String remotepath;

    public DownloadEntry(File file, String localpath, String remotepath) {
        this.file = file;
        this.localpath = localpath;
        this.remotepath = remotepath;
    }

    public String getFilePath(){
        return file.getPath().replace("\\", "/");
    }

    public String getLocalPath(){
        // With no local folder, the relative path is returned alone, without a leading slash.
        if (!localpath.isEmpty()){
            return localpath + "/" + getFilePath();
        }else{
            return getFilePath();
        }
    }

    public String getRemotePath(){
        return remotepath + "/" + getFilePath();
    }
}
