package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.*;

import java.util.*;
import java.util.function.*;

/**
 * What a repository search matches; a criterion left null matches every CI. The page counts from 1,
 * and a resultsPerPage of 0 or less means all results. The security layer adds what the user may
 * see to permitted.
 */
public record SearchParameters(Type type, long page, long resultsPerPage, String parent, String ancestor, String namePattern, String idPattern,
		Calendar modifiedBefore, Calendar modifiedAfter, int depth, Map<String, String> properties, List<Predicate<String>> permitted) {
}
