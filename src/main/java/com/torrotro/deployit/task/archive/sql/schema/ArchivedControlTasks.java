/*
 * Column names used by archived control tasks, in addition to the inherited shared columns; each
 * call returns a new Column.
 */
package com.torrotro.deployit.task.archive.sql.schema;

public class ArchivedControlTasks extends ArchivedTasksShared {
	public static Column control_task_name() {
		return new Column("control_task_name");
	}

	public static Column target_ci() {
		return new Column("target_ci");
	}

	public static Column description() {
		return new Column("description");
	}
}
