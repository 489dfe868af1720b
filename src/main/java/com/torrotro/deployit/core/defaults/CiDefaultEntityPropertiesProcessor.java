package com.torrotro.deployit.core.defaults;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import org.springframework.stereotype.Component;

@Component
public class CiDefaultEntityPropertiesProcessor {
	/**
	 * Properties already set keep their values.
	 */
	public void fillDefaultEntities(ConfigurationItem ci) {
		ci.getType().getDescriptor().getPropertyDescriptors().stream()
				.filter(property -> property.getDefaultValue() != null && property.get(ci) == null)
				.forEach(property -> property.set(ci, property.getDefaultValue()));
	}
}
