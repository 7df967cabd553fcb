/*
 * Calls the plugin's REST sync resources over HTTP on a JiraServer started once for the class.
 * startJira adds an administrator, a developer and a project DEMO, led by the administrator, with
 * version 1.0. It then starts the server and stores a key made by Util.setContextKey from the
 * servlet context and the administrator's key. Each test sends that key in a form through call,
 * which requires status 200 and parses the JSON body into a Map; errors come back in that body as
 * hasErrors and error. The tests share the server and its data, so a test that adds a project
 * removes it again.
 */
package com.bravevex.rmsis.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.bravevex.rmsis.jirahost.JiraServer;
import com.bravevex.rmsis.plugin.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webwork.action.ServletActionContext;

/** The REST sync resources the RMsis server calls, served by the Jira stand-in. */
public class SyncResourcesTest {
	private static JiraServer server;
	private static String base;
	/**
	 * The value the resources check in the key form field; any other value, or none, is refused,
	 * as wrongKeyIsRefused shows.
	 */
	private static String key;

	@BeforeClass
	public static void startJira() throws Exception {
		int port;
		// Binding port 0 and closing the socket finds a free port for the server to take next.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File home = Files.createTempDirectory("jira-home").toFile();
		server = new JiraServer(port, home);
		ApplicationUser admin = server.host.addUser("admin", "admin@example.com", "Administrator", "secret", "jira-administrators");
		server.host.addUser("dev", "dev@example.com", "Developer", "secret");
		// The project tests expect DEMO to have id 10000: existingJiraProjectIds [10000,10099]
		// must leave no new project, and jiraProjectIds [10000] must put the plain issue in DEMO.
		Project demo = server.host.addProject("DEMO", "Demo", admin);
		demo.getVersions().add(new Version(10000L, "1.0", "First release", null, false, false));
		server.start();
		base = "http://127.0.0.1:" + port + "/rest/service/1.0/jira/";
		// Made after server.start, from the servlet context that ServletActionContext gives and
		// the administrator's key.
		key = Util.setContextKey(ServletActionContext.getServletContext(), admin.getKey());
	}

	@AfterClass
	public static void stopJira() throws Exception {
		server.stop();
	}

	@Test
	public void pluginConfigurationNamesPluginAndServer() throws Exception {
		Map conf = call("getRMsisPluginConfiguration.json", null);
		assertEquals(server.host.pluginAccessor.getPlugin(Util.PLUGIN_KEY).getPluginInformation().getVersion(), conf.get("rmsis-plugin-version"));
		assertEquals(server.host.applicationProperties.getText("jira.sid.key"), conf.get("server-id"));
		// The test expects the host to report Jira version 7.13.0.
		assertEquals("7.13.0", conf.get("jira-version"));
	}

	@Test
	public void usersComeFromJira() throws Exception {
		// fetchExisting=false with no known principals lists both users, admin and dev, as new.
		Map result = call("getJiraUsers.json", "key=" + key + "&fullResponse=true&fetchExisting=false&isFirstTime=false");
		assertEquals(false, result.get("hasErrors"));
		List<Map> users = (List<Map>) ((Map) result.get("response")).get("newUsers");
		assertEquals(2, users.size());
		for (Map user : users) {
			List groups = (List) user.get("groups");
			// Only the administrator is in jira-administrators, and each user has exactly one
			// project, DEMO, because the issue test removes OTHER again.
			assertEquals(user.get("principal").equals("admin"), groups.contains("jira-administrators"));
			assertEquals(1, ((List) user.get("projects")).size());
		}
		// With known principals admin and gone, admin comes back under existingUsers, dev (unknown
		// to the caller) under newUsers, and gone (which Jira lacks) under deletedUsers.
		Map known = (Map) call("getJiraUsers.json", "key=" + key + "&fullResponse=false&fetchExisting=true&isFirstTime=false"
				+ "&existingJiraUserPrincipals=" + URLEncoder.encode("[\"admin\",\"gone\"]", "UTF-8")).get("response");
		assertEquals("dev", ((Map) ((List) known.get("newUsers")).get(0)).get("principal"));
		assertEquals("admin", ((Map) ((List) known.get("existingUsers")).get(0)).get("principal"));
		assertEquals(Collections.singletonList("gone"), known.get("deletedUsers"));
	}

	@Test
	public void projectsComeFromJira() throws Exception {
		Map result = call("getJiraProjects.json", "key=" + key + "&fullResponse=true");
		Map project = (Map) ((List) ((Map) result.get("response")).get("newProjects")).get(0);
		assertEquals("DEMO", project.get("key"));
		assertEquals("admin", project.get("lead"));
		// Five issue types are expected for DEMO, with its one version, 1.0, listed first.
		assertEquals(5, ((List) project.get("issueTypes")).size());
		assertEquals("1.0", ((Map) ((List) project.get("versions")).get(0)).get("name"));
		// With DEMO's 10000 already known there is no new project, and 10099, unknown to Jira, is
		// reported deleted; Jackson reads that number as an Integer, so it equals 10099.
		Map known = (Map) call("getJiraProjects.json", "key=" + key + "&existingJiraProjectIds=" + URLEncoder.encode("[10000,10099]", "UTF-8")).get("response");
		assertTrue(((List) known.get("newProjects")).isEmpty());
		assertEquals(10099, ((List) known.get("deletedProjects")).get(0));
	}

	@Test
	public void issuesAreCreatedInTheRequestedProjects() throws Exception {
		Project other = server.host.addProject("OTHER", "Other", server.host.userManager.getUserByName("admin"));
		try {
			// Entity 1 names OTHER with issue type 3 as a projectId:typeId couple; entity 2 has
			// only issueTypeId 1 and must land in project 10000, DEMO. The response maps each
			// entity id as a string, here "2", to a list of created issue ids.
			Map created = (Map) call("createJiraIssuesByList.json", "key=" + key + "&jiraProjectIds=[10000]&issueList=" + URLEncoder.encode("[{\"entityId\":1,"
					+ "\"summary\":\"Coupled\",\"projectIssueTypeCouples\":[\"" + other.getId() + ":3\"]},{\"entityId\":2,\"summary\":\"Plain\",\"issueTypeId\":\"1\"}]", "UTF-8")).get("response");
			// Read as Number because Jackson gives Integer or Long depending on size.
			Long plain = ((Number) ((List) created.get("2")).get(0)).longValue();
			assertEquals("DEMO", server.host.issueManager.getIssueObject(plain).getProjectObject().getKey());
		} finally {
			// Removing OTHER in finally keeps the other tests' single-project counts true even
			// when this test fails.
			server.host.projectManager.getProjectObjects().remove(other);
		}
	}

	@Test
	public void wrongKeyIsRefused() throws Exception {
		// A wrong key and a form with no key at all must both fail with the same message and no
		// response field.
		for (String form : new String[] {"key=wrong", "fullResponse=true"}) {
			Map result = call("getJiraUsers.json", form);
			assertEquals(true, result.get("hasErrors"));
			assertEquals("Jira : Authentication Failed", result.get("error"));
			assertFalse(result.containsKey("response"));
		}
	}

	/** GET without a form, else POST it; the JSON answer. */
	private static Map call(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Refusals also come back with 200; the failure shows only in the JSON body.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies until read reports the end, which InputStream signals with -1 and never with
			// 0 for a non-empty buffer.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			// An untyped Map: JSON objects become Maps, arrays become Lists, and numbers become
			// Integer or Long.
			return new ObjectMapper().readValue(body.toString("UTF-8"), Map.class);
		}
	}
}
