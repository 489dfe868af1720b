/*
 * Parses a task's details JSON once, at construction, and serves its block node. withoutSteps
 * edits that parsed tree in place and returns this same reader, so a later getBlock sees the
 * stripped tree.
 */
package com.torrotro.deployit.task.archive.sql;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import com.torrotro.deployit.task.archive.*;

import java.io.*;

public class CachingTaskReader implements TaskReader {
	private final JsonNode details;

	public CachingTaskReader(Reader reader) {
		try {
			details = new ObjectMapper().readTree(reader);
		} catch (IOException e) {
			// A read or parse failure is rethrown as an unchecked exception.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public TaskReader withoutSteps() {
		// Removes every steps field at any depth, so {block:{steps:[],blocks:[{steps:[]}]}}
		// becomes {block:{blocks:[{}]}}.
		details.findParents("steps").forEach(block -> ((ObjectNode) block).remove("steps"));
		return this;
	}

	@Override
	public JsonNode getBlock() {
		return details.get("block");
	}
}
