package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.*;

public class PropertyDescriptor {
	private String name;
	private PropertyKind kind;
	private String referencedType;
	private boolean asContainment;
	private boolean required;
	private boolean readonly;
	private Object defaultValue;
	private String inputHint;

	/**
	 * An unset collection reads as an empty one, so callers can iterate without a null check.
	 */
	public Object get(ConfigurationItem ci) {
		Object value = ((BaseConfigurationItem) ci).getProperty(name);
		if (value == null && kind == PropertyKind.LIST_OF_CI) {
			return new ArrayList<>();
		}
		return value == null && (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.SET_OF_STRING) ? new LinkedHashSet<>() : value;
	}

	public void set(ConfigurationItem ci, Object value) {
		((BaseConfigurationItem) ci).setProperty(name, value);
	}

	public String getName() {
		return name;
	}

	public PropertyKind getKind() {
		return kind;
	}

	public Type getReferencedType() {
		return Type.valueOf(referencedType);
	}

	public boolean isAsContainment() {
		return asContainment;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * A regular expression that a value should match; a value that misses it is only warned about.
	 */
	public String getInputHint() {
		return inputHint;
	}
}
