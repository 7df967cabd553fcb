/*
 * Syncs Jira artifacts into RMsis projects through a status manager and a session-less Jira sync.
 * runSync marks a status in progress, has the manager sync in chunks, then stores the outcome.
 * When the manager reports a reset and the details are async, runSync calls itself again.
 * syncArtifactsInChunks passes one chunk, with the last-sync time in milliseconds, to the Jira
 * sync. Failures are logged rather than thrown, except for null input to runSync.
 */
package com.bravevex.service.sync.impl;

import com.bravevex.annotation.SingleSync;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.sync.JiraSessionLessSync;
import com.bravevex.jira.sync.SyncDetails;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.rmsis.model.enums.SyncStatus;
import com.bravevex.service.sync.RMsisSyncStatusManager;
import com.bravevex.service.sync.SyncRunner;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("syncRunner")
public class SyncRunnerImpl implements SyncRunner {
	
	private final Log log = LogFactory.getLog(getClass());

	@Autowired
	private JiraSessionLessSync jiraSync;
	
	@Autowired 
	private RMsisSyncStatusManager rmsisSyncStatusManager;
	
	@Override
	@SingleSync(className=RMsisSyncStatus.class, param="syncStatus")
	public void runSync(RMsisSyncStatus syncStatus, SyncDetails syncDetails) {
		
		log.debug("Running Sync");
		
		// Null input is the only case that escapes as an exception; anything thrown after this
		// point is caught and logged below.
		if(syncStatus == null || syncStatus.getProject() == null){
			throw new IllegalArgumentException("RMsisSyncStatus OR ProjectId is Null");
		}
		Long projectId= syncStatus.getProject().getId();
		try {
			
			// Skips the extra write when the passed status already reads in progress.
			if(!SyncStatus.SYNC_IN_PROGRESS.equals(syncStatus.getSyncStatus())) {
				rmsisSyncStatusManager.updateSync(syncStatus.getId(), SyncStatus.SYNC_IN_PROGRESS);
			}
			
			// The time is taken before the chunked sync runs, so updateSync receives the start of
			// this run, not its end.
			Date now = new Date();
			SyncStatus newSyncStatus = rmsisSyncStatusManager.syncArtifactsInChunks(syncStatus, syncDetails);
			
			boolean isReset = rmsisSyncStatusManager.updateSync(syncStatus.getId(), newSyncStatus, now);
			log.debug("Sync Status for projectId: "+projectId+ " "+ syncStatus.getSyncStatus());
			// A rerun after a reset happens inline only for async details. Each further reset
			// nests another call on the same stack.
			if(isReset && syncDetails.isAsync()) {
				log.debug("Resync start for projectId: "+projectId);
				runSync(syncStatus, syncDetails);
				log.debug("Resync ends for projectId: "+projectId);
			} else if(isReset) {
				// Synchronous callers get only this log line and nothing reruns, so the resync has
				// to be started by hand.
				log.debug("Resync not started, start it manually" + projectId);
			}

		} catch (RMsisException e) {
			log.error("Could not sync artifacts for projectId:"+projectId, e);
		} catch (JiraSyncException e) {
			log.error("Could not sync artifacts for projectId:"+projectId, e);
		} catch (Exception e) {
			log.error("Error Occurred in Sync",e);
		}
		log.debug("Sync Complete for project:"+projectId);
		log.debug("Sync Complete ");
		
	}
	
	@Override
	public void syncArtifactsforProjects(List<Project> projects, SyncDetails syncDetails) { 
		
		try{
			if(projects == null || projects.isEmpty()){
					return ;
			}
		
			for (Project project : projects) {
				if(project.getId()!=null) {
					// The inner catch keeps one failing project from stopping the rest. Projects
					// with a null id are skipped without a log entry.
					try {
						rmsisSyncStatusManager.syncArtifactsforProjectId(project.getId(), syncDetails);
					} catch (Exception e) {
						log.error("Could not sync artifacts for projectId:"+project.getId(), e);
					}
				}
			}
			
			
		}catch(Exception e){
			log.error("Could not complete Projects Issues Sync ", e); 
			
		}
		
	}
	
	@Override
	/**
	 * Syncs one chunk of Jira artifacts starting at startIndex.
	 * Returns -1 on failure.
	 */
	public long syncArtifactsInChunks(RMsisSyncStatus syncStatus, SyncDetails syncDetails, long startIndex, List<Long> syncedList) {
		
		log.debug("Running Sync from:"+startIndex);
		
		if(syncStatus == null || syncStatus.getProject() == null){
			log.error("RMsisSyncStatus OR ProjectId is Null");
			return -1;
		}
		
		Long projectId= syncStatus.getProject().getId();
		try {
			
			
			// A status that has never been synced passes 0, the epoch, as its last-sync time.
			Long lastSyncedTime = 0L;
			
			if(syncStatus.getLastSync()!=null){
				lastSyncedTime = syncStatus.getLastSync().getTime();
			}
			
			
			// Returns the Jira sync's value for this chunk. Any exception falls through to the -1
			// at the end.
			return jiraSync.syncJiraArtifactsInChunks(projectId, lastSyncedTime,syncDetails,startIndex,syncedList);
				
		} catch (RMsisException e) {
			log.error("Could not sync artifacts for projectId:"+projectId, e);
		} catch (JiraSyncException e) {
			log.error("Could not sync artifacts for projectId:"+projectId, e);
		} catch (Exception e) {
			log.error("Error Occurred in Sync",e);
		}
		
		return -1;
		
	}
	
	@Override
	@SingleSync(className=RMsisSyncStatus.class, param="syncStatus")
	public void resetArtifactSyncforProjectId(RMsisSyncStatus syncStatus, Date lastSyncDate) {
		
		// Null input is ignored without logging here, unlike runSync, which throws.
		if(syncStatus == null || syncStatus.getProject() == null){
			return;
		}
		
		Long projectId= syncStatus.getProject().getId();
		rmsisSyncStatusManager.resetSync(projectId, lastSyncDate);
	}
}
