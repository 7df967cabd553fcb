// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.opensymphony.module.propertyset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The property sets by store and entity (name and id), held for the life of the JVM. */
public class PropertySetManager {
	private static final Map<String, PropertySet> SETS = new ConcurrentHashMap<>();

	public static PropertySet getInstance(String store, Map args) {
		// Other args keys are ignored.
		return SETS.computeIfAbsent(store + ":" + args.get("entityName") + ":" + args.get("entityId"), k -> new PropertySet());
	}
}
