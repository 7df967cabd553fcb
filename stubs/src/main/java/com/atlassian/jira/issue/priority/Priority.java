// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.priority;
import com.atlassian.jira.issue.IssueConstant;

public class Priority extends IssueConstant {
	public Priority(String id, String name, String description) {
		super(id, name, description);
	}
}
