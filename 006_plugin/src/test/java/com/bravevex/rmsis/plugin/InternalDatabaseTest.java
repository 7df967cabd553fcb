/*
 * Runs the whole Jira-to-RMsis path in one test with the internal database. It starts Jira, walks
 * the wizard with database-choice=internal, deploys, waits for RMsis, updates the database, signs
 * in, creates and reads a requirement, then takes an upgrade backup. The finally block stops RMsis
 * through rmsis.jspa, resets the plugin configuration and stops Jira whether or not a step failed.
 */
package com.bravevex.rmsis.plugin;

import static org.junit.Assert.assertTrue;

import com.bravevex.rmsis.jirahost.JiraServer;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.installation.RMsisHome;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** The wizard's default database, Internal (H2): installed, deployed and used from Jira with no database fields. */
public class InternalDatabaseTest {
	/**
	 * Per instance, unlike EmbeddedRMsisTest: it is replaced on every loginBravevex request and
	 * sent to any URL containing /rm/.
	 */
	private String cookie;

	@Test
	public void internalDatabaseRunsRMsis() throws Exception {
		JiraServer jira = new JiraServer(SetupWizardTest.freePort(), Files.createTempDirectory("jira-home").toFile());
		jira.host.addProject("DEMO", "Demo", jira.host.addUser("admin", "admin@example.com", "Administrator", "secret", "jira-administrators"));
		jira.start();
		String jiraURL = jira.host.applicationProperties.getString("jira.baseurl") + "/";
		int port = SetupWizardTest.freePort();
		String rmsis = "http://127.0.0.1:" + port + "/rm/";
		try {
			http(jiraURL + "secure/configureRMsisHome.jspa", null);
			http(jiraURL + "secure/configureRMsisDatabase.jspa", "database-choice=internal&next-step=1");
			http(jiraURL + "secure/configureRMsisMail.jspa", "email-status=disable&next-step=1");
			http(jiraURL + "secure/configureRMsisServer.jspa", "rmsis-scheme=http&rmsis-hostname=127.0.0.1&jvm-min-memory=256&jvm-max-memory=1024"
					+ "&next-step=1&rmsis-port=" + port + "&jira-internal-url=" + jiraURL);
			assertTrue(http(jiraURL + "secure/deployRMsis.jspa", null).contains("RMsis is starting on port " + port));
			// Polls up to 120 times at 2 s, about four minutes, until RMsis reports itself
			// installed.
			for (int i = 0; !answers(rmsis + "jira/getRMsisConfiguration.json"); i++) {
				assertTrue("RMsis did not start", i < 120);
				Thread.sleep(2000);
			}
			assertTrue(http(rmsis + "database.html", null).contains("Database successfully updated."));
			// Opening the sign-in link found on rmsis.jspa stores the session cookie that the
			// calls after it carry.
			http(find("<a href=\"(http[^\"]*loginBravevex[^\"]*)\"", http(jiraURL + "secure/rmsis.jspa", null)), null);
			// Captures the digits after "id": of the object that has key DEMO, with no braces
			// between the two, so the id of another project is not picked.
			String projectId = find("\"id\":(\\d+),[^{}]*\"key\":\"DEMO\"", http(rmsis + "apis/getProjects.json", null));
			http(rmsis + "apis/createRequirement.json", "isPlanned=true&level=0&text=Internal+requirement&projectId=" + projectId);
			// Reads the planned requirements back to see that the internal database kept the new
			// one.
			assertTrue(http(rmsis + "apis/getPlannedRequirementListByProjectId.json?offset=1&rowPerPage=50&projectId=" + projectId, null)
					.contains("\"text\":\"Internal requirement\""));
			// H2 writes its trace file only on errors: the database alone is backed up
			new File(((RMsisHome) jira.host.resolve(RMsisHome.class)).h2dbDirPath, "rmsis.trace.db").delete();
			// The upgrade page takes a backup of the database before reporting it.
			assertTrue(http(jiraURL + "secure/upgradeRMsis.jspa", null).contains("A backup of the database has been taken."));
		} finally {
			http(jiraURL + "secure/rmsis.jspa?isEmbedded=false", null);
			((RMsisConfiguration) jira.host.resolve(RMsisConfiguration.class)).reset();
			jira.stop();
		}
	}

	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	/** The page or JSON of a GET, or of a POST of the form: to Jira as its administrator, to RMsis in the session of the sign-in */
	private String http(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		if (cookie != null && url.contains("/rm/")) {
			connection.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// The sign-in response is the one whose Set-Cookie is kept; reading the header also sends
		// the request.
		if (url.contains("/rm/loginBravevex")) {
			cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
		}
		// Codes of 400 and above are read from the error stream, which may be null and then gives
		// an empty string.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private boolean answers(String url) {
		try {
			// A refused connection while RMsis is still starting counts as not answering.
			return http(url, null).contains("\"installed\":true");
		} catch (IOException e) {
			return false;
		}
	}
}
