package com.torrotro.deployit.checks;

/**
 * Argument checks that fail with IllegalArgumentException, which the REST layer answers with 400.
 */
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
