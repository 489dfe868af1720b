package com.torrotro.deployit.core;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.sql.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import org.junit.jupiter.api.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs over HTTP, against the server on a free port with an in-memory database. In the JSON
 * that the tests send and look for, ' stands for ".
 */
class ServerTest {
	private static final String DATABASE = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
	private static final String YEAR = "?begin=2025-01-01&end=2025-12-31";
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			base = "http://localhost:" + socket.getLocalPort();
			System.setProperty("server.port", "" + socket.getLocalPort());
		}
		System.setProperty("database.url", DATABASE);
		System.setProperty("user.bob", "bob");
		System.setProperty("user.eve", "eve");
		Server.main(new String[0]);
		try (Connection connection = DriverManager.getConnection(DATABASE)) {
			connection.createStatement().execute("INSERT INTO ROLE_PRINCIPALS VALUES ('r', 'bob');"
					+ "INSERT INTO ROLE_PERMISSIONS VALUES ('r', 'report#view', NULL), ('r', 'read', 'Environments/dev'), ('r', 'read', 'Infrastructure/d'), ('r', 'repo#edit', 'Environments/dev');"
					+ "INSERT INTO ARCHIVED_TASKS (task_id, task_type, status, owner, start_date, worker_name, application, application_internal_id, environment, environment_internal_id, task_details) VALUES "
					+ "('d1', 'INITIAL', 'SUCCESS', 'admin', '2025-01-02', 'w1', 'Applications/a', 1, 'Environments/dev', 2, '{\"block\": {\"steps\": [], \"blocks\": [{\"steps\": []}]}}'),"
					+ "('d2', 'ROLLBACK', 'SUCCESS', 'bob', '2025-01-03', 'w2', 'Applications/a', 1, 'Environments/prod', 3, NULL),"
					+ "('d3', 'UPGRADE', 'FAILED', 'admin', '2025-02-03', 'w1', 'Applications/a', 1, 'Environments/prod', 3, NULL),"
					+ "('i1', 'INSPECTION', 'SUCCESS', 'admin', '2025-01-04', 'w1', NULL, NULL, NULL, NULL, NULL), ('c1', 'CONTROL', 'FAILED', 'admin', '2025-03-01', NULL, NULL, NULL, NULL, NULL, NULL)");
		}
		call("admin", "POST", "/repository/cis", "[{'id':'Infrastructure/d','type':'core.Directory'},{'id':'Infrastructure/d/local','type':'overthere.LocalHost'},"
				+ "{'id':'Infrastructure/d/ssh','type':'overthere.SshHost','os':'WINDOWS','address':'a'},{'id':'Infrastructure/hidden','type':'overthere.LocalHost'},"
				+ "{'id':'Environments/dev','type':'udm.Environment','members':['Infrastructure/d/local']},{'id':'Applications/a','type':'udm.Application'}]", 200);
	}

	/**
	 * Calls as the user, whose password is its name; checks the status and that the body holds each
	 * part.
	 */
	private static HttpResponse<String> send(String user, String method, String path, String type, String body, int status, String... parts) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1))
				.header("Content-Type", type).header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(status, response.statusCode(), response.body());
		Arrays.stream(parts).forEach(part -> assertTrue(response.body().contains(part.replace('\'', '"')), response.body()));
		return response;
	}

	private static String call(String user, String method, String path, String json, int status, String... parts) throws Exception {
		return send(user, method, path, "application/json", json.replace('\'', '"'), status, parts).body();
	}

	private static String get(String path, String... parts) throws Exception {
		return call("admin", "GET", path, "", 200, parts);
	}

	private static void upload(String method, String id, String type, String data, int status, String part) throws Exception {
		send("admin", method, "/repository/ci/" + id, "multipart/form-data; boundary=b", "--b\r\nContent-Disposition: form-data; name=configurationItem\r\nContent-Type: application/json\r\n\r\n{\"id\":\"" + id
				+ "\",\"type\":\"" + type + "\",\"targetPath\":\"/t\"}\r\n--b\r\nContent-Disposition: form-data; name=fileData; filename=f\r\n\r\n" + data + "\r\n--b--\r\n", status, part);
	}

	/**
	 * The CI or task ids in a body, in order.
	 */
	private static String ids(String body) {
		return Pattern.compile("\"(id|taskId)\":\"([^\"]+)").matcher(body).results().map(id -> id.group(2)).reduce((first, next) -> first + "," + next).orElse("");
	}

	@Test
	void constructCreateAndUpload() throws Exception {
		get("/repository/construct/overthere.LocalHost", "'os':'UNIX'");
		call("admin", "POST", "/repository/ci/Applications/a/1", "{'id':'Applications/a/1','type':'udm.DeploymentPackage','deployables':[{'id':'Applications/a/1/f','type':'file.File','targetPath':'/t'}]}", 200);
		get("/repository/ci/Applications/a/1/f", "'targetPath':'/t'");
		upload("POST", "Applications/a/f", "file.File", "{{A}}", 200, "'checksum':'c6ecbdbd046006434a38603f9c919f8bdf09403877c1af29d46d8434945def27','placeholders':['A']");
		upload("PUT", "Applications/a/f", "file.File", "{{B}}", 200, "'placeholders':['B']");
		upload("POST", "Applications/a/z", "file.Archive", "text", 400, "not a ZIP archive");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream entries = new ZipOutputStream(zip)) {
			entries.putNextEntry(new ZipEntry("a"));
			entries.write("{{C}}".getBytes());
		}
		upload("POST", "Applications/a/d", "file.Folder", zip.toString(StandardCharsets.ISO_8859_1), 200, "'placeholders':['C']");
	}

	@Test
	void readAndQuery() throws Exception {
		assertEquals("Environments/dev", ids(call("bob", "POST", "/repository/cis/read", "['Environments/dev','Applications/a']", 200)));
		assertEquals("truefalsetruefalse", get("/repository/exists/Environments/dev") + get("/repository/exists/Environments/x")
				+ get("/repository/is-secured/Infrastructure/d") + get("/repository/is-secured/Infrastructure/d/ssh"));
		assertEquals("Infrastructure/d/ssh", ids(get("/repository/query?type=udm.Container&parent=Infrastructure/d&page=2&resultsPerPage=1")));
		assertEquals("Infrastructure/d/local", ids(get("/repository/v2/query?ancestor=Infrastructure&namePattern=l%25&idPattern=%25/d/%25&lastModifiedAfter=2025-01-01")));
		assertEquals("Infrastructure/d/ssh", ids(get("/repository/v3/query?parent=Infrastructure/d&properties=os=WINDOWS")));
		assertEquals("Infrastructure/d/ssh", ids(call("admin", "POST", "/repository/candidate-values?propertyName=members&namePattern=s%25", "{'id':'Environments/x','type':'udm.Environment'}", 200)));
	}

	@Test
	void update() throws Exception {
		call("admin", "POST", "/repository/cis", "[{'id':'Infrastructure/u','type':'overthere.LocalHost'},{'id':'Applications/a/g','type':'file.File','targetPath':'/t','fileUri':'a'}]", 200);
		call("admin", "PUT", "/repository/ci/Infrastructure/u", "{'id':'Infrastructure/u','type':'overthere.SshHost','address':'a'}", 200, "overthere.SshHost");
		call("admin", "PUT", "/repository/ci/Infrastructure/u", "{'id':'Infrastructure/u','type':'udm.Environment'}", 400);
		String file = "{'id':'Applications/a/g','type':'file.File','targetPath':'/t','fileUri':";
		call("admin", "PUT", "/repository/ci/Applications/a/g", file + "'b'}", 400, "File URIs");
		call("admin", "PUT", "/repository/ci/Applications/a/g", file + "'a','checksum':'c'}", 400, "read-only");
		assertEquals("Environments/dev/e", ids(call("bob", "PUT", "/repository/cis", "[" + file + "'a'},{'id':'Environments/dev/e','type':'udm.Environment'}]", 200)));
	}

	@Test
	void moveCopyRenameAndDelete() throws Exception {
		call("admin", "POST", "/repository/cis", "[{'id':'Infrastructure/m','type':'core.Directory'},{'id':'Infrastructure/m/h','type':'overthere.LocalHost'},"
				+ "{'id':'Environments/m','type':'udm.Environment','members':['Infrastructure/m/h']}]", 200);
		call("admin", "POST", "/repository/move/Infrastructure/m?to=Infrastructure/n", "", 200);
		get("/repository/ci/Environments/m", "'members':['Infrastructure/n/h']");
		call("admin", "POST", "/repository/copy/Infrastructure/n?to=Infrastructure/c", "", 200);
		call("admin", "POST", "/repository/rename/Infrastructure/c?newName=r", "", 200);
		get("/repository/ci/Infrastructure/r/h");
		call("admin", "POST", "/repository/move/Infrastructure/r?to=Environments/r", "", 400, "outside of the root");
		call("admin", "DELETE", "/repository/ci/Infrastructure/r", "", 204);
		call("admin", "POST", "/repository/delete", "['Environments/m']", 204);
		assertEquals("falsefalse", get("/repository/exists/Infrastructure/r/h") + get("/repository/exists/Environments/m"));
	}

	@Test
	void validateAndPermissions() throws Exception {
		call("admin", "POST", "/repository/validate", "[{'id':'Applications/v','type':'file.File'}]", 400, "targetPath");
		call("admin", "POST", "/repository/validate", "[{'id':'Infrastructure/v','type':'overthere.LocalHost','os':'MAC'}]", 200, "WARNING");
		call("admin", "POST", "/repository/ci/Infrastructure/x", "{'id':'Infrastructure/x','type':'overthere.LocalHost','$externalProperties':{'no':'k'}}", 200, "'propertyName':'no'");
		call("bob", "POST", "/repository/ci/Applications/b", "{'id':'Applications/b','type':'udm.Application'}", 403);
		call("bob", "PUT", "/repository/ci/Environments/dev", "{'id':'Environments/dev','type':'udm.Environment','members':['Infrastructure/hidden']}", 403, "Infrastructure/hidden");
	}

	@Test
	void taskReports() throws Exception {
		String report = "/report/tasks" + YEAR;
		assertEquals("d3,d2,d1", ids(get(report)));
		assertEquals("d2d2", ids(get(report + "&order=startDate:asc&page=2&resultsPerPage=1")) + ids(get(report + "&user=bob&worker=w2")));
		assertEquals("d3", ids(get(report + "&taskState=FAILED&filterType=environment&ciId=Environments/prod")));
		call("bob", "GET", report + "&taskId=d1&fetchMode=FULL", "", 200, "'block':{'blocks':[{}]}");
		assertEquals("d1", ids(call("bob", "GET", report, "", 200)));
		get(report + "&taskType=INSPECTION", "'taskType':'Unknown','user':'admin','environment':null");
		call("admin", "GET", report + "&order=description:asc", "", 400);
		assertEquals("attachment; filename=tasks-20250101-20251231.csv", send("admin", "GET", "/report/controltasks" + YEAR, "text/plain", "", 200, "'taskId':'c1'").headers().firstValue("Content-Disposition").get());
		assertEquals("{'2':['Environments/dev'],'3':['Environments/prod']}{'1':['Applications/a']}".replace('\'', '"'), get("/report/environments") + get("/report/applications"));
	}

	@Test
	void auditAndStatusReports() throws Exception {
		get("/download/" + get("/report/audit?folder=Environments/dev"), "admin,admin,admin", "Environments/dev,read,r");
		get("/report/audit/preview?folder=Environments/dev&order=permission:asc&resultsPerPage=1", "{'rows':[{'folder':'Environments/dev','permission':'read','role':'r'}],'total':2}");
		get("/report/status" + YEAR, "{'success':1,'failed':1,'aborted':0,'rollback':1,'total':3}");
		get("/report/appenv" + YEAR, "'environment':'Environments/prod','overview':{'success':0,'failed':1,'aborted':0,'rollback':1,'total':2}");
		call("admin", "GET", "/report/status?begin=2025-12-31&end=2025-01-01", "", 400);
		for (String report : List.of("tasks" + YEAR, "controltasks" + YEAR, "environments", "applications", "audit", "audit/preview", "status" + YEAR, "appenv" + YEAR)) {
			call("eve", "GET", "/report/" + report, "", 403);
		}
	}
}
