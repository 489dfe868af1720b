/*
 * A local file that is a new temporary directory, made at construction, with a helper naming files
 * inside it.
 */
package com.torrotro.deployit.repository;

import com.torrotro.overthere.local.*;

import java.io.*;
import java.nio.file.*;

public class WorkDir extends LocalFile {
	public WorkDir(String prefix) throws IOException {
		// Files.createTempDirectory adds a generated suffix to the prefix and throws IOException
		// on failure.
		super(Files.createTempDirectory(prefix).toFile());
	}

	public LocalFile newFile(String name) {
		return new LocalFile(new File(getPath(), name));
	}
}
