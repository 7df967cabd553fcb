/*
 * Stateless repository for RMsisSyncStatus that records an artifact sync status for a Project,
 * flagged as initial or not.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.RMsisSyncStatus;

public interface RMsisSyncStatusStatelessRepo extends BaseStatelessRepo<RMsisSyncStatus> {
		public void createArtifactSyncStatus(Project project, boolean isinitialSync);
}
