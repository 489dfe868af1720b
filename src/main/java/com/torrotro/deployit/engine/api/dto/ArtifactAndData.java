/*
 * Binds a multipart upload. The configurationItem part is read as JSON into an Artifact, and
 * fileData is kept as the raw part and read on demand.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.artifact.*;

import jakarta.ws.rs.*;
import jakarta.ws.rs.core.*;

import java.io.*;
import java.util.regex.*;

import org.jboss.resteasy.annotations.providers.multipart.*;
import org.jboss.resteasy.plugins.providers.multipart.*;

public class ArtifactAndData {
	@FormParam("configurationItem")
	@PartType(MediaType.APPLICATION_JSON)
	private Artifact artifact;

	@FormParam("fileData")
	private InputPart fileData;

	public Artifact getArtifact() {
		return artifact;
	}

	public String getFilename() {
		// Takes the file name from the part's Content-Disposition, with or without quotes, so
		// filename="app.zip" gives app.zip; if nothing matches, the result is null.
		Matcher matcher = Pattern.compile("filename=\"?([^\";]*)").matcher(fileData.getHeaders().getFirst("Content-Disposition"));
		return matcher.find() ? matcher.group(1) : null;
	}

	public InputStream getDataInputStream() throws IOException {
		return fileData.getBody(InputStream.class, null);
	}
}
