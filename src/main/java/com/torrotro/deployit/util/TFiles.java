/*
 * Treats a path as an archive only if it opens as a ZIP file; any IOException gives false.
 */
package com.torrotro.deployit.util;

import java.io.*;
import java.util.zip.*;

public class TFiles {
	public static boolean isArchive(String path) {
		try (ZipFile ignored = new ZipFile(path)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
