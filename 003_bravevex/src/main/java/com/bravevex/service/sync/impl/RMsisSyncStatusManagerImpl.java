/*
 * Keeps the per-project SYNC_JIRA_ARTIFACT status record and starts syncs against it. Sync details
 * are filled from the session, then the syncRunner bean runs the sync on the current thread, or
 * the asyncProcessor bean runs it in the background. A reset marks the record SYNC_RESET with an
 * earlier time. The next updateSync turns it back to UNSYNCED, and a chunked sync that finishes
 * while the record is still marked removes artifacts outside the synced list.
 */
package com.bravevex.service.sync.impl;

import com.bravevex.dao.sync.RMsisSyncStatusDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.sync.SyncDetails;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.rmsis.model.enums.SyncStatus;
import com.bravevex.rmsis.model.enums.SyncType;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.sync.AsyncProcessor;
import com.bravevex.service.sync.RMsisSyncStatusManager;
import com.bravevex.service.sync.SyncRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.servlet.http.HttpSession;

import com.bravevex.service.impl.GenericManagerImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Purpose: Sync Status manager class
 * </p>
 * 
 */
@Service("rmsisSyncStatusManager")
public class RMsisSyncStatusManagerImpl extends GenericManagerImpl<RMsisSyncStatus, Long> implements
		RMsisSyncStatusManager {
	
	/**
	 * With a value of 2, a failed chunk is submitted once more, and a second failure in a row ends
	 * the chunk loop.
	 */
	private static final int MAX_RETRIES = 2;
	
	@Autowired
	private RMsisSyncStatusDao rmsisSyncStatusDao;
	
	@Autowired
	private ApplicationContext applicationContext;
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private HttpSession session;
	
	@Autowired
	public RMsisSyncStatusManagerImpl(RMsisSyncStatusDao rmsisSyncStatusDao) {
		super(rmsisSyncStatusDao);
	}
	
	public void syncArtifactsforProjectId(Long projId, boolean isAsync){
		RMsisSyncStatus rmsisSyncStatus;
		if(projId != null && projId > 0){
			rmsisSyncStatus=rmsisSyncStatusDao.getByProjectId(projId, SyncType.SYNC_JIRA_ARTIFACT);
			if(rmsisSyncStatus != null){
				syncArtifacts(rmsisSyncStatus, isAsync);
			}
			else{
				log.debug("RMsis sync status unknown for projectId "+projId);
			}
		}
	}
	
	private void syncArtifacts(RMsisSyncStatus rmsisSyncStatus, boolean isAsync){
		
		SyncDetails syncDetails=new SyncDetails();
		// Details are read from the session here, on the request thread, before any work is handed
		// to a pool thread.
		syncDetails.fillSyncDetails(session);
		
		if(isAsync){
			asyncArtifactSync(rmsisSyncStatus, syncDetails);
		}
		else{
			artifactSync(rmsisSyncStatus, syncDetails);
		}
	}
	
	public void resetArtifactSyncforProjectId(Long projId) throws RMsisException{
		if(projId != null && projId > 0){
			Project project = projectManager.get(projId);
			// A null enabled flag counts as disabled, so only a project that is explicitly enabled
			// can be reset; the exception carries the project name.
			if(project.getIsEnabled() == null || !project.getIsEnabled()){
				throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
			}
			// Falls back to the epoch, new Date(0), when the project has no issue sync date, the
			// same default used when a record is created.
			Date commonSyncDate = project.getIssuesSyncDate() != null ? project.getIssuesSyncDate() : new Date(0);
			resetSync(projId, commonSyncDate);
			log.debug("Reset sync time to "+commonSyncDate);
		}
	}
	
	public void syncArtifactsforProjectId(Long projId, SyncDetails syncDetails){
		RMsisSyncStatus rmsisSyncStatus;
		if(projId != null && projId > 0 && syncDetails != null){
			rmsisSyncStatus=rmsisSyncStatusDao.getByProjectId(projId, SyncType.SYNC_JIRA_ARTIFACT);
			if(rmsisSyncStatus != null){
				artifactSync(rmsisSyncStatus, syncDetails);
			}
			else{
				log.debug("RMsis sync status unknown for projectId "+projId);
			}
		}
	}
	
	private void asyncArtifactSync(RMsisSyncStatus rmsisSyncStatus, SyncDetails syncDetails){
		AsyncProcessor asyncProcessor;

		try {
			// Fetching the bean from the context, rather than calling a local method, routes the
			// call through Spring's proxy, so @Async hands it to a pool thread and this method
			// returns at once.
			asyncProcessor = applicationContext.getBean("asyncProcessor", AsyncProcessor.class);
			asyncProcessor.asyncSyncArtifacts(rmsisSyncStatus, syncDetails);
		} catch (BeansException be) {
			log.error("AsyncProcessor could not be Instantiated. Artifact Sync Failed", be);
		}
	}
	
	private void artifactSync(RMsisSyncStatus rmsisSyncStatus, SyncDetails syncDetails){
		SyncRunner syncRunner;
		
		try {
			syncRunner = applicationContext.getBean("syncRunner", SyncRunner.class);
			syncRunner.runSync(rmsisSyncStatus, syncDetails);
		} catch (BeansException be) {
			log.error("SyncRunner could not be Instantiated. ArtifactSync Failed", be);
		}
	}
	
	public boolean updateSync(Long id, SyncStatus status, Date syncDate) {
		
		// Stays false unless the record was in SYNC_RESET; a null id or status returns false
		// without touching the database.
		boolean isReset=false;
		
		if(id==null || status==null){
			return isReset;
		}
		
		RMsisSyncStatus rmsisSyncStatus=rmsisSyncStatusDao.getFromDB(id);
		
		// On the normal path the status is always applied, but lastSync moves only for a SYNCED
		// update that carries a date; for example, updateSync(id, SYNCED) leaves lastSync
		// unchanged.
		if(!SyncStatus.SYNC_RESET.equals(rmsisSyncStatus.getSyncStatus())){
			if(SyncStatus.SYNCED.equals(status) && syncDate != null){	// if syncDate is not null then use that date only
				rmsisSyncStatus.setLastSync(syncDate);
			}
			rmsisSyncStatus.setSyncStatus(status);
		}
		else{
			log.debug("Resetting sync status for projectId:"+rmsisSyncStatus.getProject().getId()+" syncTime:"+rmsisSyncStatus.getLastSync());
			// A pending reset wins over the requested status: the record becomes UNSYNCED, keeps
			// the reset lastSync, and returns true.
			rmsisSyncStatus.setSyncStatus(SyncStatus.UNSYNCED);
			isReset=true;
		}
		rmsisSyncStatusDao.save(rmsisSyncStatus);
		
		return isReset;
	}
	
	public boolean updateSync(Long id, SyncStatus status) {
		return updateSync(id, status, null);
	}
	
	public RMsisSyncStatus createArtifactSyncStatus(Project project, boolean isSynced) {
		
		if(project != null){
			RMsisSyncStatus rmsisSyncStatus=new RMsisSyncStatus();
			rmsisSyncStatus.setProject(project);
			
			if(project.getIssuesSyncDate() != null){
				rmsisSyncStatus.setLastSync(project.getIssuesSyncDate());
			}
			else{
				rmsisSyncStatus.setLastSync(new Date(0));
			}
			if(isSynced){
				rmsisSyncStatus.setSyncStatus(SyncStatus.SYNCED);
			}
			else{
				rmsisSyncStatus.setSyncStatus(SyncStatus.UNSYNCED);
			}
			rmsisSyncStatus.setSyncType(SyncType.SYNC_JIRA_ARTIFACT);
			rmsisSyncStatusDao.save(rmsisSyncStatus);
			return rmsisSyncStatus;
		}
		
		log.error("Project is undefined, cannot create Sync Status");
		return null;
	}

	public RMsisSyncStatus getStatusForProjectId(Long projectId) {
		if(projectId != null && projectId > 0)
			return rmsisSyncStatusDao.getByProjectId(projectId, SyncType.SYNC_JIRA_ARTIFACT);
		return null;
	}
	
	public void syncArtifactsforProjectsAsync(List<Project> projects){
		AsyncProcessor asyncProcessor;
		try {
			SyncDetails syncDetails=new SyncDetails();
			syncDetails.fillSyncDetails(session);
			asyncProcessor = applicationContext.getBean("asyncProcessor", AsyncProcessor.class);
			asyncProcessor.asyncSyncProjects(projects, syncDetails);
		} catch (Exception e) {
			log.error("Asynchronous jira issue sync could not start successfully", e);
		}
	}
	
	public void resetSync(Long projectId, Date syncTime){
		RMsisSyncStatus syncStatus = rmsisSyncStatusDao.getByProjectId(projectId, SyncType.SYNC_JIRA_ARTIFACT);
		if(syncStatus != null){
			// Only marks the record; the next updateSync and the chunked sync act on SYNC_RESET,
			// and no sync starts here.
			syncStatus.setSyncStatus(SyncStatus.SYNC_RESET);
			syncStatus.setLastSync(syncTime);
			rmsisSyncStatusDao.save(syncStatus);
			log.debug("Resetting sync time to:"+syncTime);
		}
		else{
			log.error("RMsisSyncStatus not found for projectId:"+projectId);
		}
	}
	
	/**
	 * Runs the sync in consecutive chunks on transactionPool, one chunk at a time, and turns the
	 * last chunk's count into SYNCED or UNSYNCED.
	 */
	public SyncStatus syncArtifactsInChunks(RMsisSyncStatus syncStatus, SyncDetails syncDetails) throws RMsisException, JiraSyncException{
		
		SyncStatus syncResult;
		long startIndex=0;
		int retries=0;
		Long noOfIssues;
		// The same list instance goes to every chunk, and afterwards it names the artifacts to
		// keep when a reset is cleaned up.
		List<Long> syncedList=new ArrayList<Long>();
		
		try {
			AsyncProcessor asyncProcessor = applicationContext.getBean("asyncProcessor", AsyncProcessor.class);
			do{
				Future<Long> result = asyncProcessor.asyncsyncartifactsinchunks(syncStatus, syncDetails, startIndex, syncedList);
				// Blocks until the chunk finishes, so chunks never overlap even though each one
				// runs on a pool thread.
				noOfIssues= result.get();
				if(noOfIssues == null || noOfIssues < 0){
					// A null or negative count marks the chunk as failed; startIndex does not
					// move, so the same chunk is submitted again.
					retries++;
				}
				else{
					// A successful chunk advances the start and clears failures. For example,
					// counts 1000, 1000 and 250 from a start of 0 give starts of 0, 1000 and 2000,
					// and the loop ends after 250 because it is under 1000.
					startIndex+=noOfIssues;
					retries=0;
				}
			}while((retries > 0 && retries < MAX_RETRIES) || (noOfIssues != null && noOfIssues >= 1000L));	// retry a failed chunk up to MAX_RETRIES, continue while full batches come back
			log.info("Sync status is: "+syncStatus.getSyncStatus().name());
			// Cleanup runs only when the final chunk succeeded, so a run that ended on failures
			// removes nothing.
			if(SyncStatus.SYNC_RESET.equals(syncStatus.getSyncStatus()) && noOfIssues != null && noOfIssues >= 0){	// remove artifacts that were not synced in this run
				log.info("Removing non synced artifacts");
				ArtifactManager artifactManager = (ArtifactManager) applicationContext.getBean("artifactManager");
				artifactManager.removeForProjectExcept(syncStatus.getProject().getId(), syncedList);
			}
			// The loop ends only on a count under 1000 or on failures, so this gives SYNCED
			// exactly when the last chunk succeeded: 250 gives SYNCED, and null gives UNSYNCED.
			if(noOfIssues != null && noOfIssues >= 0 && noOfIssues < 1000L) {
				syncResult = SyncStatus.SYNCED;
			} else {
				syncResult = SyncStatus.UNSYNCED;
			}
		} catch (Exception e) {
			log.error("Asynchronous jira issue sync could not start successfully", e);
			syncResult = SyncStatus.UNSYNCED;
		}
		return syncResult;
	}
	
}
