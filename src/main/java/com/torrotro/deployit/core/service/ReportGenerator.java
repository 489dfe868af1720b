/*
 * Builds search parameters for archived tasks and turns archive query results into report objects,
 * along with audit reports and per-state deployment counts. Callers first build an
 * ArchivedTaskSearchParameters with buildFilteredTaskSearchParameters or
 * buildTaskSearchParameters. They then pass it to streamTaskReport or streamControlTasksReport,
 * which map each raw column map to a report line. Users who are neither admin nor read-only admin
 * get READ-permission restrictions added to the parameters. The public report methods check the
 * report-view permission before touching the archive or the audit repository, and the status
 * reports count archive rows per execution state within a checked begin–end range.
 */
package com.torrotro.deployit.core.service;

import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.DownloadResource;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.core.util.TaskFilterUtils;
import com.torrotro.deployit.core.util.TypeConversions;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ControlTaskReportLine;
import com.torrotro.deployit.engine.api.dto.DeploymentTaskReportLine;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.dto.report.AppEnvStatusReport;
import com.torrotro.deployit.engine.api.dto.report.DeploymentsStatusOverview;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.report.audit.AuditPermissionRoleRow;
import com.torrotro.deployit.report.audit.AuditPreviewReport;
import com.torrotro.deployit.report.audit.AuditReportRepository;
import com.torrotro.deployit.report.audit.RolePrincipalPermissionRow;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.AppEnvPair;
import com.torrotro.deployit.task.archive.AppEnvStatusReportLine;
import com.torrotro.deployit.task.archive.DeploymentResult;
import com.torrotro.deployit.task.archive.StatusOverviewReportLine;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.TaskReader;
import com.torrotro.deployit.task.archive.sql.CachingTaskReader;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedControlTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasksShared;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportGenerator extends AbstractSecuredResource {
	private final TaskArchive taskArchive;
	/**
	 * Supplies the global rows and the per-folder rows for the audit report, and serves the paged
	 * audit preview.
	 */
	private final AuditReportRepository sqlAuditReportRepository;
	/**
	 * Consulted only to tell whether the current user is a read-only admin, which exempts them
	 * from read-permission filtering.
	 */
	private final RoleService roleService;

	@Autowired
	public ReportGenerator(TaskArchive taskArchive, AuditReportRepository sqlAuditReportRepository, RoleService roleService) {
		this.taskArchive = taskArchive;
		this.sqlAuditReportRepository = sqlAuditReportRepository;
		this.roleService = roleService;
	}

	/**
	 * Whitelists for the allowedSortFields argument: each Ordering is validated against the given
	 * set before its field reaches the search parameters, so only these names can become sort
	 * keys.
	 */
	public static final Set<String> DEPLOYMENT_ALLOWED_SORT_FIELDS = new HashSet<String>(Arrays.asList("id", "failures", "owner", "state", "startDate", "completionDate", "application", "environment_id", "taskType", "worker_name"));
	public static final Set<String> CONTROL_ALLOWED_SORT_FIELDS = new HashSet<String>(Arrays.asList("id", "failures", "owner", "state", "startDate", "completionDate", "description", "controlTaskTargetCI", "taskName", "worker_name"));
	/**
	 * Task types a caller's type filter may contain; validateTaskTypesFilter checks the built set
	 * against this set.
	 */
	public static final EnumSet<TaskType> ALLOWED_TASK_TYPE_FILTER_VALUES = EnumSet.of(
			TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY, TaskType.ROLLBACK, TaskType.INSPECTION, TaskType.CONTROL
	);

	/**
	 * Starts from buildTaskSearchParameters for paging, ordering, type and permission settings,
	 * then adds date range, success flag, fetch mode, task id and worker name. begin and end must
	 * be non-null; users and taskStates must be non-null too because isEmpty is called on them,
	 * and an empty list means no restriction on that field.
	 */
	public ArchivedTaskSearchParameters buildFilteredTaskSearchParameters(Date begin, Date end, Paging paging, List<Ordering> order, String filterType, List<String> users, List<String> taskStates, List<String> taskTypes, FetchMode fetchMode, String taskId, List<ConfigurationItemId> configurationItemIds, Set<String> allowedSortFields, boolean onlySuccessful, String workerName) {
		Checks.checkNotNull(begin, "begin");
		Checks.checkNotNull(end, "end");

		// buildTaskSearchParameters takes an EnumSet, so the filter result is copied into one
		// before it is validated and passed on.
		EnumSet<TaskType> types = EnumSet.noneOf(TaskType.class);
		types.addAll(TaskFilterUtils.buildTaskTypesFilter(taskTypes, onlySuccessful));
		TaskFilterUtils.validateTaskTypesFilter(types, ALLOWED_TASK_TYPE_FILTER_VALUES);

		final ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(paging, order, types, allowedSortFields);
		searchParameters.createdBetween(begin.asDateTime(), end.asDateTime());
		searchParameters.forSuccessfulOnly(onlySuccessful);
		searchParameters.withFetchMode(fetchMode);
		searchParameters.withUniqueId(taskId);
		searchParameters.withWorkerName(workerName);

		if (filterType != null) {
			// The name is matched case-insensitively by uppercasing; a name with no FilterType
			// constant makes valueOf throw IllegalArgumentException. NONE adds no filter, and
			// configurationItemIds is then ignored.
			final FilterType filter = FilterType.valueOf(filterType.toUpperCase());
			if (filter != FilterType.NONE) {
				searchParameters.forFilterType(filter, configurationItemIds);
			}
		}

		if (!users.isEmpty()) {
			// The set drops duplicate user names.
			searchParameters.forUsers(Sets.newHashSet(users));
		}

		if (!taskStates.isEmpty()) {
			searchParameters.withTaskStates(taskStates);
		}
		
		if(shouldApplyReadPermission()) {
			searchParameters.applySecurityParameters(PlatformPermissions.READ.getPermissionHandler().getRolesPermissionsPair());
		}

		return searchParameters;
	}

	/**
	 * True for everyone except full admins and read-only admins, so only ordinary users get rows
	 * restricted by the READ permission's role/permission pair.
	 */
	private boolean shouldApplyReadPermission() {
		return !PermissionHelper.isCurrentUserAdmin() && !roleService.isReadOnlyAdmin();
	}

	/**
	 * Paging and every ordering are validated before anything is built, so a bad page or a sort
	 * field outside allowedSortFields fails before any parameters exist. Orderings are applied in
	 * list order, so the first one is the primary sort key.
	 */
	public ArchivedTaskSearchParameters buildTaskSearchParameters(Paging paging, List<Ordering> order, EnumSet<TaskType> taskTypes, Set<String> allowedSortFields) {
		paging.validate();
		for (Ordering ordering : order) {
			ordering.validate(allowedSortFields);
		}

		final ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters();
		searchParameters.thatAreOfType(taskTypes);
		if (order.isEmpty()) {
			// The second argument is the ascending flag, so with no ordering given, results come
			// newest start date first.
			searchParameters.orderBy("startDate", false);
		} else {
			for (Ordering ordering : order) {
				searchParameters.orderBy(ordering.field(), ordering.isAscending());
			}
		}
		if(shouldApplyReadPermission()) {
			searchParameters.applySecurityParameters(PlatformPermissions.READ.getPermissionHandler().getRolesPermissionsPair());
		}
		// Page number and page size come from the already validated paging object.
		searchParameters.showPage(paging.page(), paging.resultsPerPage());

		return searchParameters;
	}

	/**
	 * Each row map returned by the archive becomes one line through asDeploymentTaskReportLine;
	 * the permission check runs before the query is issued.
	 */
	public Stream<DeploymentTaskReportLine> streamTaskReport(ArchivedTaskSearchParameters searchParameters) {
		checkPermission(DeployitPermissions.REPORT_VIEW);
		return taskArchive.searchForMaps(searchParameters, true).map(this::asDeploymentTaskReportLine);
	}

	/**
	 * Same flow as the deployment report but gated by PlatformPermissions.REPORT_VIEW, and each
	 * row maps to a control-task line.
	 */
	public Stream<ControlTaskReportLine> streamControlTasksReport(ArchivedTaskSearchParameters searchParameters) {
		checkPermission(PlatformPermissions.REPORT_VIEW);
		return taskArchive.searchForMaps(searchParameters, true).map(this::asControlTaskReportLine);
	}

	/**
	 * Requires report-view permission and returns the archive's map unchanged.
	 */
	public Map<Integer, List<String>> getEnvironments() {
		checkPermission(DeployitPermissions.REPORT_VIEW);
		return taskArchive.getAllArchivedEnvironmentsWithIds();
	}

	/**
	 * Requires report-view permission and returns the archive's map unchanged.
	 */
	public Map<Integer, List<String>> getApplications() {
		checkPermission(DeployitPermissions.REPORT_VIEW);
		return taskArchive.getAllArchivedApplicationsWithIds();
	}

	/**
	 * Reads columns by their schema names and casts them, so a column holding an unexpected type
	 * throws ClassCastException. The task_type value must name a TaskType constant, since valueOf
	 * throws otherwise.
	 */
	private DeploymentTaskReportLine asDeploymentTaskReportLine(Map<String,Object> map) {
		DeploymentTaskReportLine line = new DeploymentTaskReportLine();
		line.setTaskId((String) map.get(ArchivedTasksShared.task_id().name()));
		line.setStartDate((DateTime) map.get(ArchivedTasksShared.start_date().name()));
		line.setCompletionDate((DateTime) map.get(ArchivedDeploymentTasks.end_date().name()));
		line.setStatus((String) map.get(ArchivedDeploymentTasks.status().name()));
		line.setTaskType(transformTaskType(TaskType.valueOf((String) map.get(ArchivedDeploymentTasks.task_type().name()))));
		line.setUser((String) map.get(ArchivedDeploymentTasks.owner().name()));
		String environment = (String) map.get(ArchivedDeploymentTasks.environment().name());
		// Keeps only the last path segment as the display name, e.g. "Environments/dir/Env1"
		// becomes "Env1". With no '/', lastIndexOf is -1, so the whole id is kept. A null
		// environment column, as CONTROL and INSPECTION rows have, leaves the three fields unset.
		if (environment != null) {
			line.setEnvironment(environment.substring(environment.lastIndexOf('/') + 1));
			line.setEnvironmentId(environment);
			// Drops only the first segment, e.g. "Environments/dir/Env1" gives "dir/Env1"; with no
			// '/', indexOf is -1 and the whole id is kept.
			line.setEnvironmentIdWithoutRoot(environment.substring(environment.indexOf('/') + 1));
		}
		line.setDeploymentPackage((String) map.get(ArchivedDeploymentTasks.packages().name()));
		line.setRolledBack(TypeConversions.enforceBoolean(map.get(ArchivedDeploymentTasks.rolled_back().name())));

		// The block is parsed only when the row has a task_details column, and steps are left out
		// of it.
		if (map.containsKey(ArchivedTasks.task_details().name())) {
			TaskReader reader = new CachingTaskReader(new StringReader((String) map.get(ArchivedTasks.task_details().name())));
			line.setBlock(reader.withoutSteps().getBlock());
		}

		line.setWorkerName((String) map.get(ArchivedTasks.worker_name().name()));
		return line;
	}

	/**
	 * Mirrors the deployment mapping with the control-task column names, but with no task-type
	 * translation and no environment splitting.
	 */
	private ControlTaskReportLine asControlTaskReportLine(Map<String,Object> map) {
		ControlTaskReportLine line = new ControlTaskReportLine();
		line.setTaskId((String) map.get(ArchivedControlTasks.task_id().name()));
		line.setStarted((DateTime) map.get(ArchivedControlTasks.start_date().name()));
		line.setFinished((DateTime) map.get(ArchivedControlTasks.end_date().name()));
		line.setState((String) map.get(ArchivedControlTasks.status().name()));
		line.setOwner((String) map.get(ArchivedControlTasks.owner().name()));
		line.setTaskName((String) map.get(ArchivedControlTasks.control_task_name().name()));
		line.setControlTaskTargetCI((String) map.get(ArchivedControlTasks.target_ci().name()));
		line.setDescription((String) map.get(ArchivedControlTasks.description().name()));

		if (map.containsKey(ArchivedTasks.task_details().name())) {
			TaskReader reader = new CachingTaskReader(new StringReader((String) map.get(ArchivedTasks.task_details().name())));
			line.setBlock(reader.withoutSteps().getBlock());
		}

		line.setWorkerName((String) map.get(ArchivedTasks.worker_name().name()));
		return line;
	}

	/**
	 * A null date yields defaultValue; otherwise the date's own DateTime.
	 */
	public DateTime safeDateTime(Date date, DateTime defaultValue) {
		return date == null ? defaultValue : date.asDateTime();
	}

	public String buildControlTaskReportFileName(Date begin, Date end) {
		// A missing begin prints as year 1 and a missing end as the current time, so the name
		// always carries two dates formatted by ReportUtils.DATE_FORMAT, as in
		// tasks-<begin>-<end>.csv.
		DateTime theBeginningOfTime = new DateTime(1, 1, 1, 0, 0, 0);
		DateTime beginDT = safeDateTime(begin, theBeginningOfTime);
		DateTime endDT = safeDateTime(end, new DateTime());
		return String.format("tasks-%s-%s.csv",
				ReportUtils.DATE_FORMAT.print(beginDT),
				ReportUtils.DATE_FORMAT.print(endDT));
	}

	/**
	 * Display labels for the four deployment types; any other type, including INSPECTION and
	 * CONTROL, yields "Unknown".
	 */
	private String transformTaskType(TaskType taskType) {
		switch (taskType) {
			case INITIAL:
				return "Initial";
			case UPGRADE:
				return "Update";
			case UNDEPLOY:
				return "Undeployment";
			case ROLLBACK:
				return "Rollback";
			default:
				return "Unknown";
		}
	}

	/**
	 * Fetches the global role/principal rows and the rows for the given folders, then lets
	 * ReportUtils build the report through the download resource and returns its string result.
	 */
	public String generateAuditReport(List<String> folders, DownloadResource downloadResource) {
		checkPermission(DeployitPermissions.REPORT_VIEW);

		List<RolePrincipalPermissionRow> globalAuditReport = sqlAuditReportRepository.getGlobalAuditReport();
		List<AuditPermissionRoleRow> folderAuditReport = sqlAuditReportRepository.getAuditReport(folders);

		return ReportUtils.createAuditReport(downloadResource, globalAuditReport, folderAuditReport);
	}

	public AuditPreviewReport previewAuditReport(List<String> folders, List<Ordering> order, Paging paging) {
		checkPermission(DeployitPermissions.REPORT_VIEW);

		return sqlAuditReportRepository.previewAuditReport(folders, order, paging);
	}

	/**
	 * The archive returns counts per execution state, and each field of the overview takes the
	 * count of its matching state.
	 */
	public DeploymentsStatusOverview buildStatusOverview(Date begin, Date end) {
		checkPermission(DeployitPermissions.REPORT_VIEW);
		checkBeginEndArgs(begin, end);

		Collection<StatusOverviewReportLine> searchResult = taskArchive.statusOverview(begin.asDateTime(), end.asDateTime());
		return transformStatusOverviewReportLine(searchResult);
	}

	/**
	 * Each date and its calendar must be non-null, and begin must not be after end; equal instants
	 * pass because compareTo then yields 0.
	 */
	private void checkBeginEndArgs(Date begin, Date end) {
		Checks.checkNotNull(begin,"begin");
		Checks.checkNotNull(begin.getCalendar(),"begin");
		Checks.checkNotNull(end,"end");
		Checks.checkNotNull(end.getCalendar(),"end");
		Checks.checkArgument(begin.getCalendar().getTime().compareTo(end.getCalendar().getTime()) <= 0, "Begin time must be before end time.");
	}

	/**
	 * Fields are filled in the order SUCCESS, FAILED, ABORTED, ROLLBACK, TOTAL, so this order must
	 * match the DeploymentsStatusOverview constructor.
	 */
	private DeploymentsStatusOverview transformStatusOverviewReportLine(Collection<StatusOverviewReportLine> searchResult) {
		return new DeploymentsStatusOverview(
				getStatusAmount(searchResult, DeploymentResult.SUCCESS),
				getStatusAmount(searchResult, DeploymentResult.FAILED),
				getStatusAmount(searchResult, DeploymentResult.ABORTED),
				getStatusAmount(searchResult, DeploymentResult.ROLLBACK),
				getStatusAmount(searchResult, DeploymentResult.TOTAL)
		);
	}

	/**
	 * Takes the amount of the first line whose executionState equals the status name, or 0 when
	 * none matches. E.g. lines FAILED=3 and SUCCESS=7 give 7 for SUCCESS and 0 for ABORTED. A
	 * later line with the same state would not be added.
	 */
	private int getStatusAmount(Collection<StatusOverviewReportLine> searchResult, DeploymentResult status) {
		if (searchResult.isEmpty()){
			return 0;
		}
		return searchResult.stream()
				.filter(sr -> sr.executionState().equals(status.name()))
				.map(StatusOverviewReportLine::amount)
				.findFirst()
				.orElse(0);
	}

	public List<AppEnvStatusReport> buildAppEnvStatusReport(Date begin, Date end) {
		checkPermission(DeployitPermissions.REPORT_VIEW);
		checkBeginEndArgs(begin, end);

		Collection<AppEnvStatusReportLine> searchResult = taskArchive.appEnvStatus(begin.asDateTime(), end.asDateTime());
		List<AppEnvStatusReport> reportList = new ArrayList<>();
		// Groups rows by application/environment pair, using AppEnvPair's equals and hashCode,
		// then by execution state, summing amounts. Repeated rows for one pair and state therefore
		// add up: two SUCCESS rows of 2 and 3 become SUCCESS=5.
		Map<AppEnvPair, Map<String, Integer>> searchResultGroupedByAppEnvDeployResult = searchResult.stream().collect(
				Collectors.groupingBy(appEnvStatusReportLine ->
								new AppEnvPair(appEnvStatusReportLine.application(), appEnvStatusReportLine.environment())
						, Collectors.groupingBy(line -> line.executionState()
								, Collectors.summingInt(line -> line.amount())
						)));

		// One report per pair, with any state absent for that pair counted as 0. groupingBy's
		// default map is a HashMap, so list order is not defined.
		searchResultGroupedByAppEnvDeployResult.keySet().forEach(appEnvPair -> {
			Map<String, Integer> pairLines = searchResultGroupedByAppEnvDeployResult.get(appEnvPair);
			reportList.add(new AppEnvStatusReport(
					appEnvPair.application(),
					appEnvPair.environment(),
					new DeploymentsStatusOverview(
							pairLines.getOrDefault(DeploymentResult.SUCCESS.name(), 0),
							pairLines.getOrDefault(DeploymentResult.FAILED.name(), 0),
							pairLines.getOrDefault(DeploymentResult.ABORTED.name(), 0),
							pairLines.getOrDefault(DeploymentResult.ROLLBACK.name(), 0),
							pairLines.getOrDefault(DeploymentResult.TOTAL.name(), 0)
					)
			));
		});

		return reportList;
	}

}
