// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.user.util;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserManager {
	private final List<ApplicationUser> users = new CopyOnWriteArrayList<>();

	public Collection<ApplicationUser> getAllUsers() {
		return users;
	}

	public ApplicationUser getUserByKey(String key) {
		for (ApplicationUser user : users) {
			if (user.getKey().equals(key)) {
				return user;
			}
		}
		return null;
	}

	public ApplicationUser getUserByName(String name) {
		for (ApplicationUser user : users) {
			if (user.getName().equalsIgnoreCase(name)) {
				return user;
			}
		}
		return null;
	}
}
