package com.torrotro.deployit.security.permission;

/**
 * The platform permissions under the name the services use.
 */
public class DeployitPermissions extends PlatformPermissions {
}
