/*
 * Builds SearchParameters for repository queries. The shorter overload passes no property filter,
 * which becomes an empty map, and every result gets a new mutable list as its last argument.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.plugin.api.reflect.*;
import com.torrotro.deployit.plugin.api.udm.*;
import com.torrotro.deployit.repository.*;

import java.util.*;

public class SearchParametersFactory {
	public static SearchParameters createSearchParams(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern, String idPattern, Calendar modifiedBefore, Calendar modifiedAfter, int depth) {
		return createSearchParams(type, page, resultsPerPage, parent, ancestor, namePattern, idPattern, modifiedBefore, modifiedAfter, depth, null);
	}

	public static SearchParameters createSearchParams(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern, String idPattern, Calendar modifiedBefore, Calendar modifiedAfter, int depth, ConfigurationItemProperties properties) {
		return new SearchParameters(type, page, resultsPerPage, parent, ancestor, namePattern, idPattern, modifiedBefore, modifiedAfter, depth,
				properties == null ? Map.of() : properties.properties(), new ArrayList<>());
	}

	/**
	 * Searches for candidate values of the type that the named property references on the item's
	 * type, using the given patterns and paging. Parent, ancestor, dates and properties are left
	 * out, and depth is 0.
	 */
	public static SearchParameters createSearchParamsForCandidateValues(String propertyName, String namePattern, String idPattern, long page, long resultsPerPage, ConfigurationItem ci) {
		return createSearchParams(ci.getType().getDescriptor().getPropertyDescriptor(propertyName).getReferencedType(), page, resultsPerPage, null, null, namePattern, idPattern, null, null, 0);
	}
}
