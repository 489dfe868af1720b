/*
 * Queries the role tables for the user stored in PermissionHelper.currentUser on the calling
 * thread.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.security.permission.*;

import java.util.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.jdbc.core.*;
import org.springframework.stereotype.*;

@Service
public class RoleService {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public List<String> getRoles() {
		// Roles with a principal row for that user; an unset user binds null, which SQL equality
		// matches to no row.
		return jdbcTemplate.queryForList("SELECT ROLE_NAME FROM ROLE_PRINCIPALS WHERE PRINCIPAL_NAME = ?", String.class, PermissionHelper.currentUser.get());
	}

	public Set<String> getPermittedCiIds(String permission) {
		// Collected into a set, so a grant with a null CI_ID, which is global, appears as one null
		// element.
		return new HashSet<>(jdbcTemplate.queryForList("SELECT CI_ID FROM ROLE_PERMISSIONS JOIN ROLE_PRINCIPALS USING (ROLE_NAME) WHERE PRINCIPAL_NAME = ? AND PERMISSION_NAME = ?",
				String.class, PermissionHelper.currentUser.get(), permission));
	}

	public boolean isReadOnlyAdmin() {
		// A null entry among the admin#read grants marks a global grant of that permission.
		return getPermittedCiIds("admin#read").contains(null);
	}
}
