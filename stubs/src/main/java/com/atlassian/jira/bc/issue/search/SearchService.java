// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.bc.issue.search;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

/** Runs a query over the issues in id order, one page of them. */
public class SearchService {
	private final IssueManager issueManager;

	public SearchService(IssueManager issueManager) {
		this.issueManager = issueManager;
	}

	public SearchResults searchOverrideSecurity(ApplicationUser user, Query query, PagerFilter pager) {
		List<Issue> found = new ArrayList<>();
		for (Issue issue : issueManager.getIssueObjects(null)) {
			if ((query.projectId == null || query.projectId.equals(issue.getProjectObject().getId()))
					&& (query.updatedAfter == null || !issue.getUpdated().before(query.updatedAfter))) {
				found.add(issue);
			}
		}
		int from = Math.min(pager.getStart(), found.size());
		int to = pager.getMax() < 0 ? found.size() : Math.min(from + pager.getMax(), found.size());
		return new SearchResults(new ArrayList<>(found.subList(from, to)));
	}
}
