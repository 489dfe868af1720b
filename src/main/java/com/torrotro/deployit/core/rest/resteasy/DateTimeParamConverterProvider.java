package com.torrotro.deployit.core.rest.resteasy;

import jakarta.ws.rs.ext.*;

import java.lang.annotation.*;
import java.lang.reflect.*;

import org.joda.time.*;

@Provider
public class DateTimeParamConverterProvider implements ParamConverterProvider {
	@Override
	@SuppressWarnings("unchecked")
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		return rawType != DateTime.class ? null : (ParamConverter<T>) new ParamConverter<DateTime>() {
			@Override
			public DateTime fromString(String value) {
				return DateTime.parse(value);
			}

			@Override
			public String toString(DateTime value) {
				return value.toString();
			}
		};
	}
}
