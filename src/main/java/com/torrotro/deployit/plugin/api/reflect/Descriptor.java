/*
 * Describes one configuration item type read from JSON: its name, Java class, optional supertype
 * and property list. It also creates blank instances and answers whether the type is assignable to
 * another.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.fasterxml.jackson.annotation.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.base.*;

import java.util.*;

public class Descriptor {
	private String name;
	/**
	 * Read from the JSON key "class"; names a class in BaseConfigurationItem's package and
	 * defaults to BaseConfigurationItem itself.
	 */
	@JsonProperty("class")
	private String javaClass = "BaseConfigurationItem";
	private String supertype;
	private List<PropertyDescriptor> properties = new ArrayList<>();

	/**
	 * Called once per descriptor after loading; puts the supertype's property list, as it stands
	 * at that moment, ahead of this type's own, so a lookup by name finds an inherited property
	 * first.
	 */
	void init(String name, Descriptor superDescriptor) {
		this.name = name;
		if (superDescriptor != null) {
			properties.addAll(0, superDescriptor.properties);
		}
	}

	public ConfigurationItem newInstance(String id) {
		try {
			// Instantiates through a public no-argument constructor; a missing class or
			// constructor becomes IllegalStateException.
			BaseConfigurationItem ci = (BaseConfigurationItem) Class.forName(BaseConfigurationItem.class.getPackageName() + "." + javaClass).getConstructor().newInstance();
			ci.setId(id);
			// Type.valueOf throws unless this name is registered.
			ci.setType(Type.valueOf(name));
			return ci;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<PropertyDescriptor> getPropertyDescriptors() {
		return properties;
	}

	public PropertyDescriptor getPropertyDescriptor(String name) {
		return properties.stream().filter(property -> property.name().equals(name)).findFirst().orElse(null);
	}

	public boolean isAssignableTo(Type type) {
		// Walks the supertype chain recursively: true when this name or any ancestor's name equals
		// the given type's name.
		return name.equals(type.toString()) || supertype != null && Type.valueOf(supertype).getDescriptor().isAssignableTo(type);
	}

	public String getSupertype() {
		return supertype;
	}
}
