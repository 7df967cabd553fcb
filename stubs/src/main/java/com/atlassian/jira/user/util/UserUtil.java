// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.user.util;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/** Group memberships: user name to group names. */
public class UserUtil {
	private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

	public void addUserToGroup(String groupName, ApplicationUser user) {
		groups.computeIfAbsent(user.getName().toLowerCase(), n -> ConcurrentHashMap.newKeySet()).add(groupName);
	}

	public SortedSet<String> getGroupNamesForUser(String username) {
		Collection<String> names = username == null ? null : groups.get(username.toLowerCase());
		return names == null ? new TreeSet<>() : new TreeSet<>(names);
	}
}
