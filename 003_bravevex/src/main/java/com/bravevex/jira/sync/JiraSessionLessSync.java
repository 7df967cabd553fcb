/*
 * Declares how issues of one project are pulled from a remote service and stored as artifacts. The
 * endpoint and key come from a SyncDetails object.
 */
package com.bravevex.jira.sync;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;

import java.util.List;

public interface JiraSessionLessSync {
	
	public static final String KEY = "key";
	public static final String INTERNAL_URL = "jiraInternalUrl";
	/**
	 * Sent as maxResults, so it is the page size of each chunked fetch.
	 */
	public static final long MAX_ISSUES_FETCH = 1000L;

	@Deprecated
	public void syncJiraArtifacts(Long projectId, Long fromTimestamp, SyncDetails syncDetails) throws RMsisException, JiraSyncException;

    /**
     * Returns how many issues were fetched in this chunk and adds the stored artifact ids to
     * syncedList.
     */
    public long syncJiraArtifactsInChunks(Long projectId, Long fromTimestamp, SyncDetails syncDetails, long startIndex,
            List<Long> syncedList) throws RMsisException, JiraSyncException;
}
