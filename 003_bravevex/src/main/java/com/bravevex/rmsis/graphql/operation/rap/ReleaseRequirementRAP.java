/*
 * Handles the release–requirement relation as a generic link stored from requirement to release,
 * with callers passing the release first, so isInvert makes the base class swap the ids. Writes
 * check editability, then check that the release is valid, the requirement is planned, both share
 * a project and the current user may edit the requirement. Each successful create or delete then
 * re-saves the requirement.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.RequirementManager;
import com.bravevex.utils.PermissionUtils;

import graphql.GraphQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReleaseRequirementRAP extends EntityLinkRAP {

	private final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	RelatedValidators relatedValidators;
	
	@Autowired
	InputValidators validators;
	
	@Autowired
	RequirementManager requirementManager;
	
	@Autowired
	SecurityHelper security;
	
	@Override
	protected String getEntityName() {
		return "REQUIREMENT";
	}

	@Override
	protected String getLinkedEntityName() {
		return "RELEASE";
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
	protected boolean isManyToMany() {
		// False sends creates to the manager's update call rather than to createIfNotExists.
		return false;
	}
	
	/**
	 * Called by the base class after its swap, so sourceId is the requirement; its project is what
	 * the link manager receives.
	 */
	@Override
	protected Long getProjectId(Long sourceId) {
		return validators.validateRequirement(sourceId).getProjectId();
	}
	
	@Override
	protected void validateCreate(Long sourceId, Long targetId) {
		super.validateCreate(sourceId, targetId);
		
		validate(sourceId, targetId);
	}
	
	@Override
	public void create(Long sourceId, Long targetId) {
		// Runs only if the base write succeeded, since its exceptions propagate before the
		// re-save.
		super.create(sourceId, targetId);
		
		// the relation is inverted, so the target here is the requirement
		updateTimestamp(targetId);
	}
	
	@Override
	public void delete(Long sourceId, Long targetId) {
		super.delete(sourceId, targetId);
		
		updateTimestamp(targetId);
	}
	
	/**
	 * Loads the requirement fresh and saves it unchanged, so the save runs after the link change.
	 */
	private void updateTimestamp(Long requirementId) {
		Requirement requirement = requirementManager.get(requirementId);
		requirementManager.save(requirement);
	}
	
	@Override
	protected void validateDelete(Long sourceId, Long targetId) {
		super.validateDelete(sourceId, targetId);
		
		validate(sourceId, targetId);
	}
	
	private void validate(Long sourceId, Long targetId) {
		validators.validateRelease(targetId, false);
		Requirement requirement = validators.validateRequirement(sourceId);
		
		// Looked up by release id so it can be compared with the requirement's project below.
		Long releaseProjectId = relatedValidators.getProjectIdByReleaseId(targetId);
		
		if(!Boolean.TRUE.equals(requirement.getIsPlanned())) {
			throw new GraphQLException("Operation only allowed for planned requirement");
		}
		
		if(!requirement.getProjectId().equals(releaseProjectId)) {
			throw new GraphQLException("Both release and requirement should belong to same project");
		}
		
		if(!PermissionUtils.canEditRequirement(requirement, security.getUserId(), security)) {
			throw new GraphQLException("You don not have permission to edit requirement");
		}
	}
	
}
