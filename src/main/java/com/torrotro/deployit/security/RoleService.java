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
		return jdbcTemplate.queryForList("SELECT ROLE_NAME FROM ROLE_PRINCIPALS WHERE PRINCIPAL_NAME = ?", String.class, PermissionHelper.currentUser.get());
	}

	public Set<String> getPermittedCiIds(String permission) {
		return new HashSet<>(jdbcTemplate.queryForList("SELECT p.CI_ID FROM ROLE_PERMISSIONS p JOIN ROLE_PRINCIPALS r ON r.ROLE_NAME = p.ROLE_NAME WHERE r.PRINCIPAL_NAME = ? AND p.PERMISSION_NAME = ?",
				String.class, PermissionHelper.currentUser.get(), permission));
	}

	public boolean isReadOnlyAdmin() {
		return getPermittedCiIds("admin#read").contains(null);
	}
}
