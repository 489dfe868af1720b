/*
 * One message about a property of an item, at error or warning level.
 */
package com.torrotro.deployit.plugin.api.validation;

public record ValidationMessage(String ciId, String propertyName, String message, Level level) {
	public enum Level {
		ERROR, WARNING
	}
}
