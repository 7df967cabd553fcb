// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.ofbiz.core.entity.GenericValue;

/** The issues by id; a new issue gets the next id and the next key of its project. */
public class IssueManager {
	private final Map<Long, MutableIssue> issues = new ConcurrentSkipListMap<>();
	private final Map<Long, Long> lastNumbers = new ConcurrentHashMap<>();
	private long lastId = 9999;

	public MutableIssue getIssueObject(Long id) {
		return id == null ? null : issues.get(id);
	}

	/** The issues of the ids, all of them for null. */
	public List<Issue> getIssueObjects(Collection<Long> ids) {
		List<Issue> list = new ArrayList<>();
		for (MutableIssue issue : issues.values()) {
			if (ids == null || ids.contains(issue.getId())) {
				list.add(issue);
			}
		}
		return list;
	}

	public List<GenericValue> getIssues(Collection<Long> ids) {
		List<GenericValue> list = new ArrayList<>();
		for (Issue issue : getIssueObjects(ids)) {
			Map<String, Object> fields = new HashMap<>();
			// Only four fields are filled, fewer than the issue row Jira returns.
			fields.put("id", issue.getId());
			fields.put("key", issue.getKey());
			fields.put("summary", issue.getSummary());
			fields.put("project", issue.getProjectObject().getId());
			list.add(new GenericValue(fields));
		}
		return list;
	}

	public Collection<Long> getIssueIdsForProject(Long projectId) {
		List<Long> ids = new ArrayList<>();
		for (MutableIssue issue : issues.values()) {
			if (issue.getProjectObject().getId().equals(projectId)) {
				ids.add(issue.getId());
			}
		}
		return ids;
	}

	public void deleteIssueNoEvent(Issue issue) {
		issues.remove(issue.getId());
	}

	/**
	 * Gives the next id (10000 first) and the project's next key number, e.g. ABC-1 then ABC-2,
	 * but unlike Jira runs no workflow and sends no issue event.
	 */
	public synchronized Issue createIssue(ApplicationUser remoteUser, Issue issue) {
		MutableIssue mutable = (MutableIssue) issue;
		Project project = mutable.getProjectObject();
		if (project == null) {
			throw new IllegalArgumentException("No project for the issue");
		}
		mutable.id = ++lastId;
		mutable.key = project.getKey() + "-" + lastNumbers.merge(project.getId(), 1L, Long::sum);
		mutable.created = new Timestamp(System.currentTimeMillis());
		mutable.updated = mutable.created;
		if (mutable.getReporterId() == null) {
			mutable.setReporter(remoteUser);
		}
		issues.put(mutable.id, mutable);
		return mutable;
	}
}
