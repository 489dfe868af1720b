package com.torrotro.deployit.plugin.api.reflect;

import com.fasterxml.jackson.annotation.*;

public class Type {
	private final String name;

	private Type(String name) {
		this.name = name;
	}

	public static Type valueOf(String name) {
		Type type = new Type(name);
		type.getDescriptor();
		return type;
	}

	public Descriptor getDescriptor() {
		return DescriptorRegistry.getDescriptor(this);
	}

	@JsonValue
	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Type && name.equals(((Type) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
