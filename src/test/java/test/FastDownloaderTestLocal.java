package test;

import static org.junit.Assert.assertEquals;

import downloader.FastDownloader;
import downloader.IDownloader;
import downloader.LocalDownloader;
import downloader.Options;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import syvavo.ISyvavo;

/**
 * Runs FastDownloader with LocalDownloader, passing an output directory as the target address. The
 * syvavo is still a fake, so a reboot only sets a flag.
 */
public class FastDownloaderTestLocal {

	boolean rebootcalled = false;
	int numdownloaded = 0;
	int numdeleted = 0;
	File tmpdir;
	File tmpdiroutput;
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		tmpdir = TestUtils.createTmpDir();
		// Source and target are separate temporary directories, both removed after each test.
		tmpdiroutput = TestUtils.createTmpDir();
	}

	@After
	public void tearDown() throws Exception {
		TestUtils.deleteDirOrFile(tmpdir);
		TestUtils.deleteDirOrFile(tmpdiroutput);
	}

	class Fakerebooter implements ISyvavo {

		public void reboot(String address) throws Exception {
			rebootcalled = true;
		}

	}

	class FakedownloaderNotUsed	implements IDownloader	{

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
	public final void testDownloadAndRestart() throws Exception {
		
		FastDownloader fdl = new FastDownloader();
		ISyvavo syvavo = new Fakerebooter();
		IDownloader downloader = new LocalDownloader();
		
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
// The three runs mirror the fake-downloader test: first copy, unchanged rerun, then one changed
// file. The assertions read what LocalDownloader wrote under the output folder.
fdl.downloadAndRestart(downloader, syvavo, tmpdiroutput.getAbsolutePath(), tmpdir.getAbsolutePath(),options);
File out = new File(tmpdiroutput, "application/control/ieccontrol/FU1");
assertEquals("test1", Files.readString(new File(out, "FU1.ful").toPath()));
assertEquals("test1", Files.readString(new File(out, "FU1.svl").toPath()));
//test no download if not needed
		reset();
fdl.downloadAndRestart(downloader, syvavo, tmpdiroutput.getAbsolutePath(), tmpdir.getAbsolutePath(),options);
//change an existing file and check that it is downloaded
		TestUtils.writeFile(ful1,"test2");
		reset();
fdl.downloadAndRestart(downloader, syvavo, tmpdiroutput.getAbsolutePath(), tmpdir.getAbsolutePath(),options);
assertEquals("test2", Files.readString(new File(out, "FU1.ful").toPath()));

	}
	}
