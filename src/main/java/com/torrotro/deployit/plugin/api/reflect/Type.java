/*
 * Names a registered type and serialises to JSON as its bare name.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.fasterxml.jackson.annotation.*;

public record Type(@JsonValue String name) {
	public static Type valueOf(String name) {
		Type type = new Type(name);
		// Called only for its check: an unregistered name throws here, so valueOf returns only
		// registered types.
		type.getDescriptor();
		return type;
	}

	public Descriptor getDescriptor() {
		return DescriptorRegistry.getDescriptor(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
