// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.issuetype;
import com.atlassian.jira.issue.IssueConstant;

public class IssueType extends IssueConstant {
	public IssueType(String id, String name, String description) {
		super(id, name, description);
	}
}
