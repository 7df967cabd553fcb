// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.config.properties;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationProperties {
	private final Map<String, String> properties = new ConcurrentHashMap<>();

	/**
	 * Shares one map with getString, unlike Jira's separate text properties.
	 */
	public String getText(String key) {
		return properties.get(key);
	}

	public String getString(String key) {
		return properties.get(key);
	}

	public void setText(String key, String value) {
		properties.put(key, value);
	}

	public void setString(String key, String value) {
		properties.put(key, value);
	}
}
