/*
 * Fills each unset property of a configuration item with its descriptor's default value.
 * Properties that are already set, or that have no default, are left unchanged.
 */
package com.torrotro.deployit.core.defaults;

import com.torrotro.deployit.plugin.api.udm.*;

import org.springframework.stereotype.*;

@Component
public class CiDefaultEntityPropertiesProcessor {
	public void fillDefaultEntities(ConfigurationItem ci) {
		ci.getType().getDescriptor().getPropertyDescriptors().stream()
				.filter(property -> property.defaultValue() != null && property.get(ci) == null)
				.forEach(property -> property.set(ci, property.defaultValue()));
	}
}
