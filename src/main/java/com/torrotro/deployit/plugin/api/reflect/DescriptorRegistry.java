/*
 * Loads every type descriptor from types.json on the classpath when the class initialises, links
 * each to its supertype, and serves them by type name.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.*;
import com.fasterxml.jackson.core.type.*;
import com.fasterxml.jackson.databind.*;

import java.io.*;
import java.util.*;

public class DescriptorRegistry {
	private static final Map<String, Descriptor> descriptors = load();

	private static Map<String, Descriptor> load() {
		try {
			// Jackson fills private fields directly, so Descriptor needs no setters.
			Map<String, Descriptor> loaded = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
					.readValue(DescriptorRegistry.class.getResource("/types.json"), new TypeReference<Map<String, Descriptor>>() {});
			// Links each descriptor to its supertype by name; a supertype absent from the map
			// gives null and no inherited properties.
			loaded.forEach((name, descriptor) -> descriptor.init(name, loaded.get(descriptor.getSupertype())));
			return loaded;
		} catch (IOException e) {
			// Thrown during static initialisation, so the first use of the registry fails.
			throw new UncheckedIOException(e);
		}
	}

	public static Descriptor getDescriptor(Type type) {
		Descriptor descriptor = descriptors.get(type.toString());
		if (descriptor == null) {
			// An unknown type name throws here rather than returning null.
			throw new IllegalArgumentException("Unknown type [" + type + "]");
		}
		return descriptor;
	}
}
