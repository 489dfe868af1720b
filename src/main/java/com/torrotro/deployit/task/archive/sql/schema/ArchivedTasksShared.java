/*
 * Column names common to archived deployment and control tasks, which both subclasses inherit.
 * Each static method returns a new Column that holds the literal name.
 */
package com.torrotro.deployit.task.archive.sql.schema;

public class ArchivedTasksShared extends ArchivedTasks {
	public static Column task_id() {
		return new Column("task_id");
	}

	public static Column start_date() {
		return new Column("start_date");
	}

	public static Column end_date() {
		return new Column("end_date");
	}

	public static Column status() {
		return new Column("status");
	}

	public static Column owner() {
		return new Column("owner");
	}
}
