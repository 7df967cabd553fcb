/*
 * Service contract for BaselineEntity records that adds a fill operation and a batch
 * saveOrUpdateAll. The fill operation takes the entity, linked entity, baseline and source ids.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.BaselineEntity;

import java.util.List;

public interface BaselineEntityManager extends GenericManager<BaselineEntity, Long> {
	BaselineEntity fill(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long baselineId, Long sourceEntityId) throws RMsisException;

	void saveOrUpdateAll(List<BaselineEntity> bes);
}
