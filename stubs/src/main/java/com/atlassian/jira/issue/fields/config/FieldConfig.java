// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.fields.config;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The configuration of an issue type scheme: the ids of its issue types. */
public class FieldConfig {
	private final List<String> issueTypeIds = new CopyOnWriteArrayList<>();

	public List<String> getIssueTypeIds() {
		return issueTypeIds;
	}
}
