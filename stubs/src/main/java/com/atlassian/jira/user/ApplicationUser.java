// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.user;
public interface ApplicationUser {
	String getKey();
	String getName();
	String getEmailAddress();
	String getDisplayName();
	boolean isActive();
}
