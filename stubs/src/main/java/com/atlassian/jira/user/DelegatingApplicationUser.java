// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.user;
/**
 * Jira's DelegatingApplicationUser wraps a directory user; this stub holds its fields itself.
 */
public class DelegatingApplicationUser implements ApplicationUser {
	private final String key;
	private final String name;
	private final String emailAddress;
	private final String displayName;
	private final boolean active;

	public DelegatingApplicationUser(String key, String name, String emailAddress, String displayName, boolean active) {
		this.key = key;
		this.name = name;
		this.emailAddress = emailAddress;
		this.displayName = displayName;
		this.active = active;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isActive() {
		return active;
	}
}
