/*
 * Starts a JiraServer with a fresh PostgreSQL database and a real RMsis process, then talks to
 * both over HTTP. The http helper sends Basic authentication as admin to every URL, and the RMsis
 * session cookie only to RMsis URLs. deploy walks the wizard pages in order, waits for RMsis to
 * answer and signs in. The tests drive Jira actions and read RMsis's tables directly through
 * query. stop expects the server to be gone after the stop request and always cleans up Jira and
 * the database.
 */
package com.bravevex.rmsis.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.bravevex.rmsis.jirahost.JiraServer;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The embedded RMsis server run as a Jira administrator runs it: the wizard on a fresh PostgreSQL database, the deploy that
 * starts rm.war through RMsisServer, RMsisCLI and the Launcher, the sign-in from rmsis.jspa, the sync of Jira's data, the
 * issue listener and the stop that ends the server.
 */
public class EmbeddedRMsisTest {
	/**
	 * The time suffix gives each run a database name of its own.
	 */
	private static final String DB = "rmsis_plugin_" + System.currentTimeMillis();
	private static JiraServer jira;
	private static ApplicationUser admin;
	private static String base;
	private static String rmsis;
	/**
	 * RMsis session cookie; signIn clears it and http captures the next one RMsis sets.
	 */
	private static String cookie;

	@BeforeClass
	public static void deploy() throws Exception {
		// Created through the postgres database, since a database cannot be created from inside
		// itself.
		sql("create database " + DB);
		jira = new JiraServer(SetupWizardTest.freePort(), Files.createTempDirectory("jira-home").toFile());
		admin = jira.host.addUser("admin", "admin@example.com", "Administrator", "secret", "jira-administrators");
		jira.host.addProject("DEMO", "Demo", admin);
		jira.start();
		base = jira.host.applicationProperties.getString("jira.baseurl");
		int port = SetupWizardTest.freePort();
		// The wizard pages are posted in order: home, database, mail, then server with the RMsis
		// port and Jira's internal URL; only then is deploy called.
		http(base + "/secure/configureRMsisHome.jspa", null);
		http(base + "/secure/configureRMsisDatabase.jspa", "database-choice=external&database-type=postgresql&hostname=127.0.0.1&port=5432"
				+ "&username=postgres&password=&next-step=1&database=" + DB);
		http(base + "/secure/configureRMsisMail.jspa", "email-status=disable&next-step=1");
		http(base + "/secure/configureRMsisServer.jspa", "rmsis-scheme=http&rmsis-hostname=127.0.0.1&jvm-min-memory=256&jvm-max-memory=1024"
				+ "&next-step=1&rmsis-port=" + port + "&jira-internal-url=" + base + "/");
		assertTrue(http(base + "/secure/deployRMsis.jspa", null).contains("RMsis is starting on port " + port));
		rmsis = "http://127.0.0.1:" + port + "/rm/";
		// Polls up to 120 times at 2 s, about four minutes, until RMsis reports itself installed.
		for (int i = 0; !answers(rmsis + "jira/getRMsisConfiguration.json"); i++) {
			assertTrue("RMsis did not start", i < 120);
			Thread.sleep(2000);
		}
		// Opens database.html, the page whose database update InternalDatabaseTest checks, before
		// the first sign-in.
		http(rmsis + "database.html", null);
		signIn();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			// Asks Jira to stop the embedded server; the next RMsis call must then fail with
			// ConnectException, and any answer fails the test.
			http(base + "/secure/rmsis.jspa?isEmbedded=false", null);
			http(rmsis + "jira/getRMsisConfiguration.json", null);
			fail("RMsis still answers");
		} catch (ConnectException e) {
			// the server process has ended
		} finally {
			((RMsisConfiguration) jira.host.resolve(RMsisConfiguration.class)).reset();
			jira.stop();
			// WITH (FORCE) lets PostgreSQL drop the database even while connections to it are
			// still open.
			sql("drop database " + DB + " with (force)");
		}
	}

	@Test
	public void signInTakesTheKeyTheJiraPluginGave() throws Exception {
		assertTrue(http(rmsis + "apis/getProjects.json", null).contains("\"key\":\"DEMO\""));
		// the Confluence macro's resource, forwarded with the pageIds RMsis reads
		assertTrue(http(base + "/rest/service/1.0/requirement/listByPageIds?pageIds=7", null).contains("requirementList"));
		// the GraphQL resource, forwarded to apis/graphql.json
		assertTrue(http(base + "/rest/service/1.0/rmsis/graphql?query=%7BgetProjects%7Bname%7D%7D", null).contains("{\"name\":\"Demo\"}"));
		// in a session of its own
		String wrong = IOUtils.toString(new URL(rmsis + "loginBravevex.html?key=wrong&JSONresponse=YES&jiu=" + base + "/"), StandardCharsets.UTF_8);
		assertTrue(wrong, wrong.contains("\"hasErrors\":true"));
	}

	@Test
	public void syncBringsJiraUsersProjectsVersionsAndIssues() throws Exception {
		jira.host.addUser("dev", "dev@example.com", "Developer", "secret");
		Project project = jira.host.addProject("SYNC", "Synced", admin);
		// 1893456000000 ms is 2030-01-01 00:00 UTC, the planned date checked on the synced release
		// below.
		Version version = new Version(10100L, "2.0", "", new Date(1893456000000L), false, false);
		project.getVersions().add(version);
		MutableIssue issue = new MutableIssue();
		issue.setProjectId(project.getId());
		issue.setIssueTypeId("1");
		issue.setSummary("Synced issue");
		issue.getFixVersions().add(version);
		jira.host.issueManager.createIssue(admin, issue);

		// Signs in again, taking a fresh session before the calls that read the newly added user,
		// project and issue.
		signIn();
		assertTrue(http(rmsis + "apis/getUserList.json?reload=true", null).contains("\"username\":\"dev\""));
		String projectId = query("select id from project where project_key='SYNC'");
		http(rmsis + "apis/syncArtifacts.json?projectId=" + projectId, null);
		// Polls up to 30 times at 1 s until the issue's artifact appears with key SYNC-1.
		for (int i = 0; !"SYNC-1".equals(query("select artifact_key from artifact where external_id='" + issue.getId() + "'")); i++) {
			assertTrue("The issue did not arrive", i < 30);
			Thread.sleep(1000);
		}
		assertTrue(query("select planned_date from project_release where external_id='10100'").startsWith("2030-01-01"));

		// an issue gone from Jira without an event: a reset sync removes its artifact
		jira.host.issueManager.deleteIssueNoEvent(issue);
		http(rmsis + "apis/resetSync.json?projectId=" + projectId, null);
		http(rmsis + "apis/syncArtifacts.json?projectId=" + projectId, null);
		for (int i = 0; !"t".equals(query("select remove from artifact where external_id='" + issue.getId() + "'")); i++) {
			assertTrue("The artifact stayed", i < 30);
			Thread.sleep(1000);
		}
	}

	@Test
	public void listenerCreatesAndDeletesTheArtifactAndTheIssueShowsItsRequirements() throws Exception {
		// The created-issue response is split on spaces: the first token is the issue key and the
		// second its id.
		String[] issue = http(base + "/secure/CreateIssue.jspa?pid=10000&issuetype=1&summary=Created", null).split(" ");
		String issueId = issue[1];
		String artifactId = query("select id from artifact where remove=false and external_id='" + issueId + "'");
		String projectId = query("select id from project where project_key='DEMO'");
		http(rmsis + "apis/createRequirement.json", "isPlanned=true&level=0&text=Linked+requirement&projectId=" + projectId);
		String requirementId = query("select id from requirement where text='Linked requirement'");
		http(rmsis + "linkArtifactToRequirement.json", "projectId=" + projectId + "&artifactId=" + artifactId + "&requirementId=" + requirementId);
		assertTrue(http(base + "/secure/viewRequirements.jspa?id=" + issueId, null).contains("Linked requirement"));
		// the issue panel's REST resource, forwarded to jira/getLinkedEntitiesByIssueId
		assertTrue(http(base + "/rest/service/1.0/project/listByIssueId?issueId=" + issueId + "&issueKey=" + issue[0], null).contains("Linked requirement"));

		// The issue listener copies the edited summary into the artifact and marks it removed when
		// the issue is deleted.
		http(base + "/secure/EditIssue.jspa?id=" + issueId + "&summary=Edited", null);
		assertEquals("Edited", query("select summary from artifact where id=" + artifactId));
		http(base + "/secure/DeleteIssue.jspa?id=" + issueId, null);
		assertEquals("t", query("select remove from artifact where id=" + artifactId));
	}

	/** Opens RMsis as the browser does from rmsis.jspa: the sign-in URL of the page, whose session cookie later calls carry */
	private static void signIn() throws Exception {
		// Takes the sign-in link from rmsis.jspa; clearing the cookie first lets http store the
		// session cookie RMsis sets for that request.
		String url = find("<a href=\"(http[^\"]*loginBravevex[^\"]*)\"", http(base + "/secure/rmsis.jspa", null));
		cookie = null;
		http(url, null);
		assertTrue(cookie != null);
	}

	/**
	 * Returns the first capture group, failing with the whole text as message when nothing
	 * matches.
	 */
	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	/** The page or JSON of a GET, or of a POST of the form: to Jira as its administrator, to RMsis in the signed-in session */
	private static String http(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Set-Cookie header of the sign-in response itself is
		// read.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		if (cookie != null && url.startsWith(rmsis)) {
			connection.setRequestProperty("Cookie", cookie);
		}
		// Writing a body turns the request into a POST with the form as its content.
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading a header sends the request; the cookie is captured only when none is held and
		// the URL is RMsis's.
		if (cookie == null && rmsis != null && url.startsWith(rmsis) && connection.getHeaderField("Set-Cookie") != null) {
			cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
		}
		// Codes of 400 and above are read from the error stream, which may be null and then gives
		// an empty string.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private static boolean answers(String url) {
		try {
			// A refused connection while RMsis is still starting counts as not answering.
			return http(url, null).contains("\"installed\":true");
		} catch (IOException e) {
			return false;
		}
	}

	private static Connection connect(String db) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
	}

	private static void sql(String statement) throws Exception {
		try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
			s.executeUpdate(statement);
		}
	}

	/** The first column of the first row, or null */
	private static String query(String select) throws Exception {
		try (Connection c = connect(DB); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(select)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
