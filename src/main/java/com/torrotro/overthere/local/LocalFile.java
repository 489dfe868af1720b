package com.torrotro.overthere.local;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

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
		try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			file.delete();
		}
	}

	@Override
	public String toString() {
		return getPath();
	}
}
