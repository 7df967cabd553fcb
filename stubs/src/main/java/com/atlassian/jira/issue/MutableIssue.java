// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An issue; its constants, project, parent and sub-tasks are looked up as Jira's issue does. */
public class MutableIssue implements Issue {
	Long id;
	String key;
	Timestamp created;
	Timestamp updated;
	private String summary;
	private String description;
	private Long projectId;
	private String issueTypeId;
	private String priorityId;
	private String statusId;
	private String reporterId;
	private String assigneeId;
	private Long parentId;
	private Long originalEstimate;
	private Long estimate;
	private Long timeSpent;
	private Timestamp dueDate;
	private final List<Version> fixVersions = new ArrayList<>();
	private final Map<CustomField, Object> customFieldValues = new HashMap<>();

	public Long getId() { return id; }
	public String getKey() { return key; }
	public String getSummary() { return summary; }
	public String getDescription() { return description; }
	public String getReporterId() { return reporterId; }
	public String getAssigneeId() { return assigneeId; }
	public Long getParentId() { return parentId; }
	public Long getOriginalEstimate() { return originalEstimate; }
	public Long getEstimate() { return estimate; }
	public Long getTimeSpent() { return timeSpent; }
	public Collection<Version> getFixVersions() { return fixVersions; }
	public Timestamp getDueDate() { return dueDate; }
	public Timestamp getCreated() { return created; }
	public Timestamp getUpdated() { return updated; }

	public IssueType getIssueTypeObject() {
		return ComponentAccessor.getComponent(ConstantsManager.class).getIssueType(issueTypeId);
	}

	public Priority getPriorityObject() {
		return ComponentAccessor.getComponent(ConstantsManager.class).getPriorityObject(priorityId);
	}

	public Status getStatusObject() {
		return ComponentAccessor.getComponent(ConstantsManager.class).getStatusObject(statusId);
	}

	public Project getProjectObject() {
		return ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId);
	}

	public Issue getParentObject() {
		return ComponentAccessor.getComponent(IssueManager.class).getIssueObject(parentId);
	}

	/**
	 * Jira's issue reads its sub-tasks through sub-task links; this stub instead asks the
	 * IssueManager for issues and keeps those whose parent id equals this issue's id.
	 */
	public Collection<Issue> getSubTaskObjects() {
		List<Issue> children = new ArrayList<>();
		for (Issue issue : ComponentAccessor.getComponent(IssueManager.class).getIssueObjects(null)) {
			if (id.equals(issue.getParentId())) {
				children.add(issue);
			}
		}
		return children;
	}

	public void setProjectId(Long projectId) { this.projectId = projectId; }
	public void setSummary(String summary) { this.summary = summary; }
	public void setDescription(String description) { this.description = description; }
	public void setIssueTypeId(String issueTypeId) { this.issueTypeId = issueTypeId; }
	public void setPriorityId(String priorityId) { this.priorityId = priorityId; }
	public void setStatusId(String statusId) { this.statusId = statusId; }
	/**
	 * Jira's issue can read such a value back with getCustomFieldValue; this stub only stores it
	 * in a map and offers no getter for it.
	 */
	public void setCustomFieldValue(CustomField field, Object value) { customFieldValues.put(field, value); }

	public void setReporter(ApplicationUser reporter) {
		reporterId = reporter == null ? null : reporter.getKey();
	}
}
