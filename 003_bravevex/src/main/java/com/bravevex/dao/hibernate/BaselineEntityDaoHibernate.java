/*
 * Builds and batch-saves BaselineEntity rows. Each row ties an entity and a linked entity, with
 * their type ids, to a baseline and an optional source entity.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.BaselineEntityDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.BaselineEntity;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.EntityTypeManager;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("baselineEntityDao")
public class BaselineEntityDaoHibernate extends BaseDaoHibernate<BaselineEntity, Long> implements BaselineEntityDao{

	@Autowired
	EntityTypeManager entityTypeManager; 

	@Autowired
	BaselineManager baselineManager;
	
	@Autowired
	ChangeGroupManager changeGroupManager;
	
	
	public BaselineEntityDaoHibernate() {
        super(BaselineEntity.class);
    }
	
	/**
	 * Returns an unsaved instance. Every id except sourceEntityId must be non-null and positive,
	 * else "Invalid arguments." is thrown; sourceEntityId may be null.
	 */
	@Override
	public BaselineEntity fill(Long entityId, Long entityTypeId, Long linkedEntityId, Long linkedEntityTypeId, Long baselineId, Long sourceEntityId) throws RMsisException{
		if(entityId == null || entityTypeId == null || linkedEntityTypeId == null || linkedEntityId == null || baselineId == null || entityId <= 0L || entityTypeId <= 0L || linkedEntityId <= 0L || linkedEntityTypeId <= 0L || baselineId <= 0L){
			throw new RMsisException("Invalid arguments.");
		}
		
		BaselineEntity be = new BaselineEntity();
		be.setEntityId(entityId);
		be.setEntityTypeId(entityTypeId);
		be.setLinkedEntityId(linkedEntityId);
		be.setLinkedEntityTypeId(linkedEntityTypeId);
		be.setBaselineId(baselineId);
		be.setSourceEntityId(sourceEntityId);
		
		return be;
	}

	/**
	 * Stamps each entity with the current time as updatedAt, then delegates to the base
	 * saveOrUpdateAll. A null or empty list saves nothing.
	 */
	@Override
	public void saveOrUpdateAll(List<BaselineEntity> bes) {
		if(bes != null && !bes.isEmpty()){
			for(BaselineEntity be: bes){
				be.setUpdatedAt(new Date());
			}
			super.saveOrUpdateAll(bes);
		}
	}

}
