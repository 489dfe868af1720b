package com.torrotro.deployit.task.archive.sql;

import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrotro.deployit.task.archive.TaskReader;

import java.io.*;

public class CachingTaskReader implements TaskReader {
	private final JsonNode details;

	public CachingTaskReader(Reader reader) {
		try {
			details = new ObjectMapper().readTree(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public TaskReader withoutSteps() {
		details.findParents("steps").forEach(block -> ((ObjectNode) block).remove("steps"));
		return this;
	}

	@Override
	public JsonNode getBlock() {
		return details.get("block");
	}
}
