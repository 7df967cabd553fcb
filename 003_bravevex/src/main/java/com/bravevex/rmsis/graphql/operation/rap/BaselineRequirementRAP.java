/*
 * Exposes the requirement–baseline relation through the link base class, with callers passing the
 * baseline as source and the requirement as target. Because isInvert returns true, fetch swaps the
 * ids and the direction flag before querying the generic link store. Create and delete are
 * overridden here: they swap the ids themselves and then call the requirement manager's baseline
 * methods instead of the base link calls. Every write first runs the base editability check, then
 * this class's checks that the requirement is planned and shares a project with the baseline.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.RequirementManager;

import graphql.GraphQLException;

import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BaselineRequirementRAP extends EntityLinkRAP {

	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	RelatedValidators relatedValidators;
	
	@Autowired
	InputValidators validators;
	
	@Autowired
	SecurityHelper security;
	
	@Autowired
	RequirementManager requirementManager;
	
	@Override
	protected String getEntityName() {
		return "REQUIREMENT";
	}

	@Override
	protected String getLinkedEntityName() {
		return "BASELINE";
	}

	@Override
	protected boolean isInvert() {
		return true;
	}

	@Override
	protected boolean isEditable() {
		return true;
	}
	 
	@Override
	protected Long getProjectId(Long sourceId) {
		return null;
	}
	
	@Override
	public void create(Long sourceId, Long targetId) {
		// After this swap sourceId is the requirement and targetId the baseline, and the
		// validation and manager calls below rely on that order.
		if(isInvert()) {
			Long temp = sourceId;
			sourceId = targetId;
			targetId = temp;
		}
		
		validateCreate(sourceId, targetId);
		
		Requirement requirement = validators.validateRequirement(sourceId);
		Baseline baseline = validators.validateBaseline(targetId);
		
		try {
			// The project id comes from the requirement, which validate has already matched to the
			// baseline's project. The single requirement id is passed as a one-element list.
			// Manager errors are logged at debug and rethrown with their message appended.
			requirementManager.linkToBaseline(requirement.getProjectId(), baseline, Collections.singletonList(sourceId), true, new HashMap<>());
		} catch(RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Operation error: " + e.getMessage());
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
		
		Requirement requirement = validators.validateRequirement(sourceId);
		Baseline baseline = validators.validateBaseline(targetId);
		
		try {
			requirementManager.removeFromBaseline(requirement.getProjectId(), baseline, Collections.singletonList(sourceId), true, new HashMap<>());
		} catch(RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException("Operation error: " + e.getMessage());
		}
	}
	
	@Override
	protected void validateCreate(Long sourceId, Long targetId) {
		super.validateCreate(sourceId, targetId);
		
		validate(sourceId, targetId);
	}
	
	private void validate(Long sourceId, Long targetId) {
		Requirement requirement = validators.validateRequirement(sourceId);
		Baseline baseline = validators.validateBaseline(targetId);
		
		Long baselineProjectId = baseline.getProjectId();
		Long projectId = requirement.getProjectId();
		
		// Boolean.TRUE.equals treats a null planned flag like false, so the requirement is
		// rejected rather than the flag being unboxed.
		if(!Boolean.TRUE.equals(requirement.getIsPlanned())) {
			throw new GraphQLException("Operation only allowed for planned requirement");
		}
		
		if(!baselineProjectId.equals(projectId)) {
			throw new GraphQLException("Both requirement and baseline should belong to same project");
		}
		
	}
	
	@Override
	protected void validateDelete(Long sourceId, Long targetId) {
		super.validateDelete(sourceId, targetId);
		
		validate(sourceId, targetId);
	}
		
}
