/*
 * Handles links from requirements to artifacts in the generic link store, with the requirement as
 * source and no inversion. Before any create or delete it checks several things: that editing is
 * allowed and both ids resolve. It also checks that the user holds both MANAGE_TRACEABILITY and
 * VIEW_OTHERS_PLANNED_REQUIREMENT in the requirement's project, and that the requirement is
 * planned.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.Requirement;

import graphql.GraphQLException;

import org.springframework.beans.factory.annotation.Autowired;

public class RequirementArtifactRAP extends EntityLinkRAP {

	@Autowired
	InputValidators validators;
	
	@Autowired
	SecurityHelper security;
	
	@Override
	protected String getEntityName() {
		return "REQUIREMENT";
	}

	@Override
	protected String getLinkedEntityName() {
		return "ARTIFACT";
	}

	@Override
	protected boolean isInvert() {
		return false;
	}

	@Override
	protected boolean isEditable() {
		return true;
	}
	
	@Override
	protected Long getProjectId(Long sourceId) {
		// Validates the requirement again to supply its project to the link manager.
		return validators.validateRequirement(sourceId).getProjectId();
	}
	
	@Override
	protected void validateCreate(Long sourceId, Long targetId) {
		super.validateCreate(sourceId, targetId);
		
		validate(sourceId, targetId);
	}
	
	@Override
	protected void validateDelete(Long sourceId, Long targetId) {
		super.validateDelete(sourceId, targetId);
		
		validate(sourceId, targetId);
	}
	
	private void validate(Long sourceId, Long targetId) {
		
		Requirement requirement = validators.validateRequirement(sourceId);
		validators.validateArtifact(targetId);
		
		// Missing either permission rejects the change, and both are checked against the
		// requirement's project, not the artifact's.
		if(!security.hasPermission(requirement.getProjectId(), "MANAGE_TRACEABILITY") || !security.hasPermission(requirement.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
			throw new GraphQLException("You do not have permission to update requirement artifact links");
		}

		if(!Boolean.TRUE.equals(requirement.getIsPlanned())) {
			throw new GraphQLException("Operation only allowed for planned requirement");
		}
	}
	
}
