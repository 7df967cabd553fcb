// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue;
public class IssueFactory {
	public MutableIssue getIssue() {
		return new MutableIssue();
	}
}
