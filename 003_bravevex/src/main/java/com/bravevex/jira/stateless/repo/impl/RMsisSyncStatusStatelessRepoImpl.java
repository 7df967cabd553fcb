/*
 * Records the Jira artifact sync state of a project as a new RMsisSyncStatus row. The row takes
 * the project's issues sync date as its last sync time and takes SYNCED or UNSYNCED from the flag.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.RMsisSyncStatusStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.rmsis.model.enums.SyncStatus;
import com.bravevex.rmsis.model.enums.SyncType;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class RMsisSyncStatusStatelessRepoImpl extends BaseStatelessRepoImpl<RMsisSyncStatus> implements RMsisSyncStatusStatelessRepo {

	@Autowired
	StatelessSessionFactory statelessSessionFactory;
	
    @Override
    public void createArtifactSyncStatus(Project project, boolean isSynced) {
        if (project != null) {
            RMsisSyncStatus rmsisSyncStatus = new RMsisSyncStatus();
            rmsisSyncStatus.setProject(project);
 
            // A null sync date becomes time zero (new Date(0), the epoch), so the row always
            // carries a last sync value.
            if(project.getIssuesSyncDate() != null) {
                rmsisSyncStatus.setLastSync(project.getIssuesSyncDate());
            } else {
                rmsisSyncStatus.setLastSync(new Date(0));
            }
            if (isSynced) {
                rmsisSyncStatus.setSyncStatus(SyncStatus.SYNCED);
            }
            else {
                rmsisSyncStatus.setSyncStatus(SyncStatus.UNSYNCED);
            }
            // The sync type is fixed here, and this method writes no other type.
            rmsisSyncStatus.setSyncType(SyncType.SYNC_JIRA_ARTIFACT);

            insert(rmsisSyncStatus);
        } else {
            // A null project is only logged, and no row is inserted.
            log.error("Project is undefined, cannot create Sync Status");
        }
    }

}
