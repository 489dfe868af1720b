/*
 * Checks required properties across items and throws once with every failure; it also reports
 * input hint mismatches as warnings without throwing.
 */
package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.engine.spi.exception.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.validation.*;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage.Level;

import java.util.*;
import java.util.stream.*;

import org.springframework.stereotype.*;

@Component
public class Validator {
	public void validateCi(ConfigurationItem ci) {
		validateCis(List.of(ci));
	}

	public void validateCis(List<ConfigurationItem> cis) {
		// Required means not null and not empty text; an unset collection reads as an empty set
		// whose text is "[]", which is not empty.
		List<ValidationMessage> errors = cis.stream().flatMap(ci -> ci.getType().getDescriptor().getPropertyDescriptors().stream()
				.filter(property -> property.required() && (property.get(ci) == null || property.get(ci).toString().isEmpty()))
				.map(property -> new ValidationMessage(ci.getId(), property.name(), "Property is required", Level.ERROR))).toList();
		if (!errors.isEmpty()) {
			// The message lists every error record, so failures from all items appear together.
			throw new DeployitException("Validation failed: " + errors);
		}
	}

	public List<ValidationMessage> validateInputHint(ConfigurationItem ci) {
		// inputHint is a regular expression that must match the whole toString of a set value, so
		// a hint of "\d+" passes 80 and warns on "8a"; unset values are not checked.
		return ci.getType().getDescriptor().getPropertyDescriptors().stream()
				.filter(property -> property.inputHint() != null && property.get(ci) != null && !property.get(ci).toString().matches(property.inputHint()))
				.map(property -> new ValidationMessage(ci.getId(), property.name(), "Does not match " + property.inputHint(), Level.WARNING))
				.collect(Collectors.toList());
	}
}
