/*
 * Reads archived tasks from the ARCHIVED_TASKS table through Spring's JdbcTemplate for searches
 * and reports. A search builds the SQL text and its argument list side by side, so each appended ?
 * must be matched by exactly one added argument, in the same order. The status reports count
 * deployment tasks per application, environment and outcome, and then add a TOTAL line for each
 * pair. The overview sums all of those lines per outcome.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.engine.api.execution.*;
import com.torrotro.deployit.task.*;

import java.sql.*;
import java.util.*;
import java.util.stream.*;

import org.joda.time.*;
import org.springframework.beans.factory.annotation.*;
import org.springframework.jdbc.core.*;
import org.springframework.stereotype.*;

@Repository
public class TaskArchive {
	/**
	 * Maps sort keys from a request to column names; a key that is not listed is used as the
	 * column name as it stands.
	 */
	private static final Map<String, String> SORT_COLUMNS = Map.of("id", "task_id", "state", "status", "startDate", "start_date", "completionDate", "end_date",
			"taskType", "task_type", "environment_id", "environment", "taskName", "control_task_name", "controlTaskTargetCI", "target_ci");

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * Returns one map per row, from column name to value. The start-date range is always applied;
	 * each other filter is added only when its value is non-null, and paged adds LIMIT and OFFSET.
	 */
	public Stream<Map<String, Object>> searchForMaps(ArchivedTaskSearchParameters params, boolean paged) {
		List<Object> args = new ArrayList<>(List.of(params.begin.toDate(), params.end.toDate()));
		StringBuilder sql = new StringBuilder("SELECT * FROM ARCHIVED_TASKS WHERE start_date BETWEEN ? AND ?");
		if (params.onlySuccessful) {
			sql.append(" AND status = 'SUCCESS'");
		}
		// A single id or worker name is wrapped in a one-element list so that it goes through the
		// same ANY(?) condition.
		in(sql, args, "task_id", params.taskId == null ? null : List.of(params.taskId));
		in(sql, args, "worker_name", params.workerName == null ? null : List.of(params.workerName));
		in(sql, args, "owner", params.users);
		in(sql, args, "status", params.taskStates);
		// Task types are passed by enum name, matching the text stored in task_type.
		in(sql, args, "task_type", params.taskTypes.stream().map(Enum::name).toList());
		if (params.filterType != null) {
			// APPLICATION filters on the application column and any other filter type filters on
			// environment, by CI id string.
			in(sql, args, params.filterType == FilterType.APPLICATION ? "application" : "environment", params.filterCis.stream().map(ConfigurationItemId::id).toList());
		}
		if (params.rolesPermission != null) {
			// Keeps a row only if one of the roles holds the permission on the row's environment,
			// or on its target CI when environment is null, or on any ancestor. Adding '/' to both
			// sides makes Environments/dev match Environments/dev/x but not Environments/dev2.
			sql.append(" AND EXISTS (SELECT 1 FROM ROLE_PERMISSIONS p WHERE p.ROLE_NAME = ANY(?) AND p.PERMISSION_NAME = ? AND COALESCE(environment, target_ci) || '/' LIKE p.CI_ID || '/%')");
			// The role names go in as one array argument for ANY, followed by the permission name.
			args.addAll(List.of(params.rolesPermission.getKey().toArray(), params.rolesPermission.getValue()));
		}
		// Each order entry becomes a column, with DESC when its value is false; for example
		// {startDate: false} gives " ORDER BY start_date DESC".
		sql.append(params.order.entrySet().stream().map(order -> SORT_COLUMNS.getOrDefault(order.getKey(), order.getKey()) + (order.getValue() ? "" : " DESC"))
				.collect(Collectors.joining(", ", " ORDER BY ", "")));
		if (paged) {
			sql.append(" LIMIT ? OFFSET ?");
			// Pages count from 1, so page 3 with 20 results per page gives LIMIT 20 OFFSET 40.
			args.addAll(List.of(params.resultsPerPage, (params.page - 1) * params.resultsPerPage));
		}
		return jdbcTemplate.queryForList(sql.toString(), args.toArray()).stream().peek(row -> {
			// task_details is kept only in FULL fetch mode, and only when it is non-null.
			if (params.fetchMode != FetchMode.FULL || row.get("task_details") == null) {
				row.remove("task_details");
			}
			// SQL timestamps become Joda DateTime values; other values are left unchanged.
			row.replaceAll((column, value) -> value instanceof Timestamp ? new DateTime(value) : value);
		});
	}

	/**
	 * Appends "column = ANY(?)" and passes the values as one array argument. A null collection
	 * adds nothing, while an empty one still adds the condition.
	 */
	private static void in(StringBuilder sql, List<Object> args, String column, Collection<?> values) {
		if (values != null) {
			sql.append(" AND ").append(column).append(" = ANY(?)");
			args.add(values.toArray());
		}
	}

	public Map<Integer, List<String>> getAllArchivedEnvironmentsWithIds() {
		return idsByInternalId("environment");
	}

	public Map<Integer, List<String>> getAllArchivedApplicationsWithIds() {
		return idsByInternalId("application");
	}

	/**
	 * Groups the distinct non-null names in the column under their internal ids, with names
	 * sorted. The column text is put into the SQL, so "environment" also selects
	 * environment_internal_id, giving for example {2: [Environments/dev]}.
	 */
	private Map<Integer, List<String>> idsByInternalId(String column) {
		return jdbcTemplate.query("SELECT DISTINCT " + column + "_internal_id, " + column + " FROM ARCHIVED_TASKS WHERE " + column + " IS NOT NULL ORDER BY 2",
						(row, i) -> Map.entry(row.getInt(1), row.getString(2))).stream()
				.collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
	}

	/**
	 * Sums the amounts per outcome across every appEnvStatus line, TOTAL lines included. For
	 * example, SUCCESS 1 on one pair and ROLLBACK 1 on another give SUCCESS 1, ROLLBACK 1 and
	 * TOTAL 2.
	 */
	public Collection<StatusOverviewReportLine> statusOverview(DateTime begin, DateTime end) {
		return appEnvStatus(begin, end).stream().collect(Collectors.groupingBy(AppEnvStatusReportLine::executionState, Collectors.summingInt(AppEnvStatusReportLine::amount)))
				.entrySet().stream().map(state -> new StatusOverviewReportLine(state.getKey(), state.getValue())).toList();
	}

	public Collection<AppEnvStatusReportLine> appEnvStatus(DateTime begin, DateTime end) {
		// Counts only INITIAL, UPGRADE, UNDEPLOY and ROLLBACK tasks in the date range. A ROLLBACK
		// task counts as outcome ROLLBACK whatever its status.
		List<AppEnvStatusReportLine> lines = jdbcTemplate.query("SELECT application, environment, CASE WHEN task_type = 'ROLLBACK' THEN 'ROLLBACK' ELSE status END AS outcome, COUNT(*) FROM ARCHIVED_TASKS"
						+ " WHERE task_type IN ('INITIAL', 'UPGRADE', 'UNDEPLOY', 'ROLLBACK') AND start_date BETWEEN ? AND ? GROUP BY application, environment, outcome",
				(row, i) -> new AppEnvStatusReportLine(row.getString(1), row.getString(2), row.getString(3), row.getInt(4)), begin.toDate(), end.toDate());
		// Adds one TOTAL line per application and environment pair, for example SUCCESS 2 plus
		// FAILED 1 giving TOTAL 3. The sums are fully collected into a map before forEach appends
		// to lines.
		lines.stream().collect(Collectors.groupingBy(line -> new AppEnvPair(line.application(), line.environment()), Collectors.summingInt(AppEnvStatusReportLine::amount)))
				.forEach((pair, total) -> lines.add(new AppEnvStatusReportLine(pair.application(), pair.environment(), DeploymentResult.TOTAL.name(), total)));
		return lines;
	}
}
