/*
 * Helpers for repository writes: commands run against the autowired RepositoryService, and checks
 * compare an incoming item with its stored previous version. Failed checks throw
 * IllegalArgumentException, which RestProviders maps to 400.
 */
package com.torrotro.deployit.core.rest.util;

import com.torrotro.deployit.engine.spi.command.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.artifact.*;
import com.torrotro.deployit.repository.*;
import com.torrotro.deployit.security.permission.*;
import com.torrotro.deployit.service.validation.*;

import java.util.*;
import java.util.stream.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.*;

import static com.torrotro.deployit.checks.Checks.checkArgument;

@Component
public class RepositoryHelper {
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private Validator validator;

	public void publishCommand(RepositoryBaseCommand command) {
		command.execute(repositoryService);
	}

	public List<ConfigurationItem> reloadEntities(List<ConfigurationItem> cis) {
		return repositoryService.read(cis.stream().map(ConfigurationItem::getId).toList(), 1, false);
	}

	/**
	 * Only newly added references are checked. Ids that the previous version linked and ids in
	 * skipIds are removed first, and each remaining unreadable id is appended to deniedIds.
	 */
	public void checkReadAccessOnRelations(ConfigurationItem previous, ConfigurationItem ci, List<String> deniedIds, Set<String> skipIds) {
		Set<String> linked = linkedIds(ci);
		if (previous != null) {
			linked.removeAll(linkedIds(previous));
		}
		linked.removeAll(skipIds);
		// Example: ci links A, B and C, previous links A, and skipIds holds C, so only B is
		// checked.
		PermissionHelper.hasPermission(PlatformPermissions.READ, new ArrayList<>(linked)).forEach((id, canRead) -> {
			if (!canRead) {
				deniedIds.add(id);
			}
		});
	}

	private Set<String> linkedIds(ConfigurationItem ci) {
		// Collects the ids of items referenced through non-containment properties, flattening
		// collections. The TreeSet keeps them sorted and unique, and null or plain values are
		// dropped.
		return ci.getType().getDescriptor().getPropertyDescriptors().stream()
				.filter(property -> !property.isAsContainment())
				.flatMap(property -> property.get(ci) instanceof Collection ? ((Collection<?>) property.get(ci)).stream() : Stream.of(property.get(ci)))
				.filter(linked -> linked instanceof ConfigurationItem)
				.map(linked -> ((ConfigurationItem) linked).getId())
				.collect(Collectors.toCollection(TreeSet::new));
	}

	public boolean isFileUriNotChanged(ConfigurationItem ci, ConfigurationItem previous) {
		// Items that are not source artifacts count as unchanged; otherwise the fileUri values are
		// compared, and null equals null.
		return !(ci instanceof SourceArtifact) || Objects.equals(value(ci, "fileUri"), value(previous, "fileUri"));
	}

	public void checkIfConvertibleType(ConfigurationItem ci, ConfigurationItem previous) {
		String supertype = ci.getType().getDescriptor().getSupertype();
		// A change is allowed when the types match or both share the same non-null supertype, so a
		// type with no supertype can never change.
		checkArgument(ci.getType().equals(previous.getType()) || supertype != null && supertype.equals(previous.getType().getDescriptor().getSupertype()),
				"[%s] cannot change from %s to %s", ci.getId(), previous.getType(), ci.getType());
	}

	public void checkIfUpdatedReadonlyProperty(ConfigurationItem ci, ConfigurationItem previous) {
		for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
			Object value = property.get(ci);
			// A read-only property may be omitted (null) or resent with its previous value.
			checkArgument(!property.readonly() || value == null || value.equals(value(previous, property.name())), "Property [%s] of [%s] is read-only", property.name(), ci.getId());
		}
	}

	private Object value(ConfigurationItem ci, String propertyName) {
		PropertyDescriptor property = ci.getType().getDescriptor().getPropertyDescriptor(propertyName);
		return property == null ? null : property.get(ci);
	}

	/**
	 * Validates every item first, then updates the items whose ids exist one by one and creates
	 * the rest in one command. An empty existingIds makes orElseThrow throw
	 * NoSuchElementException.
	 */
	public List<ConfigurationItem> createOrUpdateAndReloadCis(List<ConfigurationItem> cis, Optional<Set<String>> existingIds) {
		validator.validateCis(cis);
		Set<String> existing = existingIds.orElseThrow();
		cis.stream().filter(ci -> existing.contains(ci.getId())).forEach(ci -> publishCommand(new UpdateCiCommand(null, ci)));
		publishCommand(new CreateCisCommand(cis.stream().filter(ci -> !existing.contains(ci.getId())).toList()));
		return reloadEntities(cis);
	}
}
