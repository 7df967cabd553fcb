/*
 * Manages dependencies between requirements through the dependency manager rather than the link
 * store. With bySource, fetch returns the requirements depending on sourceId; otherwise it returns
 * the dependencies of targetId. Create and delete both require MANAGE_TRACEABILITY in each
 * requirement's project, and both refuse a locked source when configuration forbids linking to
 * committed requirements. Create also walks the dependents chain of the source and rejects a
 * target already in it.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.webapp.event.EventSource;

import graphql.GraphQLException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RequirementDependencyRAP implements RelationRAP {

	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	RequirementDependencyManager requirementDependencyManager;
	
	@Autowired
	InputValidators validators;
	
	@Autowired
	SecurityHelper security;
	
	@Autowired
	ConfigManager configManager;
	
	@Override
	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException {

		if(bySource) {
			return requirementDependencyManager.getDependentIdsByDependencyIds(Collections.singleton(sourceId));
		} else {
			return requirementDependencyManager.getDependencyIdsByRequirementIds(Collections.singletonList(targetId));
		}
		
	}

	@Override
	public void create(Long sourceId, Long targetId) {
		validateCreate(sourceId, targetId);
		
		try {
			requirementDependencyManager.createIfNotExists(sourceId, targetId, EventSource.RMT);
		} catch(RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Unable to create requirement dependency: " + e.getMessage());
		}
	}

	@Override
	public void delete(Long sourceId, Long targetId) {
		
		// Delete runs only the shared checks, not the chain walk done for create.
		validate(sourceId, targetId);
		
		try {
			requirementDependencyManager.remove(sourceId, targetId);
		} catch(RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Unable to delete requirement dependency: " + e.getMessage());
		}
		
	}

	private void validate(Long sourceId, Long targetId) {
		Requirement sourceRequirement = validators.validateRequirement(sourceId);
		Requirement targetRequirement = validators.validateRequirement(targetId);
		
		Long sourceProjectId = sourceRequirement.getProjectId();
		Long targetProjectId = targetRequirement.getProjectId();
		
		if(!security.hasPermission(sourceProjectId, Permission.MANAGE_TRACEABILITY) || !security.hasPermission(targetProjectId, Permission.MANAGE_TRACEABILITY)) {
			throw new GraphQLException("You do not have permission to update requirement dependency");
		}
		
		// The lock check applies to the source only; the target requirement may be locked.
		if(sourceRequirement.getIsLocked() && configManager.isNotAllowLinkToCommittedRequirement()) {
			throw new GraphQLException("Adding dependency is not allowed to committed requirement");
		}
		
	}
	
	private void validateCreate(Long sourceId, Long targetId) {
		validate(sourceId, targetId);
		
		// unbindable holds every id seen so far, starting with the source, so linking a
		// requirement to itself is also rejected.
		Set<Long> unbindable = new HashSet<Long>();
		unbindable.add(sourceId);
		
		Set<Long> cache = new HashSet<Long>();
		cache.add(sourceId);
		 
		// collect every requirement transitively dependent on the source to prevent cycles
		do {
			// Each pass adds the dependents of the current frontier, drops ids already seen and
			// records the rest, stopping when a pass finds nothing new. Example: with dependents
			// 1→{2}, 2→{3} and 3→{}, starting from source 1 the frontier goes {2}, {3}, {}.
			// unbindable ends as {1,2,3}, so target 3 is refused.
			cache.addAll(requirementDependencyManager.getDependentIdsByDependencyIds(cache));
			cache.removeAll(unbindable);
			unbindable.addAll(cache);
			
		} while(!cache.isEmpty());
		
		if(unbindable.contains(targetId)) {
			throw new GraphQLException("This link is not possible as target is already present in source dependency chain");
		}
		
	}
}
