package com.bravevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate5.support.OpenSessionInViewFilter;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.RequestContextFilter;

import com.bravevex.webapp.filter.MyAuthorizationFilter;

/**
 * The war's own configuration (root and dispatcher contexts, the filters of web.xml) on a fresh database with the
 * predefined data, and a session of a Jira administrator signed in through loginBravevex.html from {@link #jira}.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration(locations = "file:src/main/webapp/WEB-INF/applicationContext*.xml", initializers = WebTestBase.Home.class),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/dispatcher-servlet.xml") })
public abstract class WebTestBase {

	protected static FakeJira jira;
	protected static MockHttpSession session;

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	@BeforeClass
	public static void home() throws Exception {
		TestDatabase.home();
	}

	@Before
	public void signIn() throws Exception {
		OpenSessionInViewFilter osiv = new OpenSessionInViewFilter();
		osiv.init(new MockFilterConfig(wac.getServletContext()));
		MyAuthorizationFilter authorization = new MyAuthorizationFilter();
		authorization.init(new MockFilterConfig(wac.getServletContext()));
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new RequestContextFilter(), osiv,
				wac.getBean("springSecurityFilterChain", Filter.class), authorization).build();
		if (session == null) {
			assertEquals(false, json(get("/database.html")).get("hasErrors"));
			jira = new FakeJira();
			jira.keys.put("admin-key", "admin");
			session = signIn("admin-key");
		}
	}

	/** Signs in through the Jira plugin's handshake with a key the Jira side knows */
	protected MockHttpSession signIn(String key) throws Exception {
		MockHttpSession signedIn = new MockHttpSession(wac.getServletContext());
		Map result = json(get("/loginBravevex.html").param("key", key).param("jiu", jira.url()).param("JSONresponse", "YES").session(signedIn));
		assertEquals(result.toString(), false, result.get("hasErrors"));
		return signedIn;
	}

	/** A Jira user of these groups and Jira projects signs in from Jira */
	protected MockHttpSession signIn(String name, List<String> groups, List<String> projects) throws Exception {
		jira.users.put(name, FakeJira.map("principal", name, "username", name, "name", name, "email", name + "@example.com", "groups", groups,
				"projects", new ArrayList<String>(projects)));
		jira.keys.put(name + "-key", name);
		return signIn(name + "-key");
	}

	/** The "result" the handler put in its model */
	protected Map json(MockHttpServletRequestBuilder request) throws Exception {
		return (Map) mvc.perform(request).andReturn().getModelAndView().getModel().get("result");
	}

	/** GET in the administrator's session, parameters as name, value, name, value … */
	protected Map api(String url, Object... params) throws Exception {
		MockHttpServletRequestBuilder request = get(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			request.param((String) params[i], String.valueOf(params[i + 1]));
		}
		return json(request);
	}

	/** Starts a project's Jira sync as its page does, and waits until the sync's own thread has brought its artifacts */
	protected void syncArtifacts(Long projectId, int artifacts) throws Exception {
		assertEquals(false, api("/apis/syncArtifacts.json", "projectId", projectId).get("hasErrors"));
		for (int i = 0; ((List) api("/getArtifactsByProjectId.json", "projectId", projectId).get("artifactList")).size() < artifacts; i++) {
			assertTrue("The artifacts did not arrive", i < 100);
			Thread.sleep(100);
		}
	}

	/** A Jira project of the test's own, led by the administrator and brought over by a fresh sign-in; its RMsis id */
	protected Long project(String jiraId, String key) throws Exception {
		jira.projects.add(FakeJira.map("id", jiraId, "name", key, "key", key, "lead", "admin", "description", "", "issueTypes",
				new ArrayList<Object>(), "versions", new ArrayList<Object>(), "users", Arrays.asList("admin")));
		((List) jira.users.get("admin").get("projects")).add(jiraId);
		session = signIn("admin-key");
		return new JdbcTemplate(wac.getBean(DataSource.class)).queryForObject("select id from project where project_key = ?", Long.class, key);
	}

	/** The servlet context parameter rmsisHome, as the Launcher sets it (font files live under it) */
	public static class Home implements ApplicationContextInitializer<ConfigurableWebApplicationContext> {
		public void initialize(ConfigurableWebApplicationContext context) {
			try {
				((MockServletContext) context.getServletContext()).addInitParameter("rmsisHome", TestDatabase.home());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
