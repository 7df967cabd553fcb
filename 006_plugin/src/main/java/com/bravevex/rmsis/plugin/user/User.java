package com.bravevex.rmsis.plugin.user;

/**
 * A Jira user as the plugin sends it to RMsis, whatever the Jira version's user type.
 */
public class User {
	private final String username;
	private final String email;
	private final String name;
	private final String userkey;

	public User(String username, String email, String name, String userkey) {
		this.username = username;
		this.email = email;
		this.name = name;
		this.userkey = userkey;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getUserkey() {
		return userkey;
	}
}
