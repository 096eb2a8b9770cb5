/*
 * Runs FastDownloader and RebootController through their main methods, the way a user starts them,
 * and checks the files that end up in the target folder. Each test gets a fresh source folder and
 * target folder, which are deleted afterwards. The --local runs copy straight into the target
 * folder. The FTP tests start a ControllerStandIn that serves the same target folder over FTP and
 * records each line sent to its debug port. Repeated runs check what is sent again, what is
 * deleted and what is kept, based on the hash list written into the source folder.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import controller.ControllerStandIn;
import downloader.FastDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import syvavo.RebootController;

/**
 * Runs the jobs as a user starts them, through the main methods. The --local runs need no server;
 * the FTP download and the reboot run against the controller stand-in on 127.0.0.1.
 */
public class FastDownloaderMainTest {

	/**
	 * Folder the files are downloaded from; the downloader also writes its hash lists here, such
	 * as download_hashes_local.txt.
	 */
	File src;
	/**
	 * Target root: the destination of --local runs and the folder the controller serves in the FTP
	 * tests.
	 */
	File out;

	/**
	 * Fresh folders per test, so a hash list left by one test cannot make another test skip files.
	 */
	@Before
	public void setUp() throws Exception {
		src = TestUtils.createTmpDir();
		out = TestUtils.createTmpDir();
	}

	@After
	public void tearDown() throws Exception {
		TestUtils.deleteDirOrFile(src);
		TestUtils.deleteDirOrFile(out);
	}

	/** Runs a main method and returns what it printed. */
	private static String run(Runnable main) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so everything main prints reaches the buffer before it is read below.
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			// Restored in finally, so an exception from main does not leave System.out captured
			// for later tests.
			System.setOut(stdout);
		}
		// Echoes the captured text to the real stdout so it still shows in the test log; this is
		// skipped if main threw.
		stdout.print(printed);
		return printed.toString();
	}

	private static File write(File dir, String path, String text) {
		File file = new File(dir, path);
		// Test paths are nested, so the missing parent folders are created first.
		file.getParentFile().mkdirs();
		TestUtils.writeFile(file, text);
		return file;
	}

	private static String read(File dir, String path) throws Exception {
		return Files.readString(new File(dir, path).toPath());
	}

	@Test
	public void testSelectionFlagsMapToRemoteFolders() throws Exception {
		write(src, "Source/IMM/configuration/Device1/application/x/a.cfg", "a");
		write(src, "Source/KePlast/configuration/Device1/system/b.cfg", "b");
		write(src, "Source/IMM/view/HMICustomer/application.jar", "jar");
		write(src, "Source/IMM/ieccontrol/FU1/FU1.svl", "svl");
		write(src, "Source/IMM/AddFilesForExecutableSystem/workspace/data/sequence/begin.seq", "seq");

		run(() -> FastDownloader.main(new String[] {"--config", "--view", "--iec", "--odc", "--local",
			out.getPath(), src.getPath()}));

		// Each source layout lands in its own target folder:
		// IMM/configuration/Device1/application/x goes to application/control/config/x, and the
		// KePlast system config goes to system/config.
		assertEquals("a", read(out, "application/control/config/x/a.cfg"));
		assertEquals("b", read(out, "system/config/b.cfg"));
		assertEquals("jar", read(out, "application/view/application.jar"));
		assertEquals("svl", read(out, "application/control/ieccontrol/FU1/FU1.svl"));
		assertEquals("seq", read(out, "workspace/data/sequence/begin.seq"));
		assertTrue(new File(src, "download_hashes_local.txt").exists());

		// Another selection keeps what the first one sent while its files are still in the source.
		run(() -> FastDownloader.main(new String[] {"--iec", "--local", out.getPath(),
			src.getPath()}));
		// The --iec run leaves the configuration files it did not select in place on the target.
		assertEquals("a", read(out, "application/control/config/x/a.cfg"));
	}

	@Test
	public void testFullDownloadSendsUnchangedFilesAgain() throws Exception {
		write(src, "FU1/FU1.ful", "ful");
		run(() -> FastDownloader.main(new String[] {"--local", out.getPath(), src.getPath()}));
		// The target copy is changed but the source is not, so only a full download can bring the
		// original content back.
		write(out, "application/control/ieccontrol/FU1/FU1.ful", "altered");

		run(() -> FastDownloader.main(new String[] {"--fulldownload", "--nokvb", "--", "--local",
			out.getPath(), src.getPath()}));

		assertEquals("ful", read(out, "application/control/ieccontrol/FU1/FU1.ful"));
	}

	@Test
	public void testWrongUseTouchesNothing() {
		write(src, "FU1/FU1.ful", "ful");

		String unknown = run(() -> FastDownloader.main(new String[] {"--local", "--bogus",
			out.getPath(), src.getPath()}));
		String wrongCount = run(() -> FastDownloader.main(new String[] {"--local", out.getPath(),
			src.getPath(), "extra"}));

		// Both runs must stop before any work: no hash list is written and the target stays empty.
		assertTrue(unknown.contains("unknown option: '--bogus'"));
		assertTrue(wrongCount.contains("usage:"));
		assertFalse(new File(src, "download_hashes_local.txt").exists());
		assertEquals(0, out.list().length);
	}

	@Test
	public void testFtpDownloadAndReboot() throws Exception {
		ControllerStandIn controller = new ControllerStandIn(out);
		try {
			File kvb = write(src, "a.kvb", "kvb1");
			File svl = write(src, "FU1/FU1.svl", "svl");
			// Without --local, the first argument is the controller host and the transfer goes
			// over FTP.
			String[] args = {"127.0.0.1", src.getPath()};

			run(() -> FastDownloader.main(args));
			assertEquals("kvb1", read(out, "application/control/ieccontrol/a.kvb"));
			assertEquals("svl", read(out, "application/control/ieccontrol/FU1/FU1.svl"));
			// The hash list is named after the host, so each target keeps its own record.
			assertTrue(new File(src, "download_hashes_127.0.0.1.txt").exists());
			// By default a download ends with a reboot request on the debug port; poll returns
			// null after 5 seconds, so a missing reset fails the test instead of hanging it.
			assertEquals("dbg.reset", controller.received.poll(5, TimeUnit.SECONDS));

			TestUtils.writeFile(kvb, "kvb2");
			svl.delete();
			run(() -> FastDownloader.main(args));
			assertEquals("kvb2", read(out, "application/control/ieccontrol/a.kvb"));
			// A file deleted from the source is also deleted on the target.
			assertFalse(new File(out, "application/control/ieccontrol/FU1/FU1.svl").exists());

			// Uploads refused by the target (a folder stands in the file's place) are sent next run.
			write(src, "FU1/FU1.ful", "ful");
			TestUtils.writeFile(kvb, "kvb3");
			File blockedKvb = new File(out, "application/control/ieccontrol/a.kvb");
			File blockedFul = new File(out, "application/control/ieccontrol/FU1/FU1.ful");
			// The file is deleted first because mkdir fails where a file already exists.
			blockedKvb.delete();
			blockedKvb.mkdir();
			blockedFul.mkdirs();
			String[] noReboot = {"--noreboot", "127.0.0.1", src.getPath()};
			// Both uploads fail on this run; --noreboot keeps the reboot request out of the queue.
			run(() -> FastDownloader.main(noReboot));
			blockedKvb.delete();
			blockedFul.delete();
			// The failed uploads were not recorded as sent, so this run sends them once the
			// folders are removed.
			run(() -> FastDownloader.main(noReboot));
			assertEquals("kvb3", read(out, "application/control/ieccontrol/a.kvb"));
			assertEquals("ful", read(out, "application/control/ieccontrol/FU1/FU1.ful"));
		} finally {
			// Stopping frees ports 21 and 4000; otherwise the next test's ControllerStandIn could
			// not bind to them.
			controller.stop();
		}
	}

	@Test
	public void testRebootController() throws Exception {
		ControllerStandIn controller = new ControllerStandIn(out);
		try {
			run(() -> RebootController.main(new String[] {"127.0.0.1"}));
			assertEquals("dbg.reset", controller.received.poll(5, TimeUnit.SECONDS));
		} finally {
			controller.stop();
		}
		// Runs after the controller is stopped; the .invalid domain never resolves, so the failure
		// message must name the unknown host.
		String printed = run(() -> RebootController.main(new String[] {"no-such-host.invalid"}));
		assertTrue(printed.contains("reboot failed reason: unknown host no-such-host.invalid"));
	}
}
