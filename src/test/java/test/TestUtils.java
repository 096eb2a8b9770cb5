package test;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers shared by the tests.
 */
public class TestUtils {

	/** A new empty temporary folder. */
	public static File createTmpDir() throws IOException {
		return Files.createTempDirectory("fastdownloader").toFile();
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void deleteDirOrFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirOrFile(child);
			}
		}
		file.delete();
	}

	public static void writeFile(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
