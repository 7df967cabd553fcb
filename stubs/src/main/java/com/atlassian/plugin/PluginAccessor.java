// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.plugin;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginAccessor {
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

	public Collection<Plugin> getPlugins() {
		return plugins;
	}

	public Plugin getPlugin(String key) {
		for (Plugin plugin : plugins) {
			if (plugin.getKey().equals(key)) {
				return plugin;
			}
		}
		return null;
	}
}
