/*
 * A report row for control tasks that has only setters. The shared ObjectMapper reads its private
 * fields directly, because field visibility is ANY, and writes them as JSON with the Joda dates as
 * ISO text rather than timestamps.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.databind.*;

import org.joda.time.*;

public class ControlTaskReportLine {
	private String taskId;
	/**
	 * started and finished may stay null and are then written as JSON null.
	 */
	private DateTime started;
	private DateTime finished;
	private String state;
	private String owner;
	private String taskName;
	private String controlTaskTargetCI;
	private String description;
	/**
	 * block holds arbitrary JSON and is embedded unchanged in the output.
	 */
	private JsonNode block;
	private String workerName;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setStarted(DateTime started) {
		this.started = started;
	}

	public void setFinished(DateTime finished) {
		this.finished = finished;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setControlTaskTargetCI(String controlTaskTargetCI) {
		this.controlTaskTargetCI = controlTaskTargetCI;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setBlock(JsonNode block) {
		this.block = block;
	}

	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}
}
