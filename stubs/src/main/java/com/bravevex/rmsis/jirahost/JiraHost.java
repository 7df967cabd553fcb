// Stand-in for Jira, written for the RMsis plugin (not Atlassian code): the host's part.
package com.bravevex.rmsis.jirahost;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.event.issue.AbstractIssueEventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.web.Condition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Jira's part for one plugin: its managers (in memory), the plugin's components created from
 * atlassian-plugin.xml by constructor injection, its webwork actions and velocity views, its web
 * items and conditions, its REST resources and the issue events sent to its listeners.
 */
public class JiraHost {
	public static final String TOP_NAVIGATION = "system.top.navigation.bar";

	public final ApplicationProperties applicationProperties = new ApplicationProperties();
	public final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
	public final UserManager userManager = new UserManager();
	public final UserUtil userUtil = new UserUtil();
	public final ProjectManager projectManager = new ProjectManager();
	public final ConstantsManager constantsManager = new ConstantsManager();
	public final IssueManager issueManager = new IssueManager();
	public final IssueLinkTypeManager issueLinkTypeManager = new IssueLinkTypeManager();
	public final IssueLinkManager issueLinkManager = new IssueLinkManager(issueManager, issueLinkTypeManager);
	public final PermissionManager permissionManager = new PermissionManager(userUtil, projectManager);
	public final PluginAccessor pluginAccessor = new PluginAccessor();
	public final ListenerManager listenerManager = new ListenerManager(this::resolve);

	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final List<Object> components = new ArrayList<>();
	private final Map<String, Element> actions = new HashMap<>();
	private final Map<Element, List<Condition>> webItems = new LinkedHashMap<>();
	private final List<Object> restResources = new ArrayList<>();
	private final VelocityEngine velocity = new VelocityEngine();
	private final Element descriptor;

	public JiraHost(File jiraHome, String baseUrl) throws Exception {
		for (Object component : new Object[] {applicationProperties, authenticationContext, userManager, userUtil, projectManager,
				constantsManager, issueManager, issueLinkTypeManager, issueLinkManager, permissionManager, pluginAccessor, listenerManager,
				new IssueFactory(), new CustomFieldManager(), new IssueTypeSchemeManager(constantsManager), new OptionSetManager(),
				new VersionManager(projectManager), new SearchService(issueManager), new UserSearchService(userManager),
				new TimeTrackingConfiguration(true, new BigDecimal(8), new BigDecimal(5), "minute"), new BuildUtilsInfo("7.13.0", 713000),
				new JiraHome(jiraHome), new ClusterManager(new Node("node1", "127.0.0.1"), false), new ClusterMessagingService(),
				new I18nHelper() { }}) {
			ComponentAccessor.register(component);
		}
		jiraHome.mkdirs();
		installDefaults(jiraHome, baseUrl);

		try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
			descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		Element info = child(descriptor, "plugin-info");
		Map<String, String> params = new HashMap<>();
		for (Element param : children(info, "param")) {
			params.put(param.getAttribute("name"), param.getTextContent().trim());
		}
		pluginAccessor.getPlugins().add(new Plugin(descriptor.getAttribute("key"), descriptor.getAttribute("name"),
				new PluginInformation(child(info, "version").getTextContent().trim(), params)));

		for (Element component : children(descriptor, "component")) {
			resolve(load(component.getAttribute("class")));
		}
		for (Element webwork : children(descriptor, "webwork1")) {
			for (Element action : children(child(webwork, "actions"), "action")) {
				actions.put(action.getAttribute("alias"), action);
			}
		}
		for (Element item : children(descriptor, "web-item")) {
			List<Condition> conditions = new ArrayList<>();
			for (Element element : children(item, "condition")) {
				Condition condition = (Condition) create(load(element.getAttribute("class")));
				Map<String, String> conditionParams = new HashMap<>();
				for (Element param : children(element, "param")) {
					conditionParams.put(param.getAttribute("name"), param.getAttribute("value"));
				}
				condition.init(conditionParams);
				conditions.add(condition);
			}
			webItems.put(item, conditions);
		}
		for (Element rest : children(descriptor, "rest")) {
			for (Element pkg : children(rest, "package")) {
				for (Class<?> type : classesIn(pkg.getTextContent().trim())) {
					if (type.isAnnotationPresent(Path.class)) {
						restResources.add(create(type));
					}
				}
			}
		}
		velocity.setProperty("resource.loader", "class");
		velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
		velocity.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
		velocity.init();
	}

	/** What a new Jira holds: its server id (kept in the Jira home), title, base URL, constants, link types and permissions. */
	private void installDefaults(File jiraHome, String baseUrl) throws Exception {
		File file = new File(jiraHome, "jira-config.properties");
		Properties config = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				config.load(in);
			}
		}
		// The server id lives in jira-config.properties in the Jira home so it persists across
		// restarts, while Jira keeps it in its database; it is 16 random characters from the 36
		// given, with a dash before the 5th, 9th and 13th, giving the form XXXX-XXXX-XXXX-XXXX.
		if (config.getProperty(APKeys.JIRA_SID_KEY) == null) {
			StringBuilder sid = new StringBuilder();
			SecureRandom random = new SecureRandom();
			for (int i = 0; i < 16; i++) {
				sid.append(i > 0 && i % 4 == 0 ? "-" : "").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
			}
			config.setProperty(APKeys.JIRA_SID_KEY, sid.toString());
			try (OutputStream out = new FileOutputStream(file)) {
				config.store(out, null);
			}
		}
		applicationProperties.setText(APKeys.JIRA_SID_KEY, config.getProperty(APKeys.JIRA_SID_KEY));
		applicationProperties.setString(APKeys.JIRA_TITLE, "Jira");
		applicationProperties.setString(APKeys.JIRA_BASEURL, baseUrl);

		String[][] types = {{"1", "Bug"}, {"2", "New Feature"}, {"3", "Task"}, {"4", "Improvement"}, {"5", "Sub-task"}};
		for (String[] type : types) {
			constantsManager.getAllIssueTypeObjects().add(new IssueType(type[0], type[1], type[1]));
			ComponentAccessor.getIssueTypeSchemeManager().getAllSchemes().get(0).getOneAndOnlyConfig().getIssueTypeIds().add(type[0]);
		}
		String[][] priorities = {{"1", "Blocker"}, {"2", "Critical"}, {"3", "Major"}, {"4", "Minor"}, {"5", "Trivial"}};
		for (String[] priority : priorities) {
			constantsManager.getPriorities().add(new Priority(priority[0], priority[1], priority[1]));
		}
		String[][] statuses = {{"1", "Open"}, {"3", "In Progress"}, {"4", "Reopened"}, {"5", "Resolved"}, {"6", "Closed"}};
		for (String[] status : statuses) {
			constantsManager.getStatuses().add(new Status(status[0], status[1], status[1]));
		}
		String[][] links = {{"Blocks", "is blocked by", "blocks"}, {"Cloners", "is cloned by", "clones"},
				{"Duplicate", "is duplicated by", "duplicates"}, {"Relates", "relates to", "relates to"}};
		for (int i = 0; i < links.length; i++) {
			issueLinkTypeManager.getIssueLinkTypes(false).add(new IssueLinkType(10000L + i, links[i][0], links[i][1], links[i][2]));
		}
		permissionManager.addPermission(0, "jira-administrators");
		permissionManager.addPermission(44, "jira-administrators");
		permissionManager.addPermission(10, "jira-users");
	}

	public ApplicationUser addUser(String name, String email, String displayName, String password, String... groups) {
		ApplicationUser user = new DelegatingApplicationUser(name.toLowerCase(), name, email, displayName, true);
		userManager.getAllUsers().add(user);
		passwords.put(user.getKey(), password);
		userUtil.addUserToGroup("jira-users", user);
		for (String group : groups) {
			userUtil.addUserToGroup(group, user);
		}
		return user;
	}

	/** The user whose name and password these are, else null. */
	public ApplicationUser authenticate(String name, String password) {
		ApplicationUser user = name == null ? null : userManager.getUserByName(name);
		return user != null && user.isActive() && passwords.get(user.getKey()).equals(password) ? user : null;
	}

	public Project addProject(String key, String name, ApplicationUser lead) {
		Project project = new Project(10000L + projectManager.getProjectObjects().size(), key, name, name, lead);
		projectManager.getProjectObjects().add(project);
		return project;
	}

	/** The component of the type: a plugin component (created on first use), else a Jira component. */
	public synchronized Object resolve(Class<?> type) {
		for (Object component : components) {
			if (type.isInstance(component)) {
				return component;
			}
		}
		Object jira = ComponentAccessor.getComponent(type);
		if (jira != null) {
			return jira;
		}
		for (Element element : children(descriptor, "component")) {
			Class<?> implementation = load(element.getAttribute("class"));
			if (type.isAssignableFrom(implementation)) {
				Object component = create(implementation);
				components.add(component);
				if (component instanceof InitializingBean) {
					try {
						((InitializingBean) component).afterPropertiesSet();
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
				return component;
			}
		}
		throw new IllegalStateException("No component of type " + type.getName());
	}

	/** A new object of the class, its constructor's arguments resolved as components. */
	public Object create(Class<?> type) {
		Constructor<?> constructor = type.getConstructors()[0];
		for (Constructor<?> c : type.getConstructors()) {
			if (c.getParameterCount() > constructor.getParameterCount()) {
				constructor = c;
			}
		}
		Object[] args = new Object[constructor.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			args[i] = resolve(constructor.getParameterTypes()[i]);
		}
		try {
			return constructor.newInstance(args);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + type.getName(), e);
		}
	}

	public List<Object> getRestResources() {
		return restResources;
	}

	/** The REST module's mount points, e.g. /rest/service/1.0 and /rest/service/latest. */
	public List<String> getRestPaths() {
		List<String> paths = new ArrayList<>();
		for (Element rest : children(descriptor, "rest")) {
			paths.add("/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version"));
			paths.add("/rest" + rest.getAttribute("path") + "/latest");
		}
		return paths;
	}

	/** Runs the action of the alias in the current request and renders the view it names, or sends its redirect. */
	public void runAction(String alias, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Element element = actions.get(alias);
		if (element == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + alias);
			return;
		}
		// Only constructor injection happens here; unlike webwork in Jira, no request parameters
		// are set through the action's setters, so an action sees them only through
		// getHttpRequest.
		JiraWebActionSupport action = (JiraWebActionSupport) create(load(element.getAttribute("name")));
		String result = action.execute();
		String redirect = action.getRedirectUrl();
		if (redirect != null) {
			response.sendRedirect(redirect.startsWith("http") ? redirect : request.getContextPath() + (redirect.startsWith("/") ? "" : "/") + redirect);
		} else if (result != null && !response.isCommitted()) {
			String template = null;
			for (Element view : children(element, "view")) {
				if (view.getAttribute("name").equals(result)) {
					template = view.getTextContent().trim();
				}
			}
			if (template == null) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Action " + alias + " has no view " + result);
				return;
			}
			// The view gets only action, req and baseurl, far fewer than the objects Jira puts
			// into a velocity context, and the page is wrapped in a bare HTML shell with one
			// navigation line instead of Jira's decorator.
			VelocityContext context = new VelocityContext();
			context.put("action", action);
			context.put("req", request);
			context.put("baseurl", request.getContextPath());
			StringWriter page = new StringWriter();
			velocity.mergeTemplate(template.replaceFirst("^/", ""), "UTF-8", context, page);
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + element.getAttribute("alias")
					+ "</title></head><body><div>" + navigation(request) + "</div>" + page + "</body></html>");
		}
	}

	private String navigation(HttpServletRequest request) {
		StringBuilder links = new StringBuilder("<a href=\"" + request.getContextPath() + "/\">Jira</a>");
		for (Element item : webItems(TOP_NAVIGATION, authenticationContext.getLoggedInUser())) {
			links.append(" | <a href=\"").append(request.getContextPath()).append(child(item, "link").getTextContent().trim())
					.append("\">").append(child(item, "label").getTextContent().trim()).append("</a>");
		}
		return links.toString();
	}

	/** The web items of the section that the user may see (all their conditions hold). */
	public List<Element> webItems(String section, ApplicationUser user) {
		// Conditions get a context holding only the user; Jira's web fragment context carries
		// more, such as a helper object.
		Map<String, Object> context = new HashMap<>();
		context.put("user", user);
		List<Element> items = new ArrayList<>();
		for (Map.Entry<Element, List<Condition>> item : webItems.entrySet()) {
			if (item.getKey().getAttribute("section").equals(section)
					&& item.getValue().stream().allMatch(condition -> condition.shouldDisplay(context))) {
				items.add(item.getKey());
			}
		}
		return items;
	}

	/** Sends the issue event to the registered listeners, as Jira does after an issue operation. */
	public void fireIssueEvent(IssueEvent event) {
		// Only listeners held by the ListenerManager get the event, through workflowEvent alone;
		// Jira also publishes issue events on its event publisher to @EventListener methods.
		for (Object listener : listenerManager.getListeners().values()) {
			if (listener instanceof AbstractIssueEventListener) {
				((AbstractIssueEventListener) listener).workflowEvent(event);
			}
		}
	}

	/** Disables the plugin: its components are destroyed in reverse order. */
	public void destroy() {
		for (int i = components.size() - 1; i >= 0; i--) {
			if (components.get(i) instanceof DisposableBean) {
				try {
					((DisposableBean) components.get(i)).destroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name, true, JiraHost.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Class<?>> classesIn(String pkg) throws Exception {
		String path = pkg.replace('.', '/');
		List<String> names = new ArrayList<>();
		for (URL url : Collections.list(JiraHost.class.getClassLoader().getResources(path))) {
			if (url.getProtocol().equals("jar")) {
				for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
					names.add(entry.getName());
				}
			} else {
				for (String file : new File(url.toURI()).list()) {
					names.add(path + "/" + file);
				}
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names) {
			if (name.matches(path + "/[^/$]+\\.class")) {
				classes.add(load(name.substring(0, name.length() - 6).replace('/', '.')));
			}
		}
		return classes;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}
}
