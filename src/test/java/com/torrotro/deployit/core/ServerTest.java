/*
 * End-to-end tests that start the server on a free port with an in-memory H2 database and drive
 * its REST API over HTTP. A single setup seeds roles, permissions, archived tasks and a tree of
 * repository items. Every request goes through call, which sends it, checks the status code and
 * checks that each expected fragment appears in the headers or the body. All tests share one
 * server and one database, so changes made by one test remain visible to the others.
 */
package com.torrotro.deployit.core;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.*;
import java.sql.*;
import java.util.*;
import java.util.zip.*;

import org.junit.jupiter.api.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The REST calls over HTTP, as users whose password is their name. In JSON, ' stands for "; --b starts multipart.
 */
class ServerTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the server and
	 * the test's own JDBC connections see the same data.
	 */
	private static final String DATABASE = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
	/**
	 * Query suffix covering all of 2025, in which every seeded task starts.
	 */
	private static final String YEAR = "?begin=2025-01-01&end=2025-12-31";
	private static String base;

	@BeforeAll
	static void start() throws Exception {
		// Opening port 0 picks a free port. The socket is closed before the server starts, which
		// leaves the port free to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			base = "http://localhost:" + socket.getLocalPort();
			System.setProperty("server.port", "" + socket.getLocalPort());
		}
		System.setProperty("database.url", DATABASE);
		System.setProperty("user.bob", "bob");
		Server.main(new String[0]);
		// Runs after Server.main into tables that must exist by then. bob gets role r with read on
		// Environments/dev and Infrastructure/d and repo#edit on Environments/dev. d1 is a
		// successful deploy to dev with details JSON, d2 a failed rollback to prod, i1 an
		// inspection and c1 a control task.
		DriverManager.getConnection(DATABASE).createStatement().execute("INSERT INTO ROLE_PRINCIPALS VALUES ('r', 'bob');"
				+ "INSERT INTO ROLE_PERMISSIONS VALUES ('r', 'read', 'Environments/dev'), ('r', 'read', 'Infrastructure/d'), ('r', 'repo#edit', 'Environments/dev');"
				+ "INSERT INTO ARCHIVED_TASKS (task_id, task_type, status, start_date, application, application_internal_id, environment, environment_internal_id, task_details) VALUES "
				+ "('d1', 'INITIAL', 'SUCCESS', '2025-01-02', 'Applications/a', 1, 'Environments/dev', 2, '{\"block\": {\"steps\": [], \"blocks\": [{\"steps\": []}]}}'),"
				+ "('d2', 'ROLLBACK', 'FAILED', '2025-01-03', 'Applications/a', 1, 'Environments/prod', 3, NULL), ('i1', 'INSPECTION', 'SUCCESS', '2025-01-04', NULL, NULL, NULL, NULL, NULL),"
				+ "('c1', 'CONTROL', 'FAILED', '2025-03-01', NULL, NULL, NULL, NULL, NULL)");
		// admin creates directory d with a local and an SSH host, environment dev holding the
		// local host, and application a with package 1 holding file f. It also creates directory m
		// with host h inside environment m, which the move steps use.
		call("admin", "POST", "/repository/cis", "[{'id':'Infrastructure/d','type':'core.Directory'},{'id':'Infrastructure/d/local','type':'overthere.LocalHost'},{'id':'Infrastructure/d/ssh','type':'overthere.SshHost','address':'a'},"
				+ "{'id':'Environments/dev','type':'udm.Environment','members':['Infrastructure/d/local']},{'id':'Applications/a','type':'udm.Application'},"
				+ "{'id':'Applications/a/1','type':'udm.DeploymentPackage','deployables':[{'id':'Applications/a/1/f','type':'file.File','targetPath':'/t'}]},"
				+ "{'id':'Infrastructure/m','type':'core.Directory'},{'id':'Infrastructure/m/h','type':'overthere.LocalHost'},{'id':'Environments/m','type':'udm.Environment','members':['Infrastructure/m/h']}]", 200);
	}

	/**
	 * Sends a request as user with Basic credentials user:user and asserts the expected status,
	 * using the body as the failure message. It then checks each part, after turning ' into ",
	 * against the text of the header map plus the body.
	 */
	private static String call(String user, String method, String path, String body, int status, String... parts) throws Exception {
		boolean multipart = body.startsWith("--b");
		// Multipart bodies are sent unchanged; ISO-8859-1 maps each char to one byte, so binary
		// ZIP data passes through intact.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
				.method(method, HttpRequest.BodyPublishers.ofString(multipart ? body : body.replace('\'', '"'), StandardCharsets.ISO_8859_1))
				.header("Content-Type", multipart ? "multipart/form-data; boundary=b" : "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(status, response.statusCode(), response.body());
		// Headers are matched through the map's string form, so a part can check a value such as a
		// download filename.
		Arrays.stream(parts).forEach(part -> assertTrue((response.headers().map() + response.body()).contains(part.replace('\'', '"')), response.body()));
		return response.body();
	}

	private static String get(String path, String... parts) throws Exception {
		return call("admin", "GET", path, "", 200, parts);
	}

	/**
	 * Sends a multipart request with a configurationItem JSON part, holding the given id, type and
	 * targetPath /t, and a fileData part holding data.
	 */
	private static void upload(String method, String id, String type, String data, int status, String... parts) throws Exception {
		call("admin", method, "/repository/ci/" + id, "--b\r\nContent-Disposition: form-data; name=configurationItem\r\nContent-Type: application/json\r\n\r\n{\"id\":\"" + id
				+ "\",\"type\":\"" + type + "\",\"targetPath\":\"/t\"}\r\n--b\r\nContent-Disposition: form-data; name=fileData; filename=f\r\n\r\n" + data + "\r\n--b--\r\n", status, parts);
	}

	@Test
	void constructCreateAndUpload() throws Exception {
		get("/repository/construct/overthere.LocalHost", "'os':'UNIX'");
		// Uploading "{{A}}" reports the placeholder A.
		upload("POST", "Applications/a/f", "file.File", "{{A}}", 200, "'placeholders':['A']", "'checksum':'c6ecbdbd046006434a38603f9c919f8b");
		// PUT replaces the content, so the placeholders are now only B.
		upload("PUT", "Applications/a/f", "file.File", "{{B}}", 200, "'placeholders':['B']");
		// Data that is not a ZIP is refused for an archive type.
		upload("POST", "Applications/a/z", "file.Archive", "text", 400, "not a ZIP archive");
		// A one-entry ZIP is built in memory, and its entry content yields placeholder C on
		// upload.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream entries = new ZipOutputStream(zip)) {
			entries.putNextEntry(new ZipEntry("a"));
			entries.write("{{C}}".getBytes());
		}
		upload("POST", "Applications/a/d", "file.Folder", zip.toString(StandardCharsets.ISO_8859_1), 200, "'placeholders':['C']");
		// exists is true for the seeded file, and is-secured is true for Infrastructure/d, which
		// has permission rows, but false for its SSH child.
		assertEquals("truetruefalse", get("/repository/exists/Applications/a/1/f") + get("/repository/is-secured/Infrastructure/d") + get("/repository/is-secured/Infrastructure/d/ssh"));
	}

	@Test
	void readAndQuery() throws Exception {
		// bob reads two CIs, and the result starts with Environments/dev, which his read
		// permission covers.
		call("bob", "POST", "/repository/cis/read", "['Applications/a','Environments/dev']", 200, "[{'id':'Environments/dev'");
		get("/repository/v3/query?type=udm.Environment&namePattern=d%25&properties=members=Infrastructure/d/local", "[{'id':'Environments/dev','type':'udm.Environment'}]");
		get("/repository/query?type=udm.Container&parent=Infrastructure/d&page=2&resultsPerPage=1", "[{'id':'Infrastructure/d/ssh'");
		get("/repository/v2/query?ancestor=Infrastructure&idPattern=%25/d/s%25&lastModifiedAfter=2025-01-01", "[{'id':'Infrastructure/d/ssh'");
		// %25 decodes to %, which these name and id patterns use as a wildcard; here it matches
		// members starting with s for an unsaved environment.
		call("admin", "POST", "/repository/candidate-values?propertyName=members&namePattern=s%25", "{'id':'Environments/x','type':'udm.Environment'}", 200, "[{'id':'Infrastructure/d/ssh'");
	}

	@Test
	void updateMoveAndDelete() throws Exception {
		// A host can change from local to SSH at the same id.
		call("admin", "PUT", "/repository/ci/Infrastructure/m/h", "{'id':'Infrastructure/m/h','type':'overthere.SshHost','address':'a'}", 200);
		// Changing a host into an environment type is refused.
		call("admin", "PUT", "/repository/ci/Infrastructure/m/h", "{'id':'Infrastructure/m/h','type':'udm.Environment'}", 400);
		// Setting the checksum of a file is refused as read-only.
		call("admin", "PUT", "/repository/ci/Applications/a/1/f", "{'id':'Applications/a/1/f','type':'file.File','targetPath':'/t','checksum':'c'}", 400, "read-only");
		// bob's batch update with Applications/a and new environment Environments/dev/e succeeds
		// and lists the new environment.
		call("bob", "PUT", "/repository/cis", "[{'id':'Applications/a','type':'udm.Application'},{'id':'Environments/dev/e','type':'udm.Environment'}]", 200, "[{'id':'Environments/dev/e'");
		// Moving m to n rewrites references, so environment m then lists Infrastructure/n/h as its
		// member.
		call("admin", "POST", "/repository/move/Infrastructure/m?to=Infrastructure/n", "", 200);
		get("/repository/ci/Environments/m", "'members':['Infrastructure/n/h']");
		// The rename gives n the name o, the copy gives a second tree c, and moving c outside the
		// Infrastructure root fails.
		call("admin", "POST", "/repository/rename/Infrastructure/n?newName=o", "", 200);
		call("admin", "POST", "/repository/copy/Infrastructure/o?to=Infrastructure/c", "", 200);
		call("admin", "POST", "/repository/move/Infrastructure/c?to=Environments/c", "", 400, "outside of the root");
		get("/repository/ci/Infrastructure/c/h");
		// Single and batch deletes both return 204, and afterwards neither subtree's child exists.
		call("admin", "DELETE", "/repository/ci/Infrastructure/c", "", 204);
		call("admin", "POST", "/repository/delete", "['Infrastructure/o']", 204);
		assertEquals("falsefalse", get("/repository/exists/Infrastructure/o/h") + get("/repository/exists/Infrastructure/c/h"));
	}

	@Test
	void validateAndPermissions() throws Exception {
		// Validating a file without targetPath fails and names the property.
		call("admin", "POST", "/repository/validate", "[{'id':'Applications/v','type':'file.File'}]", 400, "targetPath");
		// os MAC gives a WARNING while the status stays 200.
		call("admin", "POST", "/repository/validate", "[{'id':'Infrastructure/v','type':'overthere.LocalHost','os':'MAC'}]", 200, "WARNING");
		// An external property entry is reported back by its propertyName.
		call("admin", "POST", "/repository/ci/Infrastructure/x", "{'id':'Infrastructure/x','type':'overthere.LocalHost','$externalProperties':{'no':'k'}}", 200, "'propertyName':'no'");
		// bob may not delete Applications/a, nor add it as a member of dev; the refusal names it.
		call("bob", "DELETE", "/repository/ci/Applications/a", "", 403);
		call("bob", "PUT", "/repository/ci/Environments/dev", "{'id':'Environments/dev','type':'udm.Environment','members':['Applications/a']}", 403, "Applications/a");
	}

	/**
	 * The dev task search with FULL fetch returns d1 with all steps stripped from its block, the
	 * INSPECTION search reports i1's type as Unknown, and control tasks come as a CSV named for
	 * the range. Status counts d1 as success and d2 as rollback, giving total 2, and leaves out
	 * the inspection and control tasks.
	 */
	@Test
	void reports() throws Exception {
		get("/report/tasks" + YEAR + "&order=startDate:asc&filterType=environment&ciId=Environments/dev&fetchMode=FULL", "[{'taskId':'d1'", "'block':{'blocks':[{}]}");
		get("/report/tasks" + YEAR + "&taskType=INSPECTION", "'taskType':'Unknown'");
		get("/report/controltasks" + YEAR, "'taskId':'c1'", "filename=tasks-20250101-20251231.csv");
		// Archived environments and applications grouped by their seeded internal ids.
		assertEquals("{'2':['Environments/dev'],'3':['Environments/prod']}{'1':['Applications/a']}".replace('\'', '"'), get("/report/environments") + get("/report/applications"));
		get("/download/" + get("/report/audit"), "admin,admin,admin", "Environments/dev,read,r");
		get("/report/audit/preview?order=permission:asc", "'total':3");
		get("/report/status" + YEAR, "{'success':1,'failed':0,'aborted':0,'rollback':1,'total':2}");
		get("/report/appenv" + YEAR, "'overview':{'success':0,'failed':0,'aborted':0,'rollback':1,'total':1}");
		// A begin date after the end date is refused.
		call("admin", "GET", "/report/status?begin=2025-12-31&end=2025-01-01", "", 400);
		// Without report rights, bob is refused both reports.
		call("bob", "GET", "/report/appenv" + YEAR, "", 403);
		call("bob", "GET", "/report/status" + YEAR, "", 403);
		// Once report#view is granted, with a NULL CI, bob's task search returns d1.
		DriverManager.getConnection(DATABASE).createStatement().execute("INSERT INTO ROLE_PERMISSIONS VALUES ('r', 'report#view', NULL)");
		call("bob", "GET", "/report/tasks" + YEAR, "", 200, "[{'taskId':'d1'");
	}
}
