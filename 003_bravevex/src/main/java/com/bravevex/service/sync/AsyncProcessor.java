/*
 * Declares the sync entry points that run on background pool threads: one project's artifact sync,
 * a list of projects, and a single artifact chunk whose count returns through a Future.
 */
package com.bravevex.service.sync;

import com.bravevex.jira.sync.SyncDetails;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;

import java.util.List;
import java.util.concurrent.Future;

public interface AsyncProcessor {
	
	public void asyncSyncArtifacts(RMsisSyncStatus syncStatus, SyncDetails syncDetails);
	
	public void asyncSyncProjects(List<Project> projects, SyncDetails syncDetails);
	
	public Future<Long> asyncsyncartifactsinchunks(RMsisSyncStatus syncStatus, SyncDetails syncDetails, Long startIndex, List<Long> syncedList);

}
