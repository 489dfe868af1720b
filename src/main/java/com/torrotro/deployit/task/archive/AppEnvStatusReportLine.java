/*
 * Count of archived tasks for one application, environment and outcome.
 */
package com.torrotro.deployit.task.archive;

public record AppEnvStatusReportLine(String application, String environment, String executionState, int amount) {
}
