/*
 * Answers which ids a permission covers for the current thread's user, reaching the role tables
 * through a static RoleService.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.*;

import java.util.*;

public class PermissionHelper {
	/**
	 * Handed over once at start, so static callers reach the role tables.
	 */
	public static RoleService roleService;
	/**
	 * Each thread sets the user name it acts for, and RoleService reads it on every query.
	 */
	public static final ThreadLocal<String> currentUser = new ThreadLocal<>();

	public static Map<String, Boolean> hasPermission(Permission permission, List<String> ids) {
		boolean admin = isCurrentUserAdmin();
		Set<String> permitted = roleService.getPermittedCiIds(permission.name());
		Map<String, Boolean> result = new HashMap<>();
		for (String id : ids) {
			// An id is permitted for an admin, through a grant on that id, or through a grant on
			// any ancestor: a grant on "A" permits "A/b" but not "AB". A null id passes only for
			// an admin or a global grant.
			result.put(id, admin || permitted.contains(id) || id != null && permitted.stream().anyMatch(ciId -> ciId != null && id.startsWith(ciId + "/")));
		}
		return result;
	}

	public static boolean isCurrentUserAdmin() {
		// Admin means holding the admin permission with a null CI_ID, that is, a global grant.
		return roleService.getPermittedCiIds("admin").contains(null);
	}
}
