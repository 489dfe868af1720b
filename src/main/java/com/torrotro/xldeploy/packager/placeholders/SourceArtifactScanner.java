/*
 * Collects the distinct names written as {{name}} in an artifact's content and returns them
 * sorted. Folder and archive artifacts are read as a ZIP stream and each entry is scanned; any
 * other artifact is scanned as a single text.
 */
package com.torrotro.xldeploy.packager.placeholders;

import com.torrotro.deployit.plugin.api.udm.artifact.*;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import org.springframework.stereotype.*;

@Component
public class SourceArtifactScanner {
	/**
	 * Group 1 is the text between the double braces, which may not contain braces itself; "{{A}}
	 * and {{B}}" gives A and B.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");

	public Set<String> scan(SourceArtifact artifact) throws IOException {
		Set<String> placeholders = new TreeSet<>();
		try (InputStream in = artifact.getFile().getInputStream()) {
			if (artifact instanceof FolderArtifact || artifact instanceof ArchiveArtifact) {
				ZipInputStream zip = new ZipInputStream(in);
				while (zip.getNextEntry() != null) {
					// getNextEntry positions the stream at that entry's data, so the helper's
					// readAllBytes reads only that entry.
					scan(zip, placeholders);
				}
			} else {
				scan(in, placeholders);
			}
		}
		return placeholders;
	}

	private void scan(InputStream in, Set<String> placeholders) throws IOException {
		// The whole input is read into memory and decoded as UTF-8.
		Matcher matcher = PLACEHOLDER.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		while (matcher.find()) {
			placeholders.add(matcher.group(1));
		}
	}
}
