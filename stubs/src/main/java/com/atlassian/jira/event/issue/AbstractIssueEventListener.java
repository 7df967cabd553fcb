// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.event.issue;
public abstract class AbstractIssueEventListener {
	public String getDescription() {
		return getClass().getName();
	}

	public boolean isUnique() {
		return false;
	}

	public boolean isInternal() {
		return false;
	}

	public void workflowEvent(IssueEvent event) {
	}
}
