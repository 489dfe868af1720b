/*
 * Wraps a java.io.File and gives its path, name and streams, plus a recursive delete.
 * deleteRecursively deletes a directory's children depth-first before the directory itself.
 */
package com.torrotro.overthere.local;

import java.io.*;

public class LocalFile {
	private final File file;

	public LocalFile(File file) {
		this.file = file;
	}

	public String getPath() {
		return file.getPath();
	}

	public String getName() {
		return file.getName();
	}

	public OutputStream getOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public void deleteRecursively() {
		File[] children = file.listFiles();
		// listFiles gives null for something that is not a directory, so only directories recurse.
		if (children != null) {
			for (File child : children) {
				new LocalFile(child).deleteRecursively();
			}
		}
		file.delete();
	}
}
