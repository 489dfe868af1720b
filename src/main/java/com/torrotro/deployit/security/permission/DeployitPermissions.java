/*
 * Adds nothing of its own; its constants are the ones inherited from PlatformPermissions.
 */
package com.torrotro.deployit.security.permission;

public class DeployitPermissions extends PlatformPermissions {
}
