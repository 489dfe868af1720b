package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage.Level;
import com.torrotro.deployit.repository.RepositoryService;

import java.util.*;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class Validator {
	public void validateCi(ConfigurationItem ci) {
		validateCis(List.of(ci));
	}

	public void validateCis(List<ConfigurationItem> cis) {
		List<ValidationMessage> errors = new ArrayList<>();
		for (ConfigurationItem ci : cis) {
			List<ValidationMessage> ciErrors = errors(ci);
			ci.get$validationMessages().addAll(ciErrors);
			errors.addAll(ciErrors);
		}
		if (!errors.isEmpty()) {
			throw new DeployitException("Validation failed: " + errors);
		}
	}

	private List<ValidationMessage> errors(ConfigurationItem ci) {
		List<ValidationMessage> errors = new ArrayList<>();
		Descriptor descriptor = ci.getType().getDescriptor();
		String id = ci.getId() == null ? "" : ci.getId();
		String root = id.split("/")[0];
		if (!RepositoryService.ROOTS.contains(root) || id.length() <= root.length() + 1) {
			errors.add(new ValidationMessage(id, null, "The id must start with a root folder and name the CI", Level.ERROR));
		} else if (!descriptor.getRoot().equals("any") && !descriptor.getRoot().equals(root)) {
			errors.add(new ValidationMessage(id, null, "A " + ci.getType() + " belongs under " + descriptor.getRoot(), Level.ERROR));
		}
		for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
			Object value = property.get(ci);
			if (property.required() && (value == null || value.toString().isEmpty())) {
				errors.add(new ValidationMessage(id, property.name(), "Property is required", Level.ERROR));
			}
		}
		return errors;
	}

	public List<ValidationMessage> validateInputHint(ConfigurationItem ci) {
		return ci.getType().getDescriptor().getPropertyDescriptors().stream()
				.filter(property -> property.inputHint() != null && property.get(ci) != null && !property.get(ci).toString().matches(property.inputHint()))
				.map(property -> new ValidationMessage(ci.getId(), property.name(), "The value does not match " + property.inputHint(), Level.WARNING))
				.collect(Collectors.toList());
	}
}
