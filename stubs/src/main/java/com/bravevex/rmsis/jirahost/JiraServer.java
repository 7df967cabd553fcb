// Stand-in for Jira, written for the RMsis plugin (not Atlassian code): the host's part.
package com.bravevex.rmsis.jirahost;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

import webwork.action.ServletActionContext;

/**
 * The host example served over HTTP on 127.0.0.1: the plugin's actions at /secure/&lt;alias&gt;.jspa,
 * its REST resources at /rest/service/1.0/..., a sign-in page at /login.jsp (or HTTP basic
 * authentication) and Jira's /secure/CreateIssue.jspa, /secure/EditIssue.jspa and /secure/DeleteIssue.jspa, which fire the issue events; Jira's log is
 * &lt;jira-home&gt;/log/atlassian-jira.log.
 */
public class JiraServer {
	private static final String USER_KEY = "jira.user.key";

	public final JiraHost host;
	private final Tomcat tomcat = new Tomcat();

	public JiraServer(int port, File jiraHome) throws Exception {
		host = new JiraHost(jiraHome, "http://127.0.0.1:" + port);
		Logger.getRootLogger().setLevel(Level.INFO);
		Logger.getRootLogger().addAppender(new RollingFileAppender(new PatternLayout("%d %t %p [%c{4}] %m%n"),
				new File(jiraHome, "log/atlassian-jira.log").getPath()));
		tomcat.setBaseDir(new File(jiraHome, "tomcat").getAbsolutePath());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("", null);

		DefaultResourceConfig rest = new DefaultResourceConfig();
		rest.getSingletons().addAll(host.getRestResources());
		rest.getSingletons().add(new JacksonJsonProvider());
		rest.getMediaTypeMappings().put("json", MediaType.APPLICATION_JSON_TYPE);
		rest.getMediaTypeMappings().put("xml", MediaType.APPLICATION_XML_TYPE);
		Tomcat.addServlet(context, "rest", new ServletContainer(rest));
		for (String path : host.getRestPaths()) {
			context.addServletMappingDecoded(path + "/*", "rest");
		}
		Tomcat.addServlet(context, "actions", new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				String path = request.getServletPath();
				String alias = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length());
				try {
					if (alias.equals("CreateIssue")) {
						createIssue(request, response);
					} else if (alias.equals("EditIssue")) {
						editIssue(request, response);
					} else if (alias.equals("DeleteIssue")) {
						deleteIssue(request, response);
					} else {
						host.runAction(alias, request, response);
					}
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		});
		context.addServletMappingDecoded("*.jspa", "actions");
		Tomcat.addServlet(context, "login", new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				String destination = request.getParameter("os_destination");
				if (request.getUserPrincipal() != null) {
					response.sendRedirect(request.getContextPath() + (destination == null ? "/secure/rmsis.jspa" : destination));
					return;
				}
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().write("<!DOCTYPE html><html><body><form method=\"post\" action=\"login.jsp\">"
						+ "<input type=\"hidden\" name=\"os_destination\" value=\"" + (destination == null ? "" : destination.replace("\"", "&quot;")) + "\">"
						+ "Username <input name=\"os_username\"> Password <input type=\"password\" name=\"os_password\">"
						+ " <input type=\"submit\" value=\"Log In\"></form></body></html>");
			}
		});
		context.addServletMappingDecoded("/login.jsp", "login");

		FilterDef signIn = new FilterDef();
		signIn.setFilterName("signIn");
		signIn.setFilter(new SignInFilter());
		context.addFilterDef(signIn);
		FilterMap map = new FilterMap();
		map.setFilterName("signIn");
		map.addURLPattern("/*");
		context.addFilterMap(map);
	}

	public void start() throws Exception {
		tomcat.start();
		if (!tomcat.getConnector().getState().isAvailable()) {
			throw new IllegalStateException("Cannot listen on 127.0.0.1:" + tomcat.getConnector().getPort());
		}
		ServletActionContext.setServletContext(((Context) tomcat.getHost().findChild("")).getServletContext());
	}

	public void stop() throws Exception {
		host.destroy();
		tomcat.stop();
		tomcat.destroy();
	}

	/** Jira's create issue form (pid, issuetype, summary, description, priority): creates the issue and fires the event. */
	private void createIssue(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ApplicationUser user = host.authenticationContext.getLoggedInUser();
		if (user == null) {
			response.sendRedirect(request.getContextPath() + "/login.jsp?os_destination=/secure/CreateIssue.jspa");
			return;
		}
		MutableIssue issue = new MutableIssue();
		// Unlike Jira's create action, this one runs no permission or required-field checks: a
		// missing or non-numeric pid throws NumberFormatException, and the other fields are stored
		// as sent, null included.
		issue.setProjectId(Long.valueOf(request.getParameter("pid")));
		issue.setIssueTypeId(request.getParameter("issuetype"));
		issue.setSummary(request.getParameter("summary"));
		issue.setDescription(request.getParameter("description"));
		// A missing priority falls back to the fixed id "3" here, whereas Jira takes the default
		// priority from its own configuration.
		issue.setPriorityId(request.getParameter("priority") == null ? "3" : request.getParameter("priority"));
		// Every new issue gets status id "1" here, while Jira takes the initial status from the
		// project's workflow.
		issue.setStatusId("1");
		issue.setReporter(user);
		Issue created = host.issueManager.createIssue(user, issue);
		host.fireIssueEvent(new IssueEvent(created, user, null, EventType.ISSUE_CREATED_ID));
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(created.getKey() + " " + created.getId());
	}

	/** Jira's edit issue form (id, summary, priority, status, fixVersions): changes the fields given and fires the event. */
	private void editIssue(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ApplicationUser user = host.authenticationContext.getLoggedInUser();
		MutableIssue issue = host.issueManager.getIssueObject(Long.valueOf(request.getParameter("id")));
		if (user == null || issue == null) {
			response.sendError(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (request.getParameter("summary") != null) {
			issue.setSummary(request.getParameter("summary"));
		}
		if (request.getParameter("priority") != null) {
			issue.setPriorityId(request.getParameter("priority"));
		}
		if (request.getParameter("status") != null) {
			issue.setStatusId(request.getParameter("status"));
		}
		if (request.getParameterValues("fixVersions") != null) {
			issue.getFixVersions().clear();
			for (Version version : issue.getProjectObject().getVersions()) {
				if (Arrays.asList(request.getParameterValues("fixVersions")).contains(String.valueOf(version.getId()))) {
					issue.getFixVersions().add(version);
				}
			}
		}
		host.fireIssueEvent(new IssueEvent(issue, user, null, EventType.ISSUE_UPDATED_ID));
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write("Updated " + issue.getKey());
	}

	/** Jira's delete issue action (id): deletes the issue and fires the event. */
	private void deleteIssue(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ApplicationUser user = host.authenticationContext.getLoggedInUser();
		Issue issue = host.issueManager.getIssueObject(Long.valueOf(request.getParameter("id")));
		if (user == null || issue == null) {
			response.sendError(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		host.issueManager.deleteIssueNoEvent(issue);
		host.fireIssueEvent(new IssueEvent(issue, user, null, EventType.ISSUE_DELETED_ID));
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write("Deleted " + issue.getKey());
	}

	/** Signs the request's user in (session, HTTP basic, or os_username/os_password) for the request's thread. */
	private class SignInFilter implements Filter {
		public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			ApplicationUser user = null;
			String header = request.getHeader("Authorization");
			if (header != null && header.startsWith("Basic ")) {
				String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
				user = host.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : "");
			} else if (!request.getServletPath().startsWith("/rest/") && request.getParameter("os_username") != null) {
				user = host.authenticate(request.getParameter("os_username"), request.getParameter("os_password"));
				if (user != null) {
					request.getSession().setAttribute(USER_KEY, user.getKey());
				}
			} else if (request.getSession(false) != null) {
				user = host.userManager.getUserByKey((String) request.getSession().getAttribute(USER_KEY));
			}
			final ApplicationUser signedIn = user;
			HttpServletRequest wrapped = user == null ? request : new HttpServletRequestWrapper(request) {
				public java.security.Principal getUserPrincipal() {
					return signedIn::getName;
				}

				public String getRemoteUser() {
					return signedIn.getName();
				}
			};
			host.authenticationContext.setLoggedInUser(user);
			ServletActionContext.setRequest(wrapped);
			ServletActionContext.setResponse((HttpServletResponse) response);
			try {
				chain.doFilter(wrapped, response);
			} finally {
				host.authenticationContext.setLoggedInUser(null);
				ServletActionContext.setRequest(null);
				ServletActionContext.setResponse(null);
			}
		}
	}

	/** java ... JiraServer &lt;port&gt; &lt;jira-home&gt; &lt;admin-name&gt; [&lt;admin-password&gt;] */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: JiraServer <port> <jira-home> <admin-name> [<admin-password>]");
			System.exit(2);
		}
		JiraServer server = new JiraServer(Integer.parseInt(args[0]), new File(args[1]));
		ApplicationUser admin = server.host.addUser(args[2], args[2] + "@localhost", args[2], args.length > 3 ? args[3] : args[2], "jira-administrators");
		Project demo = server.host.addProject("DEMO", "Demo", admin);
		demo.getVersions().add(new Version(10000L, "1.0", "First release", null, false, false));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		System.out.println("Jira stand-in at http://127.0.0.1:" + args[0] + "/ (administrator " + args[2] + ")");
		server.tomcat.getServer().await();
	}
}
