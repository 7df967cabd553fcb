/*
 * Manages baseline entity records, delegating to the BaselineEntityDao. The DAO fills a record
 * from entity, linked entity, baseline and source ids, and saves or updates a batch.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.BaselineEntityDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.BaselineEntity;
import com.bravevex.service.BaselineEntityManager;

import java.util.List;

public class BaselineEntityManagerImpl extends GenericManagerImpl<BaselineEntity, Long> implements BaselineEntityManager {

	private final BaselineEntityDao baselineEntityDao;

	public BaselineEntityManagerImpl(BaselineEntityDao baselineEntityDao) {
		super(baselineEntityDao);
		this.baselineEntityDao = baselineEntityDao;
	}

	/**
	 * Every id reaches the DAO unchanged, and any RMsisException it throws propagates to the
	 * caller.
	 */
	public BaselineEntity fill(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long baselineId, Long sourceEntityId) throws RMsisException {
		return baselineEntityDao.fill(entityId, entityTypeId, linkedEntityId, linkedEntityTypeId, baselineId, sourceEntityId);
	}

	public void saveOrUpdateAll(List<BaselineEntity> bes) {
		baselineEntityDao.saveOrUpdateAll(bes);
	}
}
