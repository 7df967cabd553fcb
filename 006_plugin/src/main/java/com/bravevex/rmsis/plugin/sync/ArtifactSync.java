/*
 * Declares operations that move, create or update, and delete an artifact for a Jira issue and
 * user, each returning a raw map.
 */
package com.bravevex.rmsis.plugin.sync;

import com.atlassian.jira.issue.Issue;
import com.bravevex.rmsis.plugin.user.User;

import java.util.Map;

public interface ArtifactSync {

	public Map moveArtifact(Issue issue, final User user);
	
	public Map createOrUpdateArtifact(Issue issue, final User user);
	
	public Map deleteArtifact(Issue issue, final User user);
}
