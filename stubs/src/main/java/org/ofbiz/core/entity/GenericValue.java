// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package org.ofbiz.core.entity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An entity row: its fields and its related rows by relation name. */
public class GenericValue {
	private final Map<String, Object> fields;
	private final Map<String, List<GenericValue>> related = new HashMap<>();

	public GenericValue(Map<String, Object> fields) {
		this.fields = new HashMap<>(fields);
	}

	public Object get(String name) {
		return fields.get(name);
	}

	public List<GenericValue> getRelated(String relation) {
		return related.computeIfAbsent(relation, r -> new ArrayList<>());
	}
}
