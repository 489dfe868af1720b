package com.torrotro.deployit.task.archive;

import com.fasterxml.jackson.databind.JsonNode;

public interface TaskReader {
	TaskReader withoutSteps();

	JsonNode getBlock();
}
