// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.security;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions granted to groups; every project shares one permission scheme here. */
public class PermissionManager {
	private final Map<Integer, Set<String>> grants = new ConcurrentHashMap<>();
	private final UserUtil userUtil;
	private final ProjectManager projectManager;

	public PermissionManager(UserUtil userUtil, ProjectManager projectManager) {
		this.userUtil = userUtil;
		this.projectManager = projectManager;
	}

	public void addPermission(int permission, String group) {
		grants.computeIfAbsent(permission, p -> ConcurrentHashMap.newKeySet()).add(group);
	}

	public boolean hasPermission(int permission, ApplicationUser user) {
		// Only groups get grants, so a null user never passes, though Jira can grant a permission
		// to anyone.
		if (user == null || !user.isActive() || !grants.containsKey(permission)) {
			return false;
		}
		for (String group : userUtil.getGroupNamesForUser(user.getName())) {
			if (grants.get(permission).contains(group)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasPermission(int permission, Project project, ApplicationUser user) {
		// Any non-null project passes; Jira checks that project's scheme.
		return project != null && hasPermission(permission, user);
	}

	public Collection<Project> getProjectObjects(int permission, ApplicationUser user) {
		List<Project> projects = new ArrayList<>();
		for (Project project : projectManager.getProjectObjects()) {
			if (hasPermission(permission, project, user)) {
				projects.add(project);
			}
		}
		return projects;
	}
}
