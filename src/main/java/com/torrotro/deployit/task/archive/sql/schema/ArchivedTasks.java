/*
 * Base of the column-name classes: Column wraps one name, and this level adds the details and
 * worker columns.
 */
package com.torrotro.deployit.task.archive.sql.schema;

public class ArchivedTasks {
	public record Column(String name) {
	}

	public static Column task_details() {
		return new Column("task_details");
	}

	public static Column worker_name() {
		return new Column("worker_name");
	}
}
