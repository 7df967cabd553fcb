// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

import java.sql.Timestamp;
import java.util.Collection;

public interface Issue {
	Long getId();
	String getKey();
	String getSummary();
	IssueType getIssueTypeObject();
	Priority getPriorityObject();
	Status getStatusObject();
	Project getProjectObject();
	String getReporterId();
	String getAssigneeId();
	Long getParentId();
	Issue getParentObject();
	Collection<Issue> getSubTaskObjects();
	Long getOriginalEstimate();
	Long getEstimate();
	Long getTimeSpent();
	Collection<Version> getFixVersions();
	Timestamp getDueDate();
	Timestamp getCreated();
	Timestamp getUpdated();
}
