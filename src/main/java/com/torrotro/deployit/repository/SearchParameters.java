/*
 * Filter, paging and depth settings for RepositoryService.list; null filters are skipped, and
 * every predicate in permitted must accept an item's id, so the list must be mutable for
 * PermissionHandler to add to it.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.*;

import java.util.*;
import java.util.function.*;

public record SearchParameters(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern, String idPattern,
		Calendar modifiedBefore, Calendar modifiedAfter, int depth, Map<String, String> properties, List<Predicate<String>> permitted) {
}
