/*
 * Declares the worker that does the actual sync: a full run for one status, a run over several
 * projects, one chunk from a start index that returns its count, and a reset.
 */
package com.bravevex.service.sync;

import com.bravevex.jira.sync.SyncDetails;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;

import java.util.Date;
import java.util.List;

public interface SyncRunner {

	public void runSync(RMsisSyncStatus syncStatus, SyncDetails syncDetails);
	
	public void syncArtifactsforProjects(List<Project> projects, SyncDetails sd);
	
	public long syncArtifactsInChunks(RMsisSyncStatus syncStatus, SyncDetails sd, long startIndex, List<Long> syncedList);
	
	public void resetArtifactSyncforProjectId(RMsisSyncStatus syncStatus, Date commonSyncDate);

}
