package com.intel.launchers.main.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finding an executable file in a folder tree.
 */
public class ExeFileFinderTest {

	/**
	 * Creates a file, executable or not.
	 */
	private static File file(Path path, boolean executable) throws IOException {
		Files.createDirectories(path.getParent());
		File file = Files.createFile(path).toFile();
		file.setExecutable(executable);
		return file;
	}

	/**
	 * An executable in a folder wins over one in its subfolders; a folder with none, or a file, gives
	 * null.
	 */
	@Test
	public void findsExecutableNearestTheTop(@TempDir Path dir) throws IOException {
		ExeFileFinder finder = new ExeFileFinder();
		file(dir.resolve("top.txt"), false);
		file(dir.resolve("a/b/deep"), true);
		File near = file(dir.resolve("a/near"), true);
		file(dir.resolve("c/plain"), false);
		assertEquals(near.getCanonicalPath(), finder.findFirstExecutableFileInDirectory(dir.toString()));
		assertNull(finder.findFirstExecutableFileInDirectory(dir.resolve("c").toString()));
		assertNull(finder.findFirstExecutableFileInDirectory(dir.resolve("top.txt").toString()));
	}
}
