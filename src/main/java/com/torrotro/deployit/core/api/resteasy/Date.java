/*
 * Wraps a Joda DateTime so that ISO text query parameters parse through the String constructor.
 */
package com.torrotro.deployit.core.api.resteasy;

import java.util.*;

import org.joda.time.*;

public record Date(DateTime asDateTime) {
	public Date(String text) {
		this(DateTime.parse(text));
	}

	public Calendar getCalendar() {
		return asDateTime.toGregorianCalendar();
	}
}
