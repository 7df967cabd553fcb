// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.security;
import com.atlassian.jira.user.ApplicationUser;

/** The user signed in for the current request (thread). */
public class JiraAuthenticationContext {
	private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

	public ApplicationUser getLoggedInUser() {
		return user.get();
	}

	public void setLoggedInUser(ApplicationUser loggedInUser) {
		user.set(loggedInUser);
	}
}
