/*
 * Serves registered files for download: register stores a file and its suggested name under a
 * random UUID key, and GET /download/{key} returns that file as an octet-stream attachment.
 */
package com.torrotro.deployit.core.rest.api;

import jakarta.ws.rs.*;
import jakarta.ws.rs.core.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import org.springframework.stereotype.*;

@Component
@Path("/download")
public class DownloadResource {
	/**
	 * A thread-safe map, because register and download can run on separate request threads.
	 */
	private final Map<String, Map.Entry<File, String>> downloads = new ConcurrentHashMap<>();

	public String register(File file, String fileName) {
		String key = UUID.randomUUID().toString();
		downloads.put(key, Map.entry(file, fileName));
		return key;
	}

	@GET
	@Path("{key}")
	public Response download(@PathParam("key") String key) {
		Map.Entry<File, String> download = downloads.get(key);
		// Unknown keys answer 404 Not Found.
		if (download == null) {
			throw new NotFoundException();
		}
		return Response.ok(download.getKey(), MediaType.APPLICATION_OCTET_STREAM).header("Content-Disposition", "attachment; filename=" + download.getValue()).build();
	}
}
