package com.torrotro.deployit.core.api.resteasy;

import java.util.*;

import org.joda.time.*;

public class Date {
	private final DateTime dateTime;

	public Date(String text) {
		dateTime = DateTime.parse(text);
	}

	public Calendar getCalendar() {
		return dateTime.toGregorianCalendar();
	}

	public DateTime asDateTime() {
		return dateTime;
	}
}
