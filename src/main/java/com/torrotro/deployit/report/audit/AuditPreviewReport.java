package com.torrotro.deployit.report.audit;

import java.util.List;

public record AuditPreviewReport(List<AuditPermissionRoleRow> rows, int total) {
}
