/*
 * Settings bag with defaults; callers set fields directly and pass it to
 * FastDownloader.downloadAndRestart.
 */
package downloader;

public class Options {
	public boolean downloadiec = false;
	public boolean downloadconfig = false;
	public boolean downloadview = false;
	public boolean downloadodc = false;
	public boolean reboot = true;
	public boolean fulldownload = false;
	public boolean local = false;
	/**
	 * No default, so tests set it before downloading.
	 */
	public String hashesName;
	public int sleeptime = 2000;
	public String ignoresName="download_ignores.txt";
}
