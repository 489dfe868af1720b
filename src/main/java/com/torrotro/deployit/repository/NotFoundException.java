/*
 * Message-only exception for an id that is not in the repository.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.*;

public class NotFoundException extends DeployitException {
	public NotFoundException(String message) {
		super(message);
	}
}
