/*
 * Static helpers that read Jira users, groups and permissions through reflection, choosing at run
 * time between alternative method names and user classes. Several lookups try a preferred method
 * and, on NoSuchMethodException, an older alternative; other failures are logged and give null or
 * an empty result. getUser turns a Jira user object into the plugin's User. getUserProperties
 * builds on it, plus getGroups and getBrowsableProjects, to produce a map describing one user, and
 * getUsersProperties applies that to a whole collection.
 */
package com.bravevex.rmsis.plugin.user;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.bravevex.rmsis.plugin.util.JiraUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserUtil {

	private static final Logger LOG = Logger.getLogger(UserUtil.class);

	/**
	 * Tries getLoggedInUser first and falls back to getUser only when that method does not exist;
	 * any other error is logged and gives null. The result is typed Object because the user class
	 * varies.
	 */
	public static Object getLoggedInUser(JiraAuthenticationContext context) {
		try {
			Object user; 
			try {
				user = JiraUtil.invokeMethodWithException(context, "getLoggedInUser", new Class[]{}, new Object[]{});
			} catch(NoSuchMethodException nsme) {
				user = JiraUtil.invokeMethodWithException(context, "getUser", new Class[]{}, new Object[]{});
			}
			return user;
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Reads the event's user with getUser, or getRemoteUser when that method is absent, then
	 * converts it with getUser(Object); any failure gives null.
	 */
	public static User getUserByIssueEvent(IssueEvent event) {
		try {
			Object user; 
			try {
				user = JiraUtil.invokeMethodWithException(event, "getUser", new Class[]{}, new Object[]{});
			} catch(NoSuchMethodException nsme) {
				user = JiraUtil.invokeMethodWithException(event, "getRemoteUser", new Class[]{}, new Object[]{});
			}
			return getUser(user);
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * A null username gives null without consulting the user manager.
	 */
	public static User getUser(String username, UserManager userManager) {
		if(username != null)
			return getUser(userManager.getUserByName(username));
		return null;
	}

	/**
	 * Fields are read only when the user's class is named com.atlassian.jira.user.ApplicationUser;
	 * for any other class all four stay null and the method returns null.
	 */
	public static User getUser(Object user) {
		if(user != null) {
			String className = JiraUtil.getUserClass(user).getName();
			String email = null, username = null, name = null, userkey = null;
			if(className.equals("com.atlassian.jira.user.ApplicationUser")) {
				email = (String) JiraUtil.invokeMethod(user, "getEmailAddress", new Class[]{}, new Object[]{});
				username = (String) JiraUtil.invokeMethod(user, "getName", new Class[]{}, new Object[]{});
				name = (String) JiraUtil.invokeMethod(user, "getDisplayName", new Class[]{}, new Object[]{});
				userkey = (String) JiraUtil.invokeMethod(user, "getKey", new Class[]{}, new Object[]{});
			}

			// A User is built if at least one field is non-null, so partly filled users can be
			// returned.
			if(email == null && username == null && name == null && userkey == null)
				return null;

			return new User(username, email, name, userkey);
		}
		return null;
	}

	/**
	 * The user's own class is passed as the third parameter type so reflection finds the overload
	 * for that user type; a null result from the reflective call counts as no permission.
	 */
	public static boolean hasPermission(int permissionId, Project project, Object user, PermissionManager permissionManager) {
		Boolean hasPermission = (Boolean) JiraUtil.invokeMethod(permissionManager, "hasPermission", new Class[]{Integer.TYPE, Project.class, JiraUtil.getUserClass(user)}, new Object[]{permissionId, project, user});
		return (hasPermission != null) && hasPermission;
	}

	public static boolean isJiraAdmin(Object user, PermissionManager permissionManager) {
		Class userClass = JiraUtil.getUserClass(user);
		// 44: system administer permission, 0: administer permission
		Boolean permission1 = (Boolean) JiraUtil.invokeMethod(permissionManager, "hasPermission", new Class[]{Integer.TYPE, userClass}, new Object[]{44, user});
		Boolean permission2 = (Boolean) JiraUtil.invokeMethod(permissionManager, "hasPermission", new Class[]{Integer.TYPE, userClass}, new Object[]{0, user});
		// The user counts as admin if either check returns true; a null from a failed call counts
		// as false.
		return ((permission1 != null) && permission1) || ((permission2 != null) && permission2);
	}

	/**
	 * Group names come straight from the user for the opensymphony class, and from userUtil by
	 * username for the other two classes. For any other class, or a null class, groups stays null
	 * and null is returned.
	 */
	public static Collection getGroups(Object user, String username, com.atlassian.jira.user.util.UserUtil userUtil, PermissionManager permissionManager) {
		Class cls = JiraUtil.getUserClass(user);
		Collection groups = null;

		if (cls != null) {
			if(cls.getName().equals("com.opensymphony.user.User")) {
				groups = (List)JiraUtil.invokeMethod(user, "getGroups", new Class[]{}, new Object[]{});
			} else if(cls.getName().equals("com.atlassian.crowd.embedded.api.User")) { 
				groups = (Collection)JiraUtil.invokeMethod(userUtil, "getGroupNamesForUser", new Class[]{String.class}, new Object[]{username});
			} else if(cls.getName().equals("com.atlassian.jira.user.ApplicationUser")) {
				groups = (Collection)JiraUtil.invokeMethod(userUtil, "getGroupNamesForUser", new Class[]{String.class}, new Object[]{username});
			}			
		}
		
		// If groups are there and jira-administrator group is not there 
		if(null != groups && !groups.contains("jira-administrators")) {
			boolean hasPermission = isJiraAdmin(user, permissionManager);
			// check if user has jira administrator permissions, if yes add group
			if(hasPermission) {
				// The groups are copied into a new list so Jira's collection is not modified, and
				// the admin group name is then appended.
				List<Object> userGroups = new ArrayList<Object>();
				userGroups.addAll(groups);
				userGroups.add("jira-administrators");
				return userGroups;
			}
		}
		
		return groups;
	}
	
	/**
	 * Returns the ids of projects the user can browse, trying getProjectObjects and then
	 * getProjects.
	 */
	public static List<Long> getBrowsableProjects(Object user, PermissionManager permissionManager) {
		// Starts as an empty list so that, if both lookups fail, the loop still runs and an empty
		// id list is returned.
		Collection<Project> projects = new ArrayList<Project>();
		try {
			// 10: browse permission
			try {
				projects = (Collection)JiraUtil.invokeMethodWithException(permissionManager, "getProjectObjects", 
						new Class[]{int.class, JiraUtil.getUserClass(user)}, 
						new Object[]{10, user});
			} catch(NoSuchMethodException nsme) {
				projects = (Collection)JiraUtil.invokeMethodWithException(permissionManager, "getProjects", 
						new Class[]{int.class, JiraUtil.getUserClass(user)}, 
						new Object[]{10, user});
			}
		} catch(Exception e) {
			LOG.error("Browsable projects not found.", e);
		}

		List<Long> prs = new ArrayList<Long>();
		for(Project pr: projects) {
			prs.add(pr.getId());
		}

		return prs;
	}

	/**
	 * A null jiraUser or a user that getUser cannot read gives an empty map. Groups are added only
	 * when fullResponse is set, and browsable projects only when fullResponse is set and
	 * isFirstTime is false.
	 */
	public static Map getUserProperties(Object jiraUser, com.atlassian.jira.user.util.UserUtil userUtil, PermissionManager permissionManager, boolean fullResponse, boolean isFirstTime) {
		HashMap<String, Object> userMap = new HashMap<String, Object>();
		if(jiraUser != null) {
			User user = getUser(jiraUser);
			if(user == null)
				return userMap;
			// The principal entry holds the user key, not the username.
			userMap.put("principal", user.getUserkey());
			userMap.put("email", user.getEmail());
			userMap.put("name", user.getName());
			userMap.put("username", user.getUsername());
			if(fullResponse) {
				userMap.put("groups", getGroups(jiraUser, user.getUsername(), userUtil, permissionManager));
				if(!isFirstTime) {
					userMap.put("projects", getBrowsableProjects(jiraUser, permissionManager));
				}
			}
		}		
		return userMap;
	}

	/**
	 * Builds one map per user in the collection's iteration order; a null collection gives an
	 * empty list.
	 */
	public static List<Map> getUsersProperties(Collection users, com.atlassian.jira.user.util.UserUtil userUtil, PermissionManager permissionManager, boolean fullResponse, boolean isFirstTime) {
		List<Map> list = new ArrayList<Map>();
		if(users != null) {
			for(Object user : users) {
				list.add(getUserProperties(user, userUtil, permissionManager, fullResponse, isFirstTime));
			}
		}
		return list;
	}
}
