// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.config;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue types, priorities and statuses; the collections it returns are the ones it holds. */
public class ConstantsManager {
	private final List<IssueType> issueTypes = new CopyOnWriteArrayList<>();
	private final List<Priority> priorities = new CopyOnWriteArrayList<>();
	private final List<Status> statuses = new CopyOnWriteArrayList<>();

	public Collection<IssueType> getAllIssueTypeObjects() {
		return issueTypes;
	}

	public Collection<Priority> getPriorities() {
		return priorities;
	}

	public Collection<Status> getStatuses() {
		return statuses;
	}

	public IssueType getIssueType(String id) {
		return find(issueTypes, id);
	}

	public Priority getPriorityObject(String id) {
		return find(priorities, id);
	}

	public Status getStatusObject(String id) {
		return find(statuses, id);
	}

	/**
	 * Ignores sequence, style and icon URL and takes the next id from 10000 up, e.g. 10000 beside
	 * ids 1 to 5; Jira also stores the style and icon.
	 */
	public synchronized IssueType insertIssueType(String name, Long sequence, String style, String description, String iconUrl) {
		long id = 10000;
		for (IssueType type : issueTypes) {
			id = Math.max(id, Long.parseLong(type.getId()) + 1);
		}
		IssueType type = new IssueType(String.valueOf(id), name, description);
		issueTypes.add(type);
		return type;
	}

	private static <T extends IssueConstant> T find(List<T> constants, String id) {
		for (T constant : constants) {
			if (constant.getId().equals(id)) {
				return constant;
			}
		}
		return null;
	}
}
