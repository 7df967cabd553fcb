// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.fields.option;
public class IssueConstantOption {
	private final String id;

	public IssueConstantOption(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
