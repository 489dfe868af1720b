/*
 * Access to a task's details JSON, optionally with step lists removed.
 */
package com.torrotro.deployit.task.archive;

import com.fasterxml.jackson.databind.*;

public interface TaskReader {
	TaskReader withoutSteps();

	JsonNode getBlock();
}
