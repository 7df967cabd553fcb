package com.bravevex.dao.sync;

import com.bravevex.dao.BaseDao;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.rmsis.model.enums.SyncType;

/**
 * An interface that provides CRUD operations for RMsisSyncStatus.
 *
 */

public interface RMsisSyncStatusDao extends BaseDao<RMsisSyncStatus, Long> {

	/**
	 * Status of one sync type for a project. The implementation returns null unless exactly one
	 * row matches.
	 */
	RMsisSyncStatus getByProjectId(Long projectId, SyncType syncType);

	/**
	 * gets the sync status and refreshes it from the database
	 *
	 * @param id
	 * @return
	 */
	public RMsisSyncStatus getFromDB(Long id);
}
