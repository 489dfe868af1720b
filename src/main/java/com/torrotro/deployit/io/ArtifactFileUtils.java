/*
 * Reads an artifact's file once to record its checksum as lowercase hex, then stores the
 * placeholders the scanner finds, both as properties of the artifact.
 */
package com.torrotro.deployit.io;

import com.torrotro.deployit.checksum.*;
import com.torrotro.deployit.engine.spi.exception.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.xldeploy.packager.placeholders.*;

import java.io.*;
import java.security.*;
import java.util.*;

public class ArtifactFileUtils {
	public static void handleArtifact(SourceArtifactScanner scanner, SourceArtifact artifact, ChecksumAlgorithmProvider checksumAlgorithmProvider) {
		// An artifact with no file is left untouched, with no checksum or placeholders set.
		if (artifact.getFile() == null) {
			return;
		}
		Descriptor descriptor = artifact.getType().getDescriptor();
		try (InputStream in = artifact.getFile().getInputStream()) {
			MessageDigest digest = checksumAlgorithmProvider.getMessageDigest();
			// Streams the whole file through the digest and discards the bytes, so only the
			// digest's state is kept.
			new DigestInputStream(in, digest).transferTo(OutputStream.nullOutputStream());
			// Both properties are found by name in the type's descriptor, so the artifact's type
			// must declare "checksum" and "placeholders".
			descriptor.getPropertyDescriptor("checksum").set(artifact, HexFormat.of().formatHex(digest.digest()));
			descriptor.getPropertyDescriptor("placeholders").set(artifact, scanner.scan(artifact));
		} catch (IOException | GeneralSecurityException e) {
			// Read failures and digest failures both become one unchecked exception naming the
			// artifact id.
			throw new DeployitException("Could not read the data of [" + artifact.getId() + "]: " + e.getMessage());
		}
	}
}
