/*
 * Message-only exception for a denied permission check, a subtype of DeployitException.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.*;

public class PermissionDeniedException extends DeployitException {
	public PermissionDeniedException(String message) {
		super(message);
	}
}
