package test;

import static org.junit.Assert.assertTrue;

import downloader.FastDownloader;
import downloader.IDownloader;
import downloader.Options;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import syvavo.ISyvavo;

/**
 * Drives FastDownloader against fakes that only count calls, so the asserted numbers show which
 * files it chose to send, delete or skip.
 */
public class FastDownloaderTest {

	/**
	 * The inner fakes write these fields. reset() must run before each call so the counts cover
	 * only that call.
	 */
	boolean rebootcalled = false;
	int numdownloaded = 0;
	int numdeleted = 0;
	File tmpdir;
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		// A fresh source tree for each test method, removed again in tearDown.
		tmpdir = TestUtils.createTmpDir();

	}

	@After
	public void tearDown() throws Exception {
		TestUtils.deleteDirOrFile(tmpdir);
	}

	class Fakerebooter implements ISyvavo {

		public void reboot(String address) throws Exception {
			rebootcalled = true;
		}

	}

	class Fakedownloader	implements IDownloader	{

		public void connect(String target) throws Exception {}

		public boolean doDownloadFile(String filename, byte[] b) throws Exception {
			numdownloaded++;
			return true;
		}

		public boolean doDeleteFile(String filename) throws Exception {
			numdeleted++;
			return true;
		}

		public void disconnect() {}

	}
	
	private  void reset() {
		
		numdownloaded=0;
		numdeleted=0;
		rebootcalled=false;
	}
	
	/**
	 * Test method for {@link downloader.FastDownloader#downloadAndRestart(downloader.IDownloader, syvavo.ISyvavo, java.lang.String, java.lang.String, downloader.Options)}.
	 */
	@Test
	public final void testDownloadAndRestart() {
		
		FastDownloader fdl = new FastDownloader();
		ISyvavo syvavo = new Fakerebooter();
		IDownloader downloader = new Fakedownloader();
		
Options options = new Options();
// The hashes file records what was already sent. Deleting it makes the next run treat every file
// as new.
options.hashesName = "download_hashes.txt";
// Keeps runs from pausing.
options.sleeptime=0;
//test initial upload
		File fu1 = new File(tmpdir,"FU1");
		fu1.mkdirs();
		File svl1= new File(fu1,"FU1.svl");
		File ful1 = new File(fu1,"FU1.ful");
//create a first pair of files
		TestUtils.writeFile(ful1,"test1");
		TestUtils.writeFile(svl1,"test1");
		reset();
fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
// Two new files under FU1 give two downloads and a reboot.
assertTrue(numdownloaded==2);
assertTrue(numdeleted==0);
assertTrue(rebootcalled);
//test no download if not needed
		reset();
// Unchanged contents: nothing is sent and there is no reboot.
fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
assertTrue(numdownloaded==0);
assertTrue(numdeleted==0);
assertTrue(!rebootcalled);
//change an existing file and check that it is downloaded
		TestUtils.writeFile(ful1,"test2");
		reset();
fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
assertTrue(numdownloaded==1);
assertTrue(numdeleted==0);
assertTrue(rebootcalled);
//check deleting files
//put an ignored folder in place to cause deletions
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"FU1");
		System.out.println("ignoring FU1");
		reset();
fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
assertTrue(numdownloaded==0);
assertTrue(numdeleted==2);
assertTrue(rebootcalled);
//with the same ignores a second run needs no further changes
		reset();
// The deletions are remembered, so the same ignores change nothing.
fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
assertTrue(numdownloaded==0);
assertTrue(numdeleted==0);
assertTrue(!rebootcalled);
//check undeletion
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"");
		reset();
fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
assertTrue(numdownloaded==2);
assertTrue(numdeleted==0);
assertTrue(rebootcalled);
//check actual deletion
ful1.delete();
svl1.delete();
reset();
fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
assertTrue(numdownloaded==0);
assertTrue(numdeleted==2);
assertTrue(rebootcalled);
}

	/**
	 * Test method for {@link downloader.FastDownloader#downloadAndRestart(downloader.IDownloader, syvavo.ISyvavo, java.lang.String, java.lang.String, downloader.Options)}.
	 */
	@Test
	public final void testIgnoredfiles() {
		
		// Every case except the last deletes the hashes file first. With nothing recorded as sent,
		// an ignored folder gives no downloads and no deletions.
		FastDownloader fdl = new FastDownloader();
		ISyvavo syvavo = new Fakerebooter();
		IDownloader downloader = new Fakedownloader();
		
Options options = new Options();
options.hashesName = "download_hashes.txt";
options.sleeptime=0;
//test initial upload
		File fu1 = new File(tmpdir,"FU1");
		fu1.mkdirs();
		File svl1= new File(fu1,"FU1.svl");
		File ful1 = new File(fu1,"FU1.ful");
//create a first pair of files
		TestUtils.writeFile(ful1,"test1");
		TestUtils.writeFile(svl1,"test1");
		reset();
		//clean start, no hashes and no ignores
		new File(tmpdir,"download_hashes.txt").delete();
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"");

		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==2);
		assertTrue(numdeleted==0);
		assertTrue(rebootcalled);
		reset();
		//check ignore of exact folder
		new File(tmpdir,"download_hashes.txt").delete();
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"FU1");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==0);
		assertTrue(numdeleted==0);
		reset();
		//check ignore of different folder
		new File(tmpdir,"download_hashes.txt").delete();
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"FU2");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==2);
		assertTrue(numdeleted==0);
		reset();
		//check ignore of case different folder
		new File(tmpdir,"download_hashes.txt").delete();
		// Matching ignores case: "fu1" hides "FU1".
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"fu1");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==0);
		assertTrue(numdeleted==0);
		reset();
		//check that a partial name without wildcard does not ignore the folder
		new File(tmpdir,"download_hashes.txt").delete();
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"fu");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==2);
		assertTrue(numdeleted==0);
		reset();
		//check ignore of a single file
		new File(tmpdir,"download_hashes.txt").delete();
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"fu1/fu1.svl");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==1);
		reset();
		//check ignore of folder wildcard
		new File(tmpdir,"download_hashes.txt").delete();
		// * matches any run of characters: here after a prefix, and in the next case on both
		// sides.
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"fu*");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==0);
		assertTrue(numdeleted==0);
		reset();
		//check ignore of folder mid wildcard
		new File(tmpdir,"download_hashes.txt").delete();
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"*u*");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==0);
		assertTrue(numdeleted==0);
		reset();
		//check unignore of folder
		new File(tmpdir,"download_hashes.txt").delete();
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==2);
		assertTrue(numdeleted==0);
		reset();
		//check that a wildcard ignore of already downloaded files causes deletions
		TestUtils.writeFile(new File(tmpdir,"download_ignores.txt"),"fu*");
		fdl.downloadAndRestart(downloader, syvavo, "192.168.0.1", tmpdir.getAbsolutePath(),options);
		assertTrue(numdownloaded==0);
		assertTrue(numdeleted==2);
		
	}

}
