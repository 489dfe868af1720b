/*
 * Checks each external property name of an item against the item's type and returns one error per
 * failed check, without throwing.
 */
package com.torrotro.deployit.service.externalproperties.validation;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.base.*;
import com.torrotro.deployit.plugin.api.validation.*;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage.Level;

import java.util.*;
import java.util.function.*;

import org.springframework.stereotype.*;

@Component
public class ExternalPropertiesValidatorChain {
	/**
	 * Both checks run on every name; the second skips null, so an unknown name yields only "No
	 * such property".
	 */
	private final List<Function<PropertyDescriptor, String>> validators = List.of(
			property -> property == null ? "No such property" : null,
			property -> property != null && property.getKind() != PropertyKind.STRING ? "Not a string property" : null);

	public List<ValidationMessage> validate(BaseConfigurationItem ci) {
		// The descriptor is looked up once per validator per name; messages follow the iteration
		// order of the external property map, which is a HashMap and so has no set order.
		return ci.get$externalProperties().keySet().stream()
				.flatMap(name -> validators.stream()
						.map(validator -> validator.apply(ci.getType().getDescriptor().getPropertyDescriptor(name)))
						.filter(Objects::nonNull)
						.map(message -> new ValidationMessage(ci.getId(), name, message, Level.ERROR)))
				.toList();
	}
}
