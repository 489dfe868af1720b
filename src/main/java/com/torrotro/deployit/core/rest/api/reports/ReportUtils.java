/*
 * Writes an audit report to a temporary CSV file with two sections, global role permissions and
 * then folder permissions, separated by a blank line. It registers the file with DownloadResource
 * and returns the download key.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.rest.api.*;
import com.torrotro.deployit.report.audit.*;

import java.io.*;
import java.nio.charset.*;
import java.util.*;

import org.joda.time.format.*;

public class ReportUtils {
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

	public static String createAuditReport(DownloadResource downloadResource, List<RolePrincipalPermissionRow> global, List<AuditPermissionRoleRow> folders) {
		try {
			File file = File.createTempFile("audit", ".csv");
			// Closing the writer before registering ensures that all rows are flushed to the file
			// first.
			try (PrintWriter csv = new PrintWriter(file, StandardCharsets.UTF_8)) {
				csv.println("Role,Principal,Permission");
				global.forEach(row -> csv.println(String.join(",", row.role(), row.principal(), row.permission())));
				csv.println();
				csv.println("Folder,Permission,Role");
				folders.forEach(row -> csv.println(String.join(",", row.folder(), row.permission(), row.role())));
			}
			return downloadResource.register(file, "audit-report.csv");
		} catch (IOException e) {
			// IO failures are rethrown unchecked, so callers need no throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
