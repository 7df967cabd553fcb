/*
 * Declares the create/update, delete and move operations that send a Jira issue change to RMsis,
 * each returning a result map.
 */
package com.bravevex.rmsis.plugin.sync;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.user.User;

import java.util.Map;

public interface RequirementSync {
	Map moveArtifact(Issue issue, User user);

	Map createOrUpdateArtifact(Issue issue, User user);

	Map deleteArtifact(Issue issue, User user);
}
