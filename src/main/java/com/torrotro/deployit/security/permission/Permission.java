package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.PermissionHandler;

public record Permission(String name) {
	public PermissionHandler getPermissionHandler() {
		return new PermissionHandler(this);
	}
}
