/*
 * Reads Jira users and their permissions through reflection, so one code path handles both
 * com.opensymphony.user.User and the Crowd embedded User. getUser maps either type into the
 * plugin's User. getUserProperties builds a map of principal, email, name and username from it,
 * adding groups and browsable projects on request. getUsersProperties does this for each user in a
 * collection. Where the Jira API has renamed a method, the newer name is tried first and the older
 * one is used on NoSuchMethodException.
 */
package com.bravevex.rmsis.plugin.user;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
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
	 * Tries getLoggedInUser and falls back to getUser when that method does not exist. Any other
	 * exception is logged and gives null.
	 */
	public static Object getLoggedInUser(JiraAuthenticationContext context){
		try{
			Object user = null;
			try{
				user = JiraUtil.invokeMethodWithException(context, "getLoggedInUser", new Class[]{}, new Object[]{});
			} catch(NoSuchMethodException nsme){
				user = JiraUtil.invokeMethodWithException(context, "getUser", new Class[]{}, new Object[]{});							
			}
			
			return user;
		} catch(Exception e){
			LOG.error(e.getMessage(), e);
		}		
		return null;
	}
	
	/**
	 * The event's user comes from getUser, or from getRemoteUser when getUser is absent, and is
	 * then converted with getUser(Object).
	 */
	public static User getUserByIssueEvent(IssueEvent event){
		try{			
			Object user = null;
			
			try{				
				user = JiraUtil.invokeMethodWithException(event, "getUser", new Class[]{}, new Object[]{});
			}catch (NoSuchMethodException nsme){
				user = JiraUtil.invokeMethodWithException(event, "getRemoteUser", new Class[]{}, new Object[]{});
			}
			
			return getUser(user);			
		} catch(Exception e){
			LOG.error(e.getMessage(), e);			
		}		
		
		return null;
	}

	/**
	 * A null username gives null without querying the UserManager.
	 */
	public static User getUser(String username, UserManager userManager){						
		if(username != null){
			return getUser(userManager.getUser(username));
		}
		
		return null;		
	}
	
	/**
	 * The branch depends on the class JiraUtil.getUserClass reports. For the OpenSymphony type the
	 * key is the lowercased username, so "JSmith" gets the key "jsmith". For the Crowd type the
	 * key comes from UserCompatibilityHelper.
	 */
	public static User getUser(Object user){
		if(user != null) {
			Class userClass = JiraUtil.getUserClass(user);
            String className = userClass.getName();

			String email = null;
			String username = null;
			String name = null;
			String userkey = null;

			if(className.equals("com.opensymphony.user.User")) {
				email = (String)JiraUtil.invokeMethod(user, "getEmail", new Class[]{}, new Object[]{});
				username = (String)JiraUtil.invokeMethod(user, "getName", new Class[]{}, new Object[]{});
				name = (String)JiraUtil.invokeMethod(user, "getFullName", new Class[]{}, new Object[]{});
				userkey = username.toLowerCase();
			}
			else if(className.equals("com.atlassian.crowd.embedded.api.User")) {
				email = (String)JiraUtil.invokeMethod(user, "getEmailAddress", new Class[]{}, new Object[]{});
				username = (String)JiraUtil.invokeMethod(user, "getName", new Class[]{}, new Object[]{});
				name = (String)JiraUtil.invokeMethod(user, "getDisplayName", new Class[]{}, new Object[]{});
				com.atlassian.crowd.embedded.api.User usr = (com.atlassian.crowd.embedded.api.User)user;
				userkey = UserCompatibilityHelper.getKeyForUser(usr);
            }
			
			// Any other user class leaves all four fields null and ends here, so callers get null
			// and not an empty User.
			if(email == null && username == null && name == null && userkey == null) {
				return null;
			}

			return new User(username, email, name, userkey);
		}
		
		return null;
	}
	
	public static boolean hasPermission(int permissionType, Project project, Object user, PermissionManager permissionManager) {
			// The overload is looked up with the user's own class as its third parameter type, and
			// a null result counts as no permission.
			Boolean hasPermission = (Boolean)JiraUtil.invokeMethod(permissionManager, "hasPermission", new Class[]{int.class, Project.class, JiraUtil.getUserClass(user)}, new Object[]{permissionType, project, user});
			return (null!=hasPermission) && hasPermission;
	}
	
	public static boolean isJiraAdmin(Object user, PermissionManager permissionManager) {		
		Class userClass = JiraUtil.getUserClass(user);
		// 44: system administer, 0: administer
		Boolean permission1 = (Boolean)JiraUtil.invokeMethod(permissionManager, "hasPermission", new Class[]{int.class, userClass}, new Object[]{44, user});
		Boolean permission2 = (Boolean)JiraUtil.invokeMethod(permissionManager, "hasPermission", new Class[]{int.class, userClass}, new Object[]{0, user});
		
		// Either permission is enough to count the user as an administrator.
		return (null != permission1 && permission1) || (null != permission2 && permission2);
	}
	
	/**
	 * OpenSymphony users list their own groups, while Crowd users are looked up by username
	 * through Jira's UserUtil. An unrecognised class gives null, which skips the admin check and
	 * is returned as is.
	 */
	public static Collection getGroups(Object user, String username, com.atlassian.jira.user.util.UserUtil userUtil, PermissionManager permissionManager){
		Class cls = JiraUtil.getUserClass(user);
		Collection groups = null;
		if(cls != null) {
			if(cls.getName().equals("com.opensymphony.user.User")){
				groups = (List)JiraUtil.invokeMethod(user, "getGroups", new Class[]{}, new Object[]{});
			} else if(cls.getName().equals("com.atlassian.crowd.embedded.api.User")) {
				groups = (Collection)JiraUtil.invokeMethod(userUtil, "getGroupNamesForUser", new Class[]{String.class}, new Object[]{username});
			}
		}
		
		// Administrators always get the admin group
		if(null != groups && !groups.contains("jira-administrators")) {
			// The admin check runs only when groups were found and "jira-administrators" is
			// missing. The groups are copied into a new list, so the collection returned by Jira
			// is left unchanged.
			boolean hasPermission = isJiraAdmin(user, permissionManager);
			if(hasPermission) {
				List<Object> userGroups = new ArrayList<Object>();
				userGroups.addAll(groups);
				userGroups.add("jira-administrators");
				return userGroups;
			}
		}
		return groups;
	}
	
	public static List<Long> getBrowsableProjects(Object user, PermissionManager permissionManager){
		// 10: browse permission
		Collection<Project> projects = (Collection)JiraUtil.invokeMethod(permissionManager, "getProjectObjects", new Class[]{int.class, JiraUtil.getUserClass(user)}, new Object[]{10, user});
		List<Long> prs = new ArrayList<Long>();
		for(Project pr : projects){
			prs.add(pr.getId());
		}
		return prs;
	}
	
	/**
	 * Returns an empty map for a null user or one getUser cannot convert. "principal" holds the
	 * user key, not the username.
	 */
	public static Map  getUserProperties(Object jiraUser, com.atlassian.jira.user.util.UserUtil userUtil, PermissionManager permissionManager, boolean fullResponse){
						
		HashMap<String, Object> userMap = new HashMap<String, Object>();
		if(jiraUser != null){
			
			User user = getUser(jiraUser);
			if(user == null){
				return userMap;
			}
			
			userMap.put("principal", user.getUserkey());
			                        						
			userMap.put("email", user.getEmail());
			
			userMap.put("name", user.getName());
			userMap.put("username", user.getUsername());
			
			if(fullResponse){
				userMap.put("groups", getGroups(jiraUser, user.getUsername(), userUtil, permissionManager));
				userMap.put("projects", getBrowsableProjects(jiraUser, permissionManager));
			}
		}
			
		return userMap;
	}
	
	/**
	 * Produces one map per element, so users that cannot be converted show up as empty maps. A
	 * null collection gives an empty list.
	 */
	public static List<Map> getUsersProperties(Collection users, com.atlassian.jira.user.util.UserUtil userUtil, PermissionManager permissionManager, boolean fullResponse){
		
		List<Map> list = new ArrayList<Map>();
		
		if(users != null){		
			for(Object user : users){			
				list.add(getUserProperties(user, userUtil, permissionManager, fullResponse));
			}
		}
		
		return list;
	}
}
