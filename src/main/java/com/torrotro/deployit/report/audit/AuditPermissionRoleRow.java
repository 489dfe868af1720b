/*
 * One row of the folder audit: a folder id, a permission name and a role name.
 */
package com.torrotro.deployit.report.audit;

public record AuditPermissionRoleRow(String folder, String permission, String role) {
}
