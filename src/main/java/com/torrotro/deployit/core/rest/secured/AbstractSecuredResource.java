/*
 * Base for resources that check permissions. Each check asks PermissionHelper about one id and
 * throws PermissionDeniedException, naming the permission, when it is not granted.
 */
package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.*;
import com.torrotro.deployit.security.permission.*;

import java.util.*;

public abstract class AbstractSecuredResource {
	protected void checkPermission(Permission permission, String id) {
		if (!hasPermission(permission, id)) {
			// With a null id, the message leaves out the bracketed id part.
			throw new PermissionDeniedException("Permission " + permission.name() + " is not granted" + (id == null ? "" : " on [" + id + "]"));
		}
	}

	protected void checkPermission(Permission permission) {
		checkPermission(permission, null);
	}

	protected void checkReadPermission(String id) {
		checkPermission(PlatformPermissions.READ, id);
	}

	protected boolean hasPermission(Permission permission, String id) {
		return PermissionHelper.hasPermission(permission, Collections.singletonList(id)).get(id);
	}
}
