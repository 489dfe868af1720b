package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.*;

public class WorkdirHolder {
	static final ThreadLocal<WorkDir> workDir = new ThreadLocal<>();

	public static WorkDir get() {
		return workDir.get();
	}
}
