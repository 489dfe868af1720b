/*
 * Number of archived tasks with one outcome, summed over every pair.
 */
package com.torrotro.deployit.task.archive;

public record StatusOverviewReportLine(String executionState, int amount) {
}
