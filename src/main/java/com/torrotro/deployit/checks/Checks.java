/*
 * Argument guards that throw IllegalArgumentException with a String.format message when a
 * condition is false; checkTrue and checkNotNull both delegate to checkArgument.
 */
package com.torrotro.deployit.checks;

public class Checks {
	public static void checkArgument(boolean condition, String message, Object... args) {
		if (!condition) {
			throw new IllegalArgumentException(String.format(message, args));
		}
	}

	public static void checkTrue(boolean condition, String message, Object... args) {
		checkArgument(condition, message, args);
	}

	public static void checkNotNull(Object value, String name) {
		checkArgument(value != null, "%s must not be null", name);
	}
}
