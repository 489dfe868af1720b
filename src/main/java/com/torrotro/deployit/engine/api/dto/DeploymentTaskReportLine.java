/*
 * A report row for deployment tasks, returned as a list by ReportResource.tasks. Because only
 * setters exist, the fields reach the JSON output through the ObjectMapper's field visibility,
 * with Joda dates written as ISO text rather than timestamps.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.databind.*;

import org.joda.time.*;

public class DeploymentTaskReportLine {
	private String taskId;
	/**
	 * startDate and completionDate are written as JSON null when they are never set.
	 */
	private DateTime startDate;
	private DateTime completionDate;
	private String status;
	private String taskType;
	private String user;
	private String environment;
	private String environmentId;
	private String environmentIdWithoutRoot;
	private String deploymentPackage;
	/**
	 * A boxed Boolean, so null is allowed and is written as JSON null.
	 */
	private Boolean rolledBack;
	/**
	 * block holds arbitrary JSON and is embedded unchanged.
	 */
	private JsonNode block;
	private String workerName;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}

	public void setCompletionDate(DateTime completionDate) {
		this.completionDate = completionDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setEnvironmentId(String environmentId) {
		this.environmentId = environmentId;
	}

	public void setEnvironmentIdWithoutRoot(String environmentIdWithoutRoot) {
		this.environmentIdWithoutRoot = environmentIdWithoutRoot;
	}

	public void setDeploymentPackage(String deploymentPackage) {
		this.deploymentPackage = deploymentPackage;
	}

	public void setRolledBack(Boolean rolledBack) {
		this.rolledBack = rolledBack;
	}

	public void setBlock(JsonNode block) {
		this.block = block;
	}

	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}
}
