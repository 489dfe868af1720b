package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;

/**
 * The work dir of the request that this thread serves.
 */
public class WorkdirHolder {
	private static final ThreadLocal<WorkDir> workDir = new ThreadLocal<>();

	public static WorkDir get() {
		return workDir.get();
	}

	static void set(WorkDir dir) {
		workDir.set(dir);
	}

	static void clear() {
		workDir.remove();
	}
}
