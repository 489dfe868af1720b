/*
 * Unchecked base exception carrying only a message; repository and permission errors extend it.
 */
package com.torrotro.deployit.engine.spi.exception;

public class DeployitException extends RuntimeException {
	public DeployitException(String message) {
		super(message);
	}
}
