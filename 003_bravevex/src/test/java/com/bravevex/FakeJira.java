/*
 * Runs a loopback HTTP server on a free port that answers the plugin's REST calls and the
 * sub-project list call from public collections a test can change at any time. The plugin handler
 * decodes the form body, takes the endpoint name from the path and passes both to answer. answer
 * first maps the key parameter to a user through keys, then builds the response from users,
 * projects and issues. Successful answers are wrapped with serverId and hasErrors false.
 * createJiraIssuesByList appends to issues, so later getJiraIssues calls see those issues. The
 * constructor seeds one administrator and one project.
 */
package com.bravevex;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpServer;

/**
 * The Jira plugin's REST resources as the server calls them (rest/service/1.0/jira/*), answering from the
 * Jira data a test puts here: one organization, its users, projects, versions, issue types and issues.
 */
public class FakeJira {

	/**
	 * nanoTime makes each instance's id distinct; every successful answer carries it, so tests can
	 * compare it with what the server stored.
	 */
	public final String serverId = "JIRA-" + System.nanoTime();
	public final Map<String, Map<String, Object>> users = new HashMap<String, Map<String, Object>>();
	public final List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
	/** the plugin's sign-in keys: key → user key */
	public final Map<String, String> keys = new HashMap<String, String>();
	/** the sub-project add-on's lists (rest/subproject/1.0/cf/list/): project key → sub-project names */
	public final Map<String, List<String>> subProjects = new HashMap<String, List<String>>();
	private final ObjectMapper mapper = new ObjectMapper();
	private HttpServer server;

	public FakeJira() throws Exception {
		// The projects list is a fresh ArrayList because Arrays.asList is fixed-size and tests
		// append Jira project ids to it.
		Map<String, Object> admin = map("principal", "admin", "username", "admin", "name", "Jira Admin", "email", "admin@example.com",
				"groups", Arrays.asList("jira-users", "jira-administrators"), "projects", new ArrayList<String>(Arrays.asList("10000")));
		users.put("admin", admin);
		projects.add(map("id", "10000", "name", "Demo", "key", "DEMO", "lead", "admin", "description", "Demo project",
				"issueTypes", Arrays.asList(map("externalId", "1", "name", "Bug", "description", ""), map("externalId", "3", "name", "Task", "description", "")),
				"versions", Arrays.asList(map("externalId", "20000", "name", "1.0", "description", "", "releaseDate", null, "isReleased", false, "isArchived", false)),
				"users", Arrays.asList("admin")));
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rest/service/1.0/jira/", exchange -> {
			Map<String, String> params = new HashMap<String, String>();
			try (InputStream in = exchange.getRequestBody()) {
				// Splitting with limit 2 keeps '=' inside values, and pairs without '=' are
				// skipped; e.g. key=a%3Db&x gives key → a=b and drops x, while an empty body
				// yields no parameters.
				for (String pair : IOUtils.toString(in, "UTF-8").split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2) {
						params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
					}
				}
			}
			// The endpoint name may hold a slash, as in issueList/links.
			String name = exchange.getRequestURI().getPath().substring("/rest/service/1.0/jira/".length());
			byte[] body = mapper.writeValueAsBytes(answer(name, params));
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The status is 200 even for error envelopes, so callers see failures only through
			// hasErrors.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/rest/subproject/1.0/cf/list/", exchange -> {
			// The regex keeps just the projectKey value, e.g. projectKey=DEMO&x=1 gives DEMO; a
			// query without projectKey is left whole and used as the key.
			String key = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst(".*projectKey=([^&]*).*", "$1"), "UTF-8");
			byte[] body = mapper.writeValueAsBytes(map("error", map("exists", false), "names", subProjects.getOrDefault(key, new ArrayList<String>())));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Jira's internal URL, as the plugin sends it to loginBravevex.html */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private Object answer(String name, Map<String, String> params) throws java.io.IOException {
		// A missing or unknown key gives the Invalid key envelope, which carries no serverId.
		String user = keys.get(params.get("key"));
		if (user == null) {
			return map("hasErrors", true, "error", "Invalid key");
		}
		Object response;
		if (name.equals("getLoggedInUser")) {
			response = users.get(user);
		} else if (name.equals("getJiraOrganization")) {
			response = map("organization", "Test Jira", "priorities", Arrays.asList(map("externalId", "3", "name", "Major", "description", "")),
					"statuses", Arrays.asList(map("externalId", "1", "name", "Open", "description", "")), "timeTrackingConf", null);
		} else if (name.equals("getJiraProjects")) {
			// Only projects whose id is not in the JSON array come back as new, and ids match only
			// when the array holds them as strings; e.g. ["10000"] hides the seeded project.
			// deletedProjects is always empty.
			List existing = params.containsKey("existingJiraProjectIds") ? mapper.readValue(params.get("existingJiraProjectIds"), List.class) : new ArrayList();
			List<Map<String, Object>> fresh = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> project : projects) {
				if (!existing.contains(project.get("id"))) {
					fresh.add(project);
				}
			}
			response = map("newProjects", fresh, "deletedProjects", new ArrayList<String>());
		} else if (name.equals("getJiraProjectById") || name.equals("getJiraProjectWithUsersById")) {
			// Both endpoint names answer the same project map, users and versions included.
			response = project(params.get("jiraProjectId"));
		} else if (name.equals("getVersionsByProjectId")) {
			response = project(params.get("jiraProjectId")).get("versions");
		} else if (name.equals("getJiraProjectIssueTypes")) {
			response = project(params.get("jiraProjectId")).get("issueTypes");
		} else if (name.equals("getJiraIssues")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> issue : issues) {
				if (issue.get("projectid").equals(params.get("jiraProjectId"))) {
					list.add(issue);
				}
			}
			response = list;
		} else if (name.equals("issueList/links")) {
			response = map("links", new HashMap<String, Object>());
		} else if (name.equals("issue/linkTypes")) {
			response = map("linkTypes", Arrays.asList("blocks", "is blocked by"));
		} else if (name.equals("createJiraIssuesByList")) {
			Map<Object, List<Object>> created = new HashMap<Object, List<Object>>();
			for (Map m : (List<Map>) mapper.readValue(params.get("issueList"), List.class)) {
				for (Object projectId : mapper.readValue(params.get("jiraProjectIds"), List.class)) {
					// Ids continue from 40000 plus the current issue count, and one issue is made
					// per list entry per project; e.g. with no issues yet, two entries for DEMO
					// become DEMO-40000 and DEMO-40001. created maps each entry's entityId to its
					// new ids.
					String id = String.valueOf(40000 + issues.size());
					issues.add(map("id", id, "issuekey", project((String) projectId).get("key") + "-" + id, "summary", m.get("summary"), "projectid", projectId,
							"issuetypeid", String.valueOf(m.get("issueTypeId")), "priorityid", "3", "statusid", "1", "reporter", user, "assignee", user, "fixversionids", new ArrayList<Object>()));
					created.computeIfAbsent(m.get("entityId"), k -> new ArrayList<Object>()).add(Long.valueOf(id));
				}
			}
			response = created;
		} else if (name.equals("getJiraUsers")) {
			// Every known user is reported as new on each call.
			response = map("newUsers", new ArrayList<Object>(users.values()), "existingUsers", new ArrayList<Object>(), "deletedUsers", new ArrayList<Object>());
		} else {
			return map("hasErrors", true, "error", "Not served: " + name);
		}
		return map("serverId", serverId, "hasErrors", false, "response", response);
	}

	/**
	 * Linear search by id, returning null when no project matches.
	 */
	private Map<String, Object> project(String id) {
		for (Map<String, Object> project : projects) {
			if (project.get("id").equals(id)) {
				return project;
			}
		}
		return null;
	}

	/**
	 * Arguments alternate key, value. Keys must be Strings, a later duplicate key overwrites an
	 * earlier one, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
