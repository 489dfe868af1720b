/*
 * Coerces values to Boolean: non-zero numbers give true, null gives null, and other values go
 * through Boolean.valueOf on their text.
 */
package com.torrotro.deployit.core.util;

public class TypeConversions {
	public static Boolean enforceBoolean(Object value) {
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value == null ? null : Boolean.valueOf(value.toString());
	}
}
