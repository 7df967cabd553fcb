/*
 * Declares the service that keeps each project's artifact sync status record, starts syncs
 * directly or in the background, marks a project for reset, and drives a chunked sync that ends in
 * a SyncStatus.
 */
package com.bravevex.service.sync;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.sync.SyncDetails;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.rmsis.model.enums.SyncStatus;

import java.util.Date;
import java.util.List;

import com.bravevex.service.GenericManager;

public interface RMsisSyncStatusManager extends GenericManager<RMsisSyncStatus, Long> {
	
	public void syncArtifactsforProjectId(Long projId, boolean isAsync);
	
	public void resetArtifactSyncforProjectId(Long projId) throws RMsisException;
	
	/**
	 * Returns true when the stored record was in the reset state; the implementation then sets it
	 * to unsynced instead of applying the given status.
	 */
	public boolean updateSync(Long syncStatusId, SyncStatus status, Date syncDate);
	
	public boolean updateSync(Long syncStatusId, SyncStatus status);
	
	public RMsisSyncStatus createArtifactSyncStatus(Project project, boolean isSynced);
	
	public RMsisSyncStatus getStatusForProjectId(Long projectId);
	
	public void syncArtifactsforProjectsAsync(List<Project> projects);
	
	public void syncArtifactsforProjectId(Long projId, SyncDetails syncDetails);
	
	public void resetSync(Long projectId, Date syncDate);
	
	public SyncStatus syncArtifactsInChunks(RMsisSyncStatus syncStatus, SyncDetails syncDetails) throws RMsisException, JiraSyncException;

}
