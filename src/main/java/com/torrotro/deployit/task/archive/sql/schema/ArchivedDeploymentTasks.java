/*
 * Column names used by archived deployment tasks, in addition to the inherited shared columns;
 * each call returns a new Column value.
 */
package com.torrotro.deployit.task.archive.sql.schema;

public class ArchivedDeploymentTasks extends ArchivedTasksShared {
	public static Column task_type() {
		return new Column("task_type");
	}

	public static Column environment() {
		return new Column("environment");
	}

	public static Column packages() {
		return new Column("packages");
	}

	public static Column rolled_back() {
		return new Column("rolled_back");
	}
}
