/*
 * Exposes report queries under /report as JSON: task and control-task listings, environment and
 * application lists, an audit report with a preview, and status overviews. Each endpoint converts
 * its query parameters and delegates to ReportGenerator, and the audit endpoint also hands the
 * generator the DownloadResource bean.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.service.*;
import com.torrotro.deployit.engine.api.dto.*;
import com.torrotro.deployit.engine.api.dto.report.*;
import com.torrotro.deployit.engine.api.execution.*;
import com.torrotro.deployit.report.audit.*;
import com.torrotro.deployit.task.*;

import jakarta.ws.rs.*;
import jakarta.ws.rs.core.*;

import java.util.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.*;

@Component
@Path("/report")
@Produces(MediaType.APPLICATION_JSON)
public class ReportResource {
	@Autowired
	private ReportGenerator reportGenerator;
	@Autowired
	private DownloadResource downloadResource;

	/**
	 * JAX-RS fills this bean-parameter holder from the query string. page defaults to 1 and
	 * resultsPerPage to 100, unset booleans and enums stay false or null, and absent list
	 * parameters arrive as empty lists.
	 */
	public static class TaskQuery {
		@QueryParam("begin") Date begin;
		@QueryParam("end") Date end;
		@QueryParam("page") @DefaultValue("1") int page;
		@QueryParam("resultsPerPage") @DefaultValue("100") int resultsPerPage;
		@QueryParam("order") List<Ordering> order;
		@QueryParam("filterType") String filterType;
		@QueryParam("ciId") List<String> ciIds;
		@QueryParam("user") List<String> users;
		@QueryParam("taskState") List<String> taskStates;
		@QueryParam("taskType") List<String> taskTypes;
		@QueryParam("fetchMode") FetchMode fetchMode;
		@QueryParam("taskId") String taskId;
		@QueryParam("onlySuccessful") boolean onlySuccessful;
		@QueryParam("worker") String worker;
	}

	@GET
	@Path("tasks")
	public List<DeploymentTaskReportLine> tasks(@BeanParam TaskQuery query) {
		// Uses the caller's taskType filter and the deployment sort fields.
		return reportGenerator.streamTaskReport(search(query, query.taskTypes, ReportGenerator.DEPLOYMENT_ALLOWED_SORT_FIELDS)).toList();
	}

	@GET
	@Path("controltasks")
	public Response controlTasks(@BeanParam TaskQuery query) {
		// Forces the task type to CONTROL, ignoring any taskType parameter, and sorts only by the
		// control-task fields.
		List<ControlTaskReportLine> lines = reportGenerator.streamControlTasksReport(search(query, List.of(TaskType.CONTROL.name()), ReportGenerator.CONTROL_ALLOWED_SORT_FIELDS)).toList();
		// Content-Disposition makes clients save the JSON list as a file whose name is built from
		// the begin and end dates.
		return Response.ok(lines).header("Content-Disposition", "attachment; filename=" + reportGenerator.buildControlTaskReportFileName(query.begin, query.end)).build();
	}

	private ArchivedTaskSearchParameters search(TaskQuery query, List<String> taskTypes, Set<String> allowedSortFields) {
		// Each ciId becomes a ConfigurationItemId with no type. ciIds relies on JAX-RS supplying
		// an empty list rather than null when the parameter is absent.
		return reportGenerator.buildFilteredTaskSearchParameters(query.begin, query.end, new Paging(query.page, query.resultsPerPage), query.order, query.filterType, query.users, query.taskStates,
				taskTypes, query.fetchMode, query.taskId, query.ciIds.stream().map(id -> new ConfigurationItemId(id, null)).toList(), allowedSortFields, query.onlySuccessful, query.worker);
	}

	@GET
	@Path("environments")
	public Map<Integer, List<String>> environments() {
		return reportGenerator.getEnvironments();
	}

	@GET
	@Path("applications")
	public Map<Integer, List<String>> applications() {
		return reportGenerator.getApplications();
	}

	@GET
	@Path("audit")
	@Produces(MediaType.TEXT_PLAIN)
	public String audit(@QueryParam("folder") List<String> folders) {
		// DownloadResource is passed through to the generator, and the string it returns is sent
		// as plain text.
		return reportGenerator.generateAuditReport(folders, downloadResource);
	}

	@GET
	@Path("audit/preview")
	public AuditPreviewReport auditPreview(@QueryParam("folder") List<String> folders, @QueryParam("order") List<Ordering> order,
			@QueryParam("page") @DefaultValue("1") int page, @QueryParam("resultsPerPage") @DefaultValue("100") int resultsPerPage) {
		// Paging is built from page and resultsPerPage, which default to 1 and 100 as in
		// TaskQuery.
		return reportGenerator.previewAuditReport(folders, order, new Paging(page, resultsPerPage));
	}

	@GET
	@Path("status")
	public DeploymentsStatusOverview status(@QueryParam("begin") Date begin, @QueryParam("end") Date end) {
		// begin and end are null when they are not given and reach the generator unchanged.
		return reportGenerator.buildStatusOverview(begin, end);
	}

	@GET
	@Path("appenv")
	public List<AppEnvStatusReport> appEnv(@QueryParam("begin") Date begin, @QueryParam("end") Date end) {
		return reportGenerator.buildAppEnvStatusReport(begin, end);
	}
}
