/*
 * Serves relations stored as generic entity links, identified by the entity type names each
 * subclass returns. Each operation first applies isInvert, which swaps source and target (and, for
 * fetch, the direction flag). The stored link then always runs from getEntityName to
 * getLinkedEntityName, even when callers name the ends the other way. Writes next run
 * validateCreate or validateDelete, which subclasses extend after the editability check, and
 * finally call the link manager. Manager failures are logged at debug and rethrown as
 * GraphQLException with a fixed message.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.exception.RMsisException;
import com.bravevex.service.EntityLinkManager;

import graphql.GraphQLException;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class EntityLinkRAP implements RelationRAP {

	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	EntityLinkManager entityLinkManager;
	
	@Override
	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException {

		// Example with an inverted subclass whose callers pass (baselineId, requirementId, true):
		// the flag becomes false and targetId becomes the baseline id, so the else branch returns
		// the requirement ids linked to that baseline.
		if(isInvert()) {
			bySource = !bySource;
			Long temp = sourceId;
			sourceId = targetId;
			targetId = temp;
		}
		
		if(bySource) {
			try {
				return this.entityLinkManager.getLinkedEntityIds(sourceId, getEntityName(), getLinkedEntityName());
			} catch (RMsisException e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching related ids");
			}
		} else {
			try {
				return this.entityLinkManager.getEntityIdsByLinkedEntityIds(Collections.singletonList(targetId), getEntityName(), getLinkedEntityName());
			} catch (RMsisException e) {
				log.debug("API Error: ", e);
				throw new GraphQLException("Error fetching related ids");
			}
		}
		
	}

	@Override
	public void create(Long sourceId, Long targetId) {
		if(isInvert()) {
			Long temp = sourceId;
			sourceId = targetId;
			targetId = temp;
		}
		
		validateCreate(sourceId, targetId);
		
		try {
			// Many-to-many relations add the link if it is absent; otherwise the manager's update
			// variant is called instead of adding another link.
			if(isManyToMany()) {
				this.entityLinkManager.createIfNotExists(getProjectId(sourceId), sourceId, getEntityName(), targetId, getLinkedEntityName(), true, null);
			} else {
				this.entityLinkManager.updateLinkedEntityIdIfNotExists(getProjectId(sourceId), sourceId, getEntityName(), targetId, getLinkedEntityName(), true, null);
			}
		} catch(RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Error creating relationship");
		}
	}

	@Override
	public void delete(Long sourceId, Long targetId) {
		if(isInvert()) {
			Long temp = sourceId;
			sourceId = targetId;
			targetId = temp;
		}
		
		validateDelete(sourceId, targetId);
		
		try {
			this.entityLinkManager.remove(getProjectId(sourceId), sourceId, getEntityName(), targetId, getLinkedEntityName(), true, null);
		} catch(RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Error deleting relationship");
		}
	}
	
	protected abstract String getEntityName();
	
	protected abstract String getLinkedEntityName();
	
	protected abstract boolean isInvert();
	
	protected abstract boolean isEditable();
	
	protected boolean isManyToMany() { return true; }
	
	/**
	 * Default null for the project id handed to the manager; subclasses that validate the source
	 * entity return its project instead.
	 */
	protected Long getProjectId(Long sourceId) { return null; }
	
	protected void validateCreate(Long sourceId, Long targetId) {
		validateEditable();
	}
	
	protected void validateDelete(Long sourceId, Long targetId) {
		validateEditable();
	}
	
	private void validateEditable() {
		if(!isEditable()) {
			throw new GraphQLException("Editing for this relationship is not allowed");
		}
	}
	
}
