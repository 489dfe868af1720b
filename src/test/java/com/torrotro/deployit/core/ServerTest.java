package com.torrotro.deployit.core;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.sql.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

import org.junit.jupiter.api.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs over HTTP, against the server started on a free port with an in-memory database. In the
 * JSON that the tests write and look for, ' stands for ".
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
		System.setProperty("user.carol", "carol");
		Server.main(new String[0]);
		sql("INSERT INTO ROLE_PRINCIPALS VALUES ('bobs', 'bob'), ('carols', 'carol');"
				+ "INSERT INTO ROLE_PERMISSIONS VALUES ('carols', 'report#view', NULL), ('carols', 'read', 'Environments/dev');"
				+ "INSERT INTO ARCHIVED_TASKS (task_id, task_type, status, owner, start_date, worker_name, application, application_internal_id, environment, environment_internal_id, task_details) VALUES "
				+ "('d1', 'INITIAL', 'SUCCESS', 'admin', '2025-01-02', 'w1', 'Applications/app', 1, 'Environments/dev', 2, '{\"block\": {\"id\": \"0\", \"steps\": [{}], \"blocks\": [{\"id\": \"1\", \"steps\": []}]}}'),"
				+ "('d2', 'ROLLBACK', 'SUCCESS', 'bob', '2025-01-03', 'w2', 'Applications/app', 1, 'Environments/prod', 3, NULL),"
				+ "('d3', 'UPGRADE', 'FAILED', 'admin', '2025-02-03', 'w1', 'Applications/app', 1, 'Environments/prod', 3, NULL),"
				+ "('i1', 'INSPECTION', 'SUCCESS', 'admin', '2025-01-04', 'w1', NULL, NULL, NULL, NULL, NULL);"
				+ "INSERT INTO ARCHIVED_TASKS (task_id, task_type, status, owner, start_date) VALUES ('c1', 'CONTROL', 'FAILED', 'admin', '2025-03-01')");
	}

	private static void sql(String statements) throws SQLException {
		try (Connection connection = DriverManager.getConnection(DATABASE)) {
			connection.createStatement().execute(statements);
		}
	}

	/**
	 * Calls as the user, whose password is its name, and checks the status.
	 */
	private static HttpResponse<String> send(String user, String method, String path, String contentType, byte[] body, int status) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.ofByteArray(body))
				.header("Content-Type", contentType).header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(status, response.statusCode(), response.body());
		return response;
	}

	private static String call(String user, String method, String path, String json, int status) throws Exception {
		return send(user, method, path, "application/json", json.replace('\'', '"').getBytes(), status).body();
	}

	private static String get(String path) throws Exception {
		return call("admin", "GET", path, "", 200);
	}

	private static String create(String id, String type, String properties) throws Exception {
		return call("admin", "POST", "/repository/ci/" + id, "{'id':'" + id + "','type':'" + type + "'" + properties + "}", 200);
	}

	private static String upload(String method, String id, String type, byte[] data, int status) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b\r\nContent-Disposition: form-data; name=\"configurationItem\"\r\nContent-Type: application/json\r\n\r\n{\"id\":\"" + id + "\",\"type\":\"" + type
				+ "\",\"targetPath\":\"/t\"}\r\n--b\r\nContent-Disposition: form-data; name=\"fileData\"; filename=\"data\"\r\n\r\n").getBytes());
		body.write(data);
		body.write("\r\n--b--\r\n".getBytes());
		return send("admin", method, "/repository/ci/" + id, "multipart/form-data; boundary=b", body.toByteArray(), status).body();
	}

	private static void has(String body, String... parts) {
		Arrays.stream(parts).forEach(part -> assertTrue(body.contains(part.replace('\'', '"')), body));
	}

	/**
	 * The CI or task ids in a body, in order.
	 */
	private static String ids(String body) {
		return Pattern.compile("\"(id|taskId)\":\"([^\"]+)\"").matcher(body).results().map(id -> id.group(2)).reduce((first, second) -> first + "," + second).orElse("");
	}

	@Test
	void constructAndCreate() throws Exception {
		has(get("/repository/construct/overthere.LocalHost"), "'os':'UNIX'");
		create("Applications/nest", "udm.Application", "");
		create("Applications/nest/1.0", "udm.DeploymentPackage", ",'deployables':[{'id':'Applications/nest/1.0/f','type':'file.File','targetPath':'/t'}]");
		has(get("/repository/ci/Applications/nest/1.0/f"), "'targetPath':'/t'");
	}

	@Test
	void uploadArtifactData() throws Exception {
		create("Applications/up", "udm.Application", "");
		has(upload("POST", "Applications/up/file", "file.File", "{{NAME}}".getBytes(), 200), "'checksum':'22724bed59e884b7caf0878b1964bd58d00ea546969ec7f9170006d501d45c32'", "'placeholders':['NAME']");
		has(upload("PUT", "Applications/up/file", "file.File", "{{OTHER}}".getBytes(), 200), "'placeholders':['OTHER']");
		has(upload("POST", "Applications/up/archive", "file.Archive", "text".getBytes(), 400), "not a ZIP archive");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream entries = new ZipOutputStream(zip)) {
			entries.putNextEntry(new ZipEntry("a"));
			entries.write("{{A}}".getBytes());
		}
		has(upload("POST", "Applications/up/folder", "file.Folder", zip.toByteArray(), 200), "'placeholders':['A']");
	}

	@Test
	void readExistsAndSecured() throws Exception {
		create("Environments/sec", "core.Directory", "");
		create("Environments/sec/dev", "udm.Environment", "");
		create("Environments/open", "udm.Environment", "");
		sql("INSERT INTO ROLE_PERMISSIONS VALUES ('bobs', 'read', 'Environments/sec')");
		assertEquals("Environments/sec/dev", ids(call("bob", "POST", "/repository/cis/read", "['Environments/sec/dev','Environments/open']", 200)));
		call("bob", "GET", "/repository/ci/Environments/open", "", 403);
		assertEquals("Environments/sec/dev", ids(get("/repository/ci/Environments/sec/dev")));
		assertEquals("truefalse", get("/repository/exists/Environments/open") + get("/repository/exists/Environments/none"));
		assertEquals("truefalse", get("/repository/is-secured/Environments/sec") + get("/repository/is-secured/Environments/sec/dev"));
	}

	@Test
	void query() throws Exception {
		create("Infrastructure/q", "core.Directory", "");
		create("Infrastructure/q/local", "overthere.LocalHost", ",'os':'UNIX'");
		create("Infrastructure/q/ssh", "overthere.SshHost", ",'os':'WINDOWS','address':'a'");
		String query = "/repository/query?type=udm.Container&parent=Infrastructure/q";
		assertEquals("Infrastructure/q/local,Infrastructure/q/ssh", ids(get(query)));
		assertEquals("Infrastructure/q/ssh", ids(get(query + "&page=2&resultsPerPage=1")));
		assertEquals("Infrastructure/q/local", ids(get(query + "&namePattern=l%25&lastModifiedAfter=2025-01-01")));
		assertEquals("", ids(get(query + "&lastModifiedBefore=2025-01-01")));
		assertEquals("Infrastructure/q/ssh", ids(get("/repository/v2/query?ancestor=Infrastructure&idPattern=%25q/s%25")));
		assertEquals("Infrastructure/q/ssh", ids(get("/repository/v3/query?parent=Infrastructure/q&properties=os=WINDOWS")));
		assertEquals("Infrastructure/q/ssh", ids(call("admin", "POST", "/repository/candidate-values?propertyName=members&idPattern=%25q/s%25", "{'id':'Environments/c','type':'udm.Environment'}", 200)));
	}

	@Test
	void update() throws Exception {
		create("Infrastructure/host", "overthere.LocalHost", "");
		has(call("admin", "PUT", "/repository/ci/Infrastructure/host", "{'id':'Infrastructure/host','type':'overthere.SshHost','address':'a'}", 200), "'type':'overthere.SshHost'");
		call("admin", "PUT", "/repository/ci/Infrastructure/host", "{'id':'Infrastructure/host','type':'udm.Environment'}", 400);
		create("Applications/edit", "udm.Application", "");
		call("admin", "POST", "/repository/cis", "[{'id':'Applications/edit/f','type':'file.File','targetPath':'/t','fileUri':'a'},{'id':'Applications/edit/g','type':'file.File','targetPath':'/t'}]", 200);
		has(call("admin", "PUT", "/repository/ci/Applications/edit/f", "{'id':'Applications/edit/f','type':'file.File','targetPath':'/t','fileUri':'b'}", 400), "File URIs");
		has(call("admin", "PUT", "/repository/ci/Applications/edit/f", "{'id':'Applications/edit/f','type':'file.File','targetPath':'/t','fileUri':'a','checksum':'c'}", 400), "read-only");
		sql("INSERT INTO ROLE_PERMISSIONS VALUES ('bobs', 'repo#edit', 'Applications/edit/g'), ('bobs', 'read', 'Applications/edit')");
		assertEquals("Applications/edit/g,Applications/edit/g/h", ids(call("bob", "PUT", "/repository/cis", "[{'id':'Applications/edit/f','type':'file.File','targetPath':'/n'},"
				+ "{'id':'Applications/edit/g','type':'file.File','targetPath':'/n'},{'id':'Applications/edit/g/h','type':'file.File','targetPath':'/n'}]", 200)));
	}

	@Test
	void moveCopyRename() throws Exception {
		create("Infrastructure/mv", "core.Directory", "");
		create("Infrastructure/mv/host", "overthere.LocalHost", "");
		create("Environments/mv", "udm.Environment", ",'members':['Infrastructure/mv/host']");
		call("admin", "POST", "/repository/move/Infrastructure/mv?to=Infrastructure/moved", "", 200);
		has(get("/repository/ci/Environments/mv"), "'members':['Infrastructure/moved/host']");
		call("admin", "POST", "/repository/copy/Infrastructure/moved?to=Infrastructure/copied", "", 200);
		call("admin", "POST", "/repository/rename/Infrastructure/copied?newName=renamed", "", 200);
		assertEquals("Infrastructure/renamed/host", ids(get("/repository/ci/Infrastructure/renamed/host")));
		has(call("admin", "POST", "/repository/move/Infrastructure/renamed?to=Environments/renamed", "", 400), "outside of the root");
	}

	@Test
	void validateAndDelete() throws Exception {
		has(call("admin", "POST", "/repository/validate", "[{'id':'Applications/v','type':'file.File'}]", 400), "targetPath");
		has(call("admin", "POST", "/repository/validate", "[{'id':'Infrastructure/v','type':'overthere.LocalHost','os':'MAC'}]", 200), "'level':'WARNING'");
		has(create("Infrastructure/ext", "overthere.LocalHost", ",'$externalProperties':{'none':'key'}"), "'propertyName':'none'");
		call("admin", "DELETE", "/repository/ci/Infrastructure/ext", "", 204);
		create("Applications/del", "udm.Application", "");
		call("admin", "POST", "/repository/delete", "['Applications/del']", 204);
		assertEquals("", ids(get("/repository/query?namePattern=%25ext") + get("/repository/query?namePattern=del")));
	}

	@Test
	void repositoryPermissions() throws Exception {
		call("bob", "POST", "/repository/ci/Applications/bob", "{'id':'Applications/bob','type':'udm.Application'}", 403);
		create("Infrastructure/hidden", "overthere.LocalHost", "");
		sql("INSERT INTO ROLE_PERMISSIONS VALUES ('bobs', 'repo#edit', 'Environments/bob')");
		has(call("bob", "POST", "/repository/ci/Environments/bob", "{'id':'Environments/bob','type':'udm.Environment','members':['Infrastructure/hidden']}", 403), "Infrastructure/hidden");
	}

	@Test
	void taskReports() throws Exception {
		String report = "/report/tasks" + YEAR;
		assertEquals("d3,d2,d1", ids(get(report)));
		assertEquals("d2", ids(get(report + "&order=startDate:asc&page=2&resultsPerPage=1")));
		assertEquals("d2", ids(get(report + "&user=bob")));
		assertEquals("d3", ids(get(report + "&taskState=FAILED&worker=w1")));
		assertEquals("d1", ids(get(report + "&filterType=environment&ciId=Environments/dev")));
		assertEquals("d1", ids(call("carol", "GET", report, "", 200)));
		has(get(report + "&taskType=INSPECTION"), "'taskType':'Unknown','user':'admin','environment':null");
		has(get(report + "&taskId=d1&fetchMode=FULL"), "'block':{'id':'0','blocks':[{'id':'1'}]}");
		call("admin", "GET", report + "&order=description:asc", "", 400);
		HttpResponse<String> control = send("admin", "GET", "/report/controltasks" + YEAR, "text/plain", new byte[0], 200);
		assertEquals("c1", ids(control.body()));
		assertEquals("attachment; filename=tasks-20250101-20251231.csv", control.headers().firstValue("Content-Disposition").orElseThrow());
		assertEquals("{'2':['Environments/dev'],'3':['Environments/prod']}{'1':['Applications/app']}".replace('\'', '"'), get("/report/environments") + get("/report/applications"));
	}

	@Test
	void auditReport() throws Exception {
		sql("INSERT INTO ROLE_PERMISSIONS VALUES ('auditors', 'repo#edit', 'Applications/audited'), ('auditors', 'read', 'Applications/audited')");
		has(get("/download/" + get("/report/audit?folder=Applications/audited")), "admin,admin,admin", "Applications/audited,read,auditors");
		call("admin", "GET", "/download/none", "", 404);
		has(get("/report/audit/preview?folder=Applications/audited&order=permission:asc&resultsPerPage=1"), "{'rows':[{'folder':'Applications/audited','permission':'read','role':'auditors'}],'total':2}");
	}

	@Test
	void statusReports() throws Exception {
		has(get("/report/status" + YEAR), "{'success':1,'failed':1,'aborted':0,'rollback':1,'total':3}");
		has(get("/report/appenv" + YEAR), "'environment':'Environments/prod','overview':{'success':0,'failed':1,'aborted':0,'rollback':1,'total':2}");
		call("admin", "GET", "/report/status?begin=2025-12-31&end=2025-01-01", "", 400);
		for (String report : List.of("tasks" + YEAR, "controltasks" + YEAR, "environments", "applications", "audit", "audit/preview", "status" + YEAR, "appenv" + YEAR)) {
			call("bob", "GET", "/report/" + report, "", 403);
		}
	}
}
