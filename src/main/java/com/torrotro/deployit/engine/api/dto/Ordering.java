/*
 * Holds one sort key parsed from text and checks it against the fields a caller allows.
 */
package com.torrotro.deployit.engine.api.dto;

import java.util.*;

import static com.torrotro.deployit.checks.Checks.checkArgument;

public record Ordering(String field, boolean isAscending) {
	public Ordering(String text) {
		// Splits on the colon: "name:desc" gives field "name" and descending, while "name" or
		// "name:asc" gives ascending.
		this(text.split(":")[0], !text.endsWith(":desc"));
	}

	public void validate(Set<String> allowedFields) {
		checkArgument(allowedFields.contains(field), "Cannot sort by [%s]", field);
	}
}
