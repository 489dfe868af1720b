/*
 * Shared permission constants; each name is the PERMISSION_NAME string the role tables are queried
 * with.
 */
package com.torrotro.deployit.security.permission;

public class PlatformPermissions {
	public static final Permission READ = new Permission("read");
	public static final Permission EDIT_REPO = new Permission("repo#edit");
	public static final Permission REPORT_VIEW = new Permission("report#view");
}
