/*
 * Runs audit queries over the role permission tables through JdbcTemplate. Global rows have no
 * CI_ID, while folder rows have one and can be limited to given folders. The folder query returns
 * sorted, paged rows together with a total count that ignores paging.
 */
package com.torrotro.deployit.report.audit;

import com.torrotro.deployit.engine.api.dto.*;

import java.util.*;
import java.util.stream.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.jdbc.core.*;
import org.springframework.stereotype.*;

@Repository
public class AuditReportRepository {
	/**
	 * The first parameter is true to match every folder; otherwise CI_ID must be one of the array
	 * in the second.
	 */
	private static final String FOLDER_PERMISSIONS = " FROM ROLE_PERMISSIONS WHERE CI_ID IS NOT NULL AND (? OR CI_ID = ANY(?))";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public List<RolePrincipalPermissionRow> getGlobalAuditReport() {
		// The LEFT JOIN keeps roles with no principal, which show an empty principal; rows sort by
		// role, then principal, then permission.
		return jdbcTemplate.query("SELECT p.ROLE_NAME, COALESCE(r.PRINCIPAL_NAME, ''), p.PERMISSION_NAME FROM ROLE_PERMISSIONS p LEFT JOIN ROLE_PRINCIPALS r ON r.ROLE_NAME = p.ROLE_NAME WHERE p.CI_ID IS NULL ORDER BY 1, 2, 3",
				(row, i) -> new RolePrincipalPermissionRow(row.getString(1), row.getString(2), row.getString(3)));
	}

	public List<AuditPermissionRoleRow> getAuditReport(List<String> folders) {
		// A single page of up to Integer.MAX_VALUE rows returns every matching row in the default
		// order.
		return previewAuditReport(folders, List.of(), new Paging(1, Integer.MAX_VALUE)).rows();
	}

	public AuditPreviewReport previewAuditReport(List<String> folders, List<Ordering> order, Paging paging) {
		paging.validate();
		// Only these three names may reach the ORDER BY text, because field names are concatenated
		// into the SQL rather than bound.
		order.forEach(ordering -> ordering.validate(Set.of("folder", "permission", "role")));
		// Each key ends with a comma so the fixed tail can follow; for example [role:desc] gives
		// "role DESC, " and then "folder, permission, role".
		String orderBy = order.stream().map(ordering -> ordering.field() + (ordering.isAscending() ? ", " : " DESC, ")).collect(Collectors.joining());
		// The offset is (page - 1) times the page size, so page 3 with 20 rows per page skips 40
		// rows.
		return new AuditPreviewReport(jdbcTemplate.query("SELECT CI_ID AS folder, PERMISSION_NAME AS permission, ROLE_NAME AS role" + FOLDER_PERMISSIONS + " ORDER BY " + orderBy + "folder, permission, role LIMIT ? OFFSET ?",
				(row, i) -> new AuditPermissionRoleRow(row.getString(1), row.getString(2), row.getString(3)), folders.isEmpty(), folders.toArray(), paging.resultsPerPage(), (paging.page() - 1) * paging.resultsPerPage()),
				jdbcTemplate.queryForObject("SELECT COUNT(*)" + FOLDER_PERMISSIONS, Integer.class, folders.isEmpty(), folders.toArray()));
	}
}
