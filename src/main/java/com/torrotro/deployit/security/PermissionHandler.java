/*
 * Connects one permission to searches and task queries: it adds an id filter to search parameters,
 * or pairs the current user's roles with the permission name.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.repository.*;
import com.torrotro.deployit.security.permission.*;

import java.util.*;

public record PermissionHandler(Permission permission) {
	public void applyPermission(SearchParameters searchParameters) {
		// Checks one id per call, so each listed item runs two role queries.
		searchParameters.permitted().add(id -> PermissionHelper.hasPermission(permission, Collections.singletonList(id)).get(id));
	}

	public Map.Entry<List<String>, String> getRolesPermissionsPair() {
		return Map.entry(PermissionHelper.roleService.getRoles(), permission.name());
	}
}
