// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.event;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** The registered listeners by name; the host creates them through the factory it sets. */
public class ListenerManager {
	private final Map<String, Object> listeners = new ConcurrentHashMap<>();
	private final Function<Class<?>, Object> factory;

	public ListenerManager(Function<Class<?>, Object> factory) {
		this.factory = factory;
	}

	public Map<String, Object> getListeners() {
		return listeners;
	}

	public void createListener(String name, Class<?> clazz) {
		listeners.put(name, factory.apply(clazz));
	}

	public void deleteListener(Class<?> clazz) {
		listeners.values().removeIf(listener -> listener.getClass() == clazz);
	}

	public void refresh() {
		// the listeners live in this map only: nothing to reload
	}
}
