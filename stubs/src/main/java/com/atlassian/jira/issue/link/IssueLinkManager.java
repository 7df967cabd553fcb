// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.link;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Links between issues: source, destination and link type ids. */
public class IssueLinkManager {
	private final List<Long[]> links = new CopyOnWriteArrayList<>();
	private final IssueManager issueManager;
	private final IssueLinkTypeManager linkTypeManager;

	public IssueLinkManager(IssueManager issueManager, IssueLinkTypeManager linkTypeManager) {
		this.issueManager = issueManager;
		this.linkTypeManager = linkTypeManager;
	}

	public LinkCollection getLinkCollection(Issue issue, ApplicationUser user, boolean excludeSystemLinks) {
		// User and excludeSystemLinks are ignored, so all links come back; Jira filters by the
		// user's permissions and can drop system links.
		return getLinkCollectionOverrideSecurity(issue);
	}

	public LinkCollection getLinkCollectionOverrideSecurity(Issue issue) {
		LinkCollection collection = new LinkCollection();
		for (Long[] link : links) {
			IssueLinkType type = linkTypeManager.getIssueLinkType(link[2]);
			if (link[0].equals(issue.getId())) {
				collection.add(type, issueManager.getIssueObject(link[1]), false);
			} else if (link[1].equals(issue.getId())) {
				collection.add(type, issueManager.getIssueObject(link[0]), true);
			}
		}
		return collection;
	}
}
