/*
 * Deployment outcomes; TOTAL names the per-pair sum line that status reports add.
 */
package com.torrotro.deployit.task.archive;

public enum DeploymentResult {
	SUCCESS, FAILED, ABORTED, ROLLBACK, TOTAL
}
