// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.search;
import com.atlassian.jira.issue.Issue;

import java.util.List;

public class SearchResults {
	private final List<Issue> issues;

	public SearchResults(List<Issue> issues) {
		this.issues = issues;
	}

	public List<Issue> getIssues() {
		return issues;
	}
}
