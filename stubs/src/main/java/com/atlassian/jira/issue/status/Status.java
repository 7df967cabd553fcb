// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.status;
import com.atlassian.jira.issue.IssueConstant;

public class Status extends IssueConstant {
	public Status(String id, String name, String description) {
		super(id, name, description);
	}
}
