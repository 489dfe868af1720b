/*
 * A permission identified by name, which can produce a PermissionHandler for itself.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.*;

public record Permission(String name) {
	public PermissionHandler getPermissionHandler() {
		return new PermissionHandler(this);
	}
}
