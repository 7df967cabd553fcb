/*
 * Moves sync work off the calling thread: Spring runs each method on a named executor, and each
 * method hands straight to the injected SyncRunner. Whole-project syncs use syncThreadPool and
 * return nothing to wait on. Chunk syncs use transactionPool and return their issue count in a
 * Future, so a caller can wait for each chunk in turn.
 */
package com.bravevex.service.sync.impl;

import com.bravevex.jira.sync.SyncDetails;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.service.sync.AsyncProcessor;
import com.bravevex.service.sync.SyncRunner;

import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Purpose: Asynchronous processor to run different sync processes
 * </p>
 *
 */
@Component("asyncProcessor")
public class AsyncProcessorImpl implements AsyncProcessor {
	
	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	private SyncRunner syncRunner;
	
	@Override
	@Async("syncThreadPool")
	public void asyncSyncArtifacts(RMsisSyncStatus syncStatus, SyncDetails syncDetails) {
		if(syncStatus != null){
			if(syncStatus.getProject() != null){
				log.debug("Running Sync for project:"+syncStatus.getProject().getId());
				// Marks the details as asynchronous before the runner reads them.
				syncDetails.setIsAsync(true);
				syncRunner.runSync(syncStatus, syncDetails);
				log.debug("Sync Complete for project:"+syncStatus.getProject().getId());
			}else{
				log.error("Project Id is null in sync status:"+syncStatus.getId());
			}
		}
		else{
			log.debug("RMsisSyncStatus is null");
		}
	}
	
	@Override
	@Async("syncThreadPool")
	public void asyncSyncProjects(List<Project> projects, SyncDetails sd) {
		// Sets the same flag as the single-project path before the whole list goes to the runner.
		sd.setIsAsync(true);
		syncRunner.syncArtifactsforProjects(projects, sd);
	}
	
	@Override
	@Async("transactionPool")
	public Future<Long> asyncsyncartifactsinchunks(RMsisSyncStatus syncStatus,
			SyncDetails syncDetails, Long startIndex, List<Long> syncedList) {
		// The caller blocks on the returned Future, and the count is wrapped in AsyncResult so it
		// can pass back through Spring's async proxy.
		log.debug("New Transaction thread created: projectId: "+syncStatus.getProject().getId()+" startIndex: "+startIndex);
		long noOfIssues = syncRunner.syncArtifactsInChunks(syncStatus, syncDetails, startIndex, syncedList);
		log.debug("Transaction thread complete: projectId:"+syncStatus.getProject().getId()+" noOfIssues:"+noOfIssues);
		return new AsyncResult<Long>(noOfIssues);
	}

}
