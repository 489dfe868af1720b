/*
 * A mutable bag of task search criteria with public fields, filled through setters that return
 * nothing. Unset fields stay null, false or 0, and order keeps sort fields in the order they were
 * added.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.engine.api.execution.*;

import java.util.*;

import org.joda.time.*;

public class ArchivedTaskSearchParameters {
	public DateTime begin;
	public DateTime end;
	public boolean onlySuccessful;
	public FetchMode fetchMode;
	public String taskId;
	public String workerName;
	public FilterType filterType;
	public List<ConfigurationItemId> filterCis;
	public Set<String> users;
	public List<String> taskStates;
	public Set<TaskType> taskTypes;
	/**
	 * LinkedHashMap keeps sort keys in insertion order; adding a field again replaces its
	 * direction but keeps its first position.
	 */
	public final Map<String, Boolean> order = new LinkedHashMap<>();
	/**
	 * Roles and a permission name, the same shape that PermissionHandler.getRolesPermissionsPair
	 * returns.
	 */
	public Map.Entry<List<String>, String> rolesPermission;
	/**
	 * Stored as given, with no range check.
	 */
	public int page;
	public int resultsPerPage;

	/**
	 * Sets both bounds together.
	 */
	public void createdBetween(DateTime begin, DateTime end) {
		this.begin = begin;
		this.end = end;
	}

	public void forSuccessfulOnly(boolean onlySuccessful) {
		this.onlySuccessful = onlySuccessful;
	}

	public void withFetchMode(FetchMode fetchMode) {
		this.fetchMode = fetchMode;
	}

	public void withUniqueId(String taskId) {
		this.taskId = taskId;
	}

	public void withWorkerName(String workerName) {
		this.workerName = workerName;
	}

	/**
	 * Sets the filter type and its item list together.
	 */
	public void forFilterType(FilterType filterType, List<ConfigurationItemId> filterCis) {
		this.filterType = filterType;
		this.filterCis = filterCis;
	}

	public void forUsers(Set<String> users) {
		this.users = users;
	}

	public void withTaskStates(List<String> taskStates) {
		this.taskStates = taskStates;
	}

	public void thatAreOfType(Set<TaskType> taskTypes) {
		this.taskTypes = taskTypes;
	}

	/**
	 * Takes the roles and permission pair as given.
	 */
	public void applySecurityParameters(Map.Entry<List<String>, String> rolesPermission) {
		this.rolesPermission = rolesPermission;
	}

	public void orderBy(String field, boolean ascending) {
		// true sorts this field ascending.
		order.put(field, ascending);
	}

	/**
	 * Stores both values as given, with no check.
	 */
	public void showPage(int page, int resultsPerPage) {
		this.page = page;
		this.resultsPerPage = resultsPerPage;
	}
}
