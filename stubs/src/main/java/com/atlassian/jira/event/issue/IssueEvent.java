// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.event.issue;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import org.ofbiz.core.entity.GenericValue;

/**
 * Holds no comment, worklog or params here, unlike Jira's IssueEvent.
 */
public class IssueEvent {
	private final Issue issue;
	private final ApplicationUser user;
	private final GenericValue changeLog;
	private final Long eventTypeId;

	public IssueEvent(Issue issue, ApplicationUser user, GenericValue changeLog, Long eventTypeId) {
		this.issue = issue;
		this.user = user;
		this.changeLog = changeLog;
		this.eventTypeId = eventTypeId;
	}

	public Issue getIssue() {
		return issue;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public GenericValue getChangeLog() {
		return changeLog;
	}

	public Long getEventTypeId() {
		return eventTypeId;
	}
}
