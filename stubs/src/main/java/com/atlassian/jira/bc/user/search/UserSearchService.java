// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.bc.user.search;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.List;

/** Finds users whose name, display name or email starts with the query. */
public class UserSearchService {
	private final UserManager userManager;

	public UserSearchService(UserManager userManager) {
		this.userManager = userManager;
	}

	public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
		List<ApplicationUser> found = new ArrayList<>();
		String q = query == null ? "" : query.trim().toLowerCase();
		if (q.isEmpty() && !params.allowEmptyQuery()) {
			return found;
		}
		for (ApplicationUser user : userManager.getAllUsers()) {
			boolean matches = q.isEmpty() || user.getName().toLowerCase().startsWith(q)
					|| user.getDisplayName().toLowerCase().startsWith(q) || user.getEmailAddress().toLowerCase().startsWith(q);
			if (matches && (user.isActive() ? params.includeActive() : params.includeInactive())
					&& (params.getMaxResults() == null || found.size() < params.getMaxResults())) {
				found.add(user);
			}
		}
		return found;
	}
}
