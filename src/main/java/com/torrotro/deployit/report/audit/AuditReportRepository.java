package com.torrotro.deployit.report.audit;

import com.torrotro.deployit.engine.api.dto.*;

import java.util.*;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AuditReportRepository {
	private static final String FOLDER_PERMISSIONS = "SELECT CI_ID AS folder, PERMISSION_NAME AS permission, ROLE_NAME AS role FROM ROLE_PERMISSIONS WHERE CI_ID IS NOT NULL AND (? OR CI_ID = ANY(?))";

	private final JdbcTemplate jdbcTemplate;

	public AuditReportRepository(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public List<RolePrincipalPermissionRow> getGlobalAuditReport() {
		return jdbcTemplate.query("SELECT p.ROLE_NAME, r.PRINCIPAL_NAME, p.PERMISSION_NAME FROM ROLE_PERMISSIONS p LEFT JOIN ROLE_PRINCIPALS r ON r.ROLE_NAME = p.ROLE_NAME WHERE p.CI_ID IS NULL ORDER BY 1, 2, 3",
				(row, i) -> new RolePrincipalPermissionRow(row.getString(1), row.getString(2), row.getString(3)));
	}

	public List<AuditPermissionRoleRow> getAuditReport(List<String> folders) {
		return query(folders, " ORDER BY folder, permission, role");
	}

	public AuditPreviewReport previewAuditReport(List<String> folders, List<Ordering> order, Paging paging) {
		paging.validate();
		order.forEach(ordering -> ordering.validate(Set.of("folder", "permission", "role")));
		String orderBy = order.stream().map(ordering -> ordering.field() + (ordering.isAscending() ? "" : " DESC")).collect(Collectors.joining(", ", " ORDER BY ", ""));
		Integer total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + FOLDER_PERMISSIONS + ")", Integer.class, folders.isEmpty(), folders.toArray());
		return new AuditPreviewReport(query(folders, (order.isEmpty() ? "" : orderBy) + " LIMIT ? OFFSET ?", paging.resultsPerPage(), (paging.page() - 1) * paging.resultsPerPage()), total);
	}

	private List<AuditPermissionRoleRow> query(List<String> folders, String orderAndPage, Object... pageArgs) {
		List<Object> args = new ArrayList<>(List.of(folders.isEmpty(), folders.toArray()));
		args.addAll(List.of(pageArgs));
		return jdbcTemplate.query(FOLDER_PERMISSIONS + orderAndPage, (row, i) -> new AuditPermissionRoleRow(row.getString(1), row.getString(2), row.getString(3)), args.toArray());
	}
}
