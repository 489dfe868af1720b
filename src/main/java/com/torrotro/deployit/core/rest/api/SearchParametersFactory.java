package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.SearchParameters;

import java.util.Calendar;

public class SearchParametersFactory {
	public static SearchParameters createSearchParams(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern, String idPattern, Calendar modifiedBefore, Calendar modifiedAfter, int depth) {
		SearchParameters params = new SearchParameters();
		params.type = type;
		params.page = page;
		params.resultsPerPage = resultsPerPage;
		params.parent = parent;
		params.ancestor = ancestor;
		params.namePattern = namePattern;
		params.idPattern = idPattern;
		params.modifiedBefore = modifiedBefore;
		params.modifiedAfter = modifiedAfter;
		params.depth = depth;
		return params;
	}

	public static SearchParameters createSearchParams(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern, String idPattern, Calendar modifiedBefore, Calendar modifiedAfter, int depth, ConfigurationItemProperties properties) {
		SearchParameters params = createSearchParams(type, page, resultsPerPage, parent, ancestor, namePattern, idPattern, modifiedBefore, modifiedAfter, depth);
		if (properties != null) {
			params.properties = properties.properties();
		}
		return params;
	}

	public static SearchParameters createSearchParamsForCandidateValues(String propertyName, String namePattern, String idPattern, long page, long resultsPerPage, ConfigurationItem ci) {
		Type type = ci.getType().getDescriptor().getPropertyDescriptor(propertyName).getReferencedType();
		return createSearchParams(type, page, resultsPerPage, null, null, namePattern, idPattern, null, null, 0);
	}
}
