package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.*;
import java.util.function.Predicate;

public class SearchParameters {
	public Type type;
	public String parent;
	public String ancestor;
	public String namePattern;
	public String idPattern;
	public Calendar modifiedBefore;
	public Calendar modifiedAfter;
	public int depth;
	/**
	 * Counts from 1; a resultsPerPage of 0 or less means all results.
	 */
	public long page = 1;
	public long resultsPerPage = -1;
	public Map<String, String> properties = Map.of();
	public Predicate<String> permitted = id -> true;
}
