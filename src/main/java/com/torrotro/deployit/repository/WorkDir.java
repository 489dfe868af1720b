package com.torrotro.deployit.repository;

import com.torrotro.overthere.local.LocalFile;

import java.io.*;
import java.nio.file.Files;

public class WorkDir extends LocalFile {
	public WorkDir(String prefix) throws IOException {
		super(Files.createTempDirectory(prefix).toFile());
	}

	public LocalFile newFile(String name) {
		return new LocalFile(new File(getPath(), name));
	}
}
