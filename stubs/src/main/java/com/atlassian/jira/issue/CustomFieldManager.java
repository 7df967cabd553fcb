// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomFieldManager {
	private final List<CustomField> fields = new CopyOnWriteArrayList<>();

	/**
	 * Always empty, since nothing fills fields; Jira returns those named so.
	 */
	public Collection<CustomField> getCustomFieldObjectsByName(String name) {
		List<CustomField> found = new ArrayList<>();
		for (CustomField field : fields) {
			if (field.getName().equals(name)) {
				found.add(field);
			}
		}
		return found;
	}
}
