/*
 * A generic configuration item whose properties live in a name-to-value map, with id, type and
 * repository bookkeeping fields beside it. Descriptors read and write the map by property name,
 * and the repository copies items through it. Equality and hashing use only the id.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.validation.*;

import java.util.*;

public class BaseConfigurationItem implements ConfigurationItem {
	private String id;
	private Type type;
	/**
	 * Keyed by property name; PropertyDescriptor reads and writes it through getProperty and
	 * setProperty.
	 */
	private final Map<String, Object> values = new HashMap<>();
	/**
	 * The getter hands out this mutable list itself, so callers add messages to it directly.
	 */
	private final List<ValidationMessage> $validationMessages = new ArrayList<>();
	private Integer $internalId;
	private Integer $securedCi;
	/**
	 * Property names mapped to strings; the repository carries them along with each copy, and
	 * ExternalPropertiesValidatorChain checks each name against the type.
	 */
	private final Map<String, String> $externalProperties = new HashMap<>();

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Object getProperty(String name) {
		return values.get(name);
	}

	public void setProperty(String name, Object value) {
		// Stores any value, including null, without checking it against the type's descriptor.
		values.put(name, value);
	}

	@Override
	public List<ValidationMessage> get$validationMessages() {
		return $validationMessages;
	}

	@Override
	public Integer get$internalId() {
		return $internalId;
	}

	public void set$internalId(Integer internalId) {
		this.$internalId = internalId;
	}

	@Override
	public Integer get$securedCi() {
		return $securedCi;
	}

	public void set$securedCi(Integer securedCi) {
		this.$securedCi = securedCi;
	}

	public Map<String, String> get$externalProperties() {
		return $externalProperties;
	}

	@Override
	public boolean equals(Object o) {
		// Any ConfigurationItem with the same id is equal, whatever its type or values; two items
		// with null ids are also equal.
		return o instanceof ConfigurationItem && Objects.equals(id, ((ConfigurationItem) o).getId());
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the id's hash, or 0 when the id is null.
		return Objects.hashCode(id);
	}
}
