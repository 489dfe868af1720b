package com.torrotro.deployit.security;

import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.permission.*;

import java.util.*;

/**
 * Narrows searches to what the current user holds one permission on.
 */
public class PermissionHandler {
	private final Permission permission;

	public PermissionHandler(Permission permission) {
		this.permission = permission;
	}

	public void applyPermission(SearchParameters searchParameters) {
		searchParameters.permitted = id -> PermissionHelper.hasPermission(permission, Collections.singletonList(id)).get(id);
	}

	/**
	 * For searches that check permissions in SQL: the user's roles and the permission's name.
	 */
	public Map.Entry<List<String>, String> getRolesPermissionsPair() {
		return Map.entry(PermissionHelper.roleService.getRoles(), permission.name());
	}
}
