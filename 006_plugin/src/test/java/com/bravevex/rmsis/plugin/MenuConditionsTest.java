/*
 * Checks when Jira's top navigation shows the item keyed rm_jira_home and when the version
 * condition passes. setUp builds a JiraHost in a temporary home with an administrator and a plain
 * user. It also starts a local HTTP server that answers the user-status query the plugin sends
 * once RMsis is configured. Without configuration both users see the item and an anonymous user
 * does not. Once the home, the context path /rm and the server address are set, that server's
 * answer decides, and a stopped server hides the item. tearDown stops the server, resets the
 * configuration and destroys the host.
 */
package com.bravevex.rmsis.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.bravevex.rmsis.jirahost.JiraHost;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.installation.RMsisHome;
import com.bravevex.rmsis.plugin.installation.RMsisInstallation;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/** The RMsis item of Jira's top bar and its conditions. */
public class MenuConditionsTest {
	private JiraHost host;
	private ApplicationUser admin;
	private ApplicationUser dev;
	/**
	 * Bound to port 0 so the system picks a free port; the second test reads it back through
	 * getAddress to point the plugin here.
	 */
	private HttpServer rmsis;

	@Before
	public void setUp() throws Exception {
		host = new JiraHost(Files.createTempDirectory("jira-home").toFile(), "http://127.0.0.1:2990");
		admin = host.addUser("admin", "admin@example.com", "Administrator", "secret", "jira-administrators");
		dev = host.addUser("dev", "dev@example.com", "Developer", "secret");
		// RMsis answers which users it has as active
		rmsis = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rmsis.createContext("/rm/jira/isRMsisAccessibleToUser.json", exchange -> {
			// Any query containing userkey=admin is answered active and everything else inactive:
			// ?userkey=admin gives active, ?userkey=dev gives inactive.
			String status = exchange.getRequestURI().getQuery().contains("userkey=admin") ? "active" : "inactive";
			byte[] body = ("{\"result\":{\"userstatus\":\"" + status + "\"}}").getBytes(StandardCharsets.UTF_8);
			// The length sent is the byte count of the UTF-8 body, which is written right after.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		rmsis.start();
	}

	@After
	public void tearDown() {
		rmsis.stop(0);
		((RMsisConfiguration) host.resolve(RMsisConfiguration.class)).reset();
		host.destroy();
	}

	@Test
	public void menuShowsWhileRMsisIsNotConfigured() {
		assertEquals(Collections.singletonList("rm_jira_home"), keys(admin));
		assertEquals(Collections.singletonList("rm_jira_home"), keys(dev));
		// A null user means no one is logged in, and that gets no item even without configuration.
		assertTrue(keys(null).isEmpty());
	}

	@Test
	public void menuShowsToActiveRMsisUsersOnly() {
		((RMsisInstallation) host.resolve(RMsisInstallation.class)).setupRMsisHome(new HashMap<String, String>(), new ArrayList<String>());
		((RMsisConfiguration) host.resolve(RMsisConfiguration.class)).setRMsisContextPath("/rm");
		Properties server = new Properties();
		server.setProperty("internal.host", "127.0.0.1");
		// internal.host and internal.port aim the plugin's status query at the local server
		// started in setUp.
		server.setProperty("internal.port", String.valueOf(rmsis.getAddress().getPort()));
		((RMsisHome) host.resolve(RMsisHome.class)).setServerProperties(server);

		assertEquals(Collections.singletonList("rm_jira_home"), keys(admin));
		assertTrue(keys(dev).isEmpty());
		// With the server stopped the status query gets no answer, and the item is hidden even
		// from the administrator.
		rmsis.stop(0);
		assertTrue(keys(admin).isEmpty());
	}

	@Test
	public void menuNeedsJiraSixOrLater() {
		HashMap<String, Object> context = new HashMap<>();
		// With an empty context, 6.4.14 and 8.20.0 must display and 5.2.11 must not.
		assertTrue(new JiraVersionGreaterThanEqualToSixCondition(new BuildUtilsInfo("6.4.14", 64026)).shouldDisplay(context));
		assertTrue(new JiraVersionGreaterThanEqualToSixCondition(new BuildUtilsInfo("8.20.0", 820000)).shouldDisplay(context));
		assertFalse(new JiraVersionGreaterThanEqualToSixCondition(new BuildUtilsInfo("5.2.11", 849)).shouldDisplay(context));
	}

	private List<String> keys(ApplicationUser user) {
		List<String> keys = new ArrayList<>();
		// Collects the key attribute of each top-navigation web item the host gives this user, in
		// the order given, so tests compare against a one-element list or an empty one.
		for (Element item : host.webItems(JiraHost.TOP_NAVIGATION, user)) {
			keys.add(item.getAttribute("key"));
		}
		return keys;
	}
}
