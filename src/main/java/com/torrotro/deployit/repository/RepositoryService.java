/*
 * Keeps configuration items in memory in a TreeMap keyed by id, where each stored item holds
 * references to other items as id strings. Reads copy the stored item and turn those ids back into
 * item objects down to a chosen depth, while writes copy the input and flatten its references to
 * ids. Every method that touches the store directly is synchronized or is called only from one.
 * The database is consulted only for which ids carry role permissions.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.plugin.api.udm.base.*;

import java.util.*;
import java.util.function.*;
import java.util.regex.*;
import java.util.stream.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.jdbc.core.*;
import org.springframework.stereotype.*;

import static com.torrotro.deployit.checks.Checks.checkArgument;

@Service
public class RepositoryService {
	/**
	 * Top-level ids that need no stored parent; a new id directly under one of them is accepted.
	 */
	private static final Set<String> ROOTS = Set.of("Applications", "Environments", "Infrastructure", "Configuration");

	/**
	 * Sorted by id, so list returns items in id order and pages stay in a fixed order.
	 */
	private final Map<String, BaseConfigurationItem> store = new TreeMap<>();
	/**
	 * Milliseconds of each id's last create, update, move or copy, used by the modified-before and
	 * modified-after filters.
	 */
	private final Map<String, Long> lastModified = new HashMap<>();
	@Autowired
	private JdbcTemplate jdbcTemplate;
	/**
	 * Last internal id handed out; each create or copy increments it first, so internal ids start
	 * at 1.
	 */
	private int lastInternalId;

	public synchronized ConfigurationItem read(String id) {
		// Returns null for an absent id instead of the NotFoundException that the depth overload
		// throws.
		return exists(id) ? read(id, 1) : null;
	}

	public synchronized ConfigurationItem read(String id, int depth) {
		BaseConfigurationItem ci = copy(stored(id), id);
		// Each reference becomes a full read while depth remains and the target exists, and
		// otherwise a blank instance of the referenced type carrying only the id; depth 1 reads
		// direct references, whose own references come back blank.
		mapReferences(ci, (property, ref) -> depth > 0 && exists((String) ref) ? read((String) ref, depth - 1) : property.getReferencedType().getDescriptor().newInstance((String) ref));
		// Computed on every read and never stored; each call queries the database.
		ci.set$securedCi(securedCi(id));
		return ci;
	}

	public ConfigurationItem read(String id, boolean useCache) {
		return read(id, 1);
	}

	public ConfigurationItem read(String id, int depth, WorkDir workDir, Boolean... options) {
		return read(id, depth);
	}

	public synchronized List<ConfigurationItem> read(List<String> ids, int depth, boolean useCache) {
		// Absent ids are dropped without error, so the result can be shorter than the input.
		return ids.stream().filter(this::exists).map(id -> read(id, depth)).toList();
	}

	public synchronized boolean exists(String id) {
		return store.containsKey(id);
	}

	public synchronized List<ConfigurationItem> list(SearchParameters params) {
		// Filters run over items in id order; paging applies after every filter, and reads come
		// last, so only the page is expanded. A resultsPerPage of 0 or less returns everything, a
		// page below 1 counts as 1, and page 2 with 10 per page skips 10. The name pattern is
		// matched against the last id segment, and the modified bounds are strict.
		return store.values().stream()
				.filter(ci -> params.type() == null || ci.getType().getDescriptor().isAssignableTo(params.type()))
				.filter(ci -> params.parent() == null || params.parent().equals(parentId(ci.getId())))
				.filter(ci -> params.ancestor() == null || ci.getId().startsWith(params.ancestor() + "/"))
				.filter(ci -> matches(params.namePattern(), ci.getId().substring(ci.getId().lastIndexOf('/') + 1)) && matches(params.idPattern(), ci.getId()))
				.filter(ci -> params.modifiedBefore() == null || lastModified.get(ci.getId()) < params.modifiedBefore().getTimeInMillis())
				.filter(ci -> params.modifiedAfter() == null || lastModified.get(ci.getId()) > params.modifiedAfter().getTimeInMillis())
				.filter(ci -> params.properties().entrySet().stream().allMatch(property -> hasValue(ci, property.getKey(), property.getValue())))
				.filter(ci -> params.permitted().stream().allMatch(permitted -> permitted.test(ci.getId())))
				.skip(params.resultsPerPage() > 0 ? (Math.max(params.page(), 1) - 1) * params.resultsPerPage() : 0)
				.limit(params.resultsPerPage() > 0 ? params.resultsPerPage() : Long.MAX_VALUE)
				.map(ci -> read(ci.getId(), params.depth()))
				.toList();
	}

	public synchronized void create(List<ConfigurationItem> cis) {
		// Sorted so a parent is checked before its children in the same batch:
		// ["Applications/a/b", "Applications/a"] checks "Applications/a" first and records it as
		// known.
		List<ConfigurationItem> sorted = cis.stream().sorted(Comparator.comparing(ConfigurationItem::getId)).toList();
		// A copy of the existing ids, so checking the batch adds to it without touching the store.
		Set<String> known = new HashSet<>(store.keySet());
		// Every id is checked before any is stored, so one bad id stores nothing.
		sorted.forEach(ci -> checkNewId(ci.getId(), known));
		// Internal ids follow id order within the batch.
		sorted.forEach(ci -> put(ci, ++lastInternalId));
	}

	public synchronized void update(ConfigurationItem ci) {
		// Keeps the stored internal id; an absent id throws NotFoundException.
		put(ci, stored(ci.getId()).get$internalId());
	}

	public synchronized void delete(Collection<String> ids) {
		// Removes each given id and everything under it; references to the removed ids from other
		// items keep their values.
		store.keySet().removeIf(ciId -> ids.stream().anyMatch(id -> isSelfOrDescendant(ciId, id)));
	}

	public synchronized void move(String id, String targetId) {
		// Copies the subtree first, keeping internal ids, then drops the old ids and repoints
		// every reference to a moved id in every stored item.
		Map<String, String> moved = copyTree(id, targetId, false);
		store.keySet().removeAll(moved.keySet());
		store.values().forEach(ci -> mapReferences(ci, (property, ref) -> moved.getOrDefault(ref, (String) ref)));
	}

	public synchronized void copy(String id, String targetId) {
		copyTree(id, targetId, true);
	}

	private Map<String, String> copyTree(String id, String targetId, boolean newInternalIds) {
		// Only the target root is checked: it must be new and its parent must exist; ids under it
		// follow the source subtree.
		checkNewId(targetId, new HashSet<>(store.keySet()));
		// Maps each id in the subtree to the same suffix under the target, so moving
		// "Applications/a" to "Applications/b" maps "Applications/a/x" to "Applications/b/x".
		Map<String, String> copies = store.keySet().stream().filter(ciId -> isSelfOrDescendant(ciId, id))
				.collect(Collectors.toMap(ciId -> ciId, ciId -> targetId + ciId.substring(id.length())));
		copies.forEach((ciId, copyId) -> {
			BaseConfigurationItem copy = copy(store.get(ciId), copyId);
			// References inside the subtree point to the copies, while references outside keep
			// their ids.
			mapReferences(copy, (property, ref) -> copies.getOrDefault(ref, (String) ref));
			// A copy gets a fresh internal id, and a move keeps the original one.
			put(copy, newInternalIds ? ++lastInternalId : copy.get$internalId());
		});
		return copies;
	}

	/**
	 * Returns the stored object itself, so callers copy it before handing it out.
	 */
	private BaseConfigurationItem stored(String id) {
		BaseConfigurationItem ci = store.get(id);
		if (ci == null) {
			throw new NotFoundException("Repository entity [" + id + "] not found");
		}
		return ci;
	}

	private void checkNewId(String id, Set<String> known) {
		String parent = parentId(id);
		// known.add both rejects a duplicate and records the id, so later checks in the same batch
		// accept it as a parent.
		checkArgument(known.add(id), "Repository entity [%s] already exists", id);
		// A parent must be a root or a known id; a top-level id like "Applications" has parent ""
		// and fails.
		checkArgument(ROOTS.contains(parent) || known.contains(parent), "The parent [%s] of [%s] does not exist", parent, id);
	}

	private void put(ConfigurationItem ci, int internalId) {
		// Stores a copy, so later changes to the caller's object do not reach the store.
		BaseConfigurationItem stored = copy(ci, ci.getId());
		stored.set$internalId(internalId);
		// Flattens item references to their ids; values that are already ids pass through
		// unchanged.
		mapReferences(stored, (property, ref) -> ref instanceof ConfigurationItem ? ((ConfigurationItem) ref).getId() : ref);
		store.put(ci.getId(), stored);
		lastModified.put(ci.getId(), System.currentTimeMillis());
	}

	private Integer securedCi(String id) {
		// Loads every CI id that has a permission row, on each call.
		List<String> secured = jdbcTemplate.queryForList("SELECT CI_ID FROM ROLE_PERMISSIONS", String.class);
		// Walks from the item up through its parents until the id is empty: "Applications/a/b"
		// checks "Applications/a/b", then "Applications/a", then "Applications".
		for (String ciId = id; !ciId.isEmpty(); ciId = parentId(ciId)) {
			if (secured.contains(ciId)) {
				// The nearest id with any permission row decides, giving its internal id, or null
				// when that id is not stored.
				return exists(ciId) ? store.get(ciId).get$internalId() : null;
			}
		}
		return null;
	}

	private BaseConfigurationItem copy(ConfigurationItem source, String id) {
		// Carries over only descriptor properties, the internal id and external properties; an
		// artifact's file and validation messages are not copied.
		BaseConfigurationItem copy = (BaseConfigurationItem) source.getType().getDescriptor().newInstance(id);
		source.getType().getDescriptor().getPropertyDescriptors().forEach(property -> property.set(copy, property.get(source)));
		copy.set$internalId(source.get$internalId());
		copy.get$externalProperties().putAll(((BaseConfigurationItem) source).get$externalProperties());
		return copy;
	}

	private void mapReferences(BaseConfigurationItem ci, BiFunction<PropertyDescriptor, Object, Object> function) {
		for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
			Object value = property.get(ci);
			// Only properties with a referenced type are rewritten and null values are skipped; a
			// collection is rebuilt as a new LinkedHashSet in its original order.
			if (property.referencedType() != null && value != null) {
				property.set(ci, value instanceof Collection ? ((Collection<?>) value).stream().map(ref -> function.apply(property, ref)).collect(Collectors.toCollection(LinkedHashSet::new))
						: function.apply(property, value));
			}
		}
	}

	private boolean hasValue(ConfigurationItem ci, String name, String value) {
		PropertyDescriptor property = ci.getType().getDescriptor().getPropertyDescriptor(name);
		Object stored = property == null ? null : property.get(ci);
		// A collection matches when it contains the string, and any other value compares by
		// toString; an unknown property or a null value never matches.
		return stored instanceof Collection ? ((Collection<?>) stored).contains(value) : stored != null && stored.toString().equals(value);
	}

	private static boolean matches(String pattern, String text) {
		// Quoting makes everything literal except %, which becomes ".*": "app%" matches "app1" and
		// "app", and a null pattern matches everything.
		return pattern == null || text.matches(Pattern.quote(pattern).replace("%", "\\E.*\\Q"));
	}

	private static boolean isSelfOrDescendant(String ciId, String id) {
		// Appending a slash to both keeps "A/bc" from counting as under "A/b", while "A/b" still
		// matches itself.
		return (ciId + "/").startsWith(id + "/");
	}

	private static String parentId(String id) {
		// The text before the last slash, or "" when there is none: "A/b/c" gives "A/b".
		return id.substring(0, Math.max(id.lastIndexOf('/'), 0));
	}
}
