/*
 * Builds and validates TaskType filters from task-type names.
 */
package com.torrotro.deployit.core.util;

import com.torrotro.deployit.task.*;

import java.util.*;

import static com.torrotro.deployit.checks.Checks.checkArgument;

public class TaskFilterUtils {
	public static Set<TaskType> buildTaskTypesFilter(List<String> names, boolean onlySuccessful) {
		EnumSet<TaskType> types = EnumSet.noneOf(TaskType.class);
		// Names match case-insensitively, and unknown names throw IllegalArgumentException from
		// valueOf.
		names.forEach(name -> types.add(TaskType.valueOf(name.toUpperCase())));
		// No names means INITIAL, UPGRADE, UNDEPLOY and ROLLBACK; onlySuccessful then drops
		// ROLLBACK, so an empty list with true gives the first three.
		if (types.isEmpty()) {
			types.addAll(EnumSet.of(TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY, TaskType.ROLLBACK));
		}
		if (onlySuccessful) {
			types.remove(TaskType.ROLLBACK);
		}
		return types;
	}

	public static void validateTaskTypesFilter(Set<TaskType> types, Set<TaskType> allowed) {
		types.forEach(type -> checkArgument(allowed.contains(type), "Cannot filter on task type %s", type));
	}
}
