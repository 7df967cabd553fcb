// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.plugin;
public class Plugin {
	private final String key;
	private final String name;
	private final PluginInformation pluginInformation;

	public Plugin(String key, String name, PluginInformation pluginInformation) {
		this.key = key;
		this.name = name;
		this.pluginInformation = pluginInformation;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public PluginInformation getPluginInformation() {
		return pluginInformation;
	}
}
