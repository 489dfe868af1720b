/*
 * One global audit row: a role, one of its principals or an empty string, and a permission.
 */
package com.torrotro.deployit.report.audit;

public record RolePrincipalPermissionRow(String role, String principal, String permission) {
}
