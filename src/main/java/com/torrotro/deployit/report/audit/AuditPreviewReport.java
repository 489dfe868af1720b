/*
 * One page of audit rows with the count of all matching rows.
 */
package com.torrotro.deployit.report.audit;

import java.util.*;

public record AuditPreviewReport(List<AuditPermissionRoleRow> rows, int total) {
}
