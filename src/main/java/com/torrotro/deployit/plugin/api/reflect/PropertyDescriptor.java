/*
 * One property of a type as read from JSON; reads and writes its value in a
 * BaseConfigurationItem's value map by name.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.base.*;

import java.util.*;

public record PropertyDescriptor(String name, PropertyKind kind, String referencedType, boolean asContainment, boolean required, boolean readonly, Object defaultValue, String inputHint) {
	public Object get(ConfigurationItem ci) {
		Object value = ((BaseConfigurationItem) ci).getProperty(name);
		// The collection kinds, whose names contain "_OF_", read as a new empty LinkedHashSet when
		// unset, and that set is not stored back.
		return value == null && kind.name().contains("_OF_") ? new LinkedHashSet<>() : value;
	}

	public void set(ConfigurationItem ci, Object value) {
		((BaseConfigurationItem) ci).setProperty(name, value);
	}

	public PropertyKind getKind() {
		return kind;
	}

	public Type getReferencedType() {
		// Throws IllegalArgumentException when the referenced name is not a registered type.
		return Type.valueOf(referencedType);
	}

	public boolean isAsContainment() {
		return asContainment;
	}
}
