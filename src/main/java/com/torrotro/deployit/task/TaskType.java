/*
 * Kinds of archived task, matched by name against the task_type column.
 */
package com.torrotro.deployit.task;

public enum TaskType {
	INITIAL, UPGRADE, UNDEPLOY, ROLLBACK, INSPECTION, CONTROL
}
