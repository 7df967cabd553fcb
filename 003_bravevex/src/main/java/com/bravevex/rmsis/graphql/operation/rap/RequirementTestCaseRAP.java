/*
 * Checks the link between a requirement (the source id) and a test case (the target id) on top of
 * the shared EntityLinkRAP behaviour. The hooks name the two entity kinds, mark the link as
 * editable and not inverted, and resolve the project from the requirement. Create and delete each
 * run the parent's validation first and then the same local checks, so both operations enforce the
 * same rules.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.Requirement;

import graphql.GraphQLException;

import org.springframework.beans.factory.annotation.Autowired;

public class RequirementTestCaseRAP extends EntityLinkRAP {

	@Autowired SecurityHelper security;
	@Autowired InputValidators validators;
	@Autowired RelatedValidators relatedValidators;
	
	@Override
	protected String getEntityName() {
		return "REQUIREMENT";
	}

	@Override
	protected String getLinkedEntityName() {
		return "TESTCASE";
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
	
	/**
	 * Checks run in a fixed order and the first failure throws a GraphQLException. Both ids are
	 * validated. The requirement must then be planned, and a null flag counts as not planned.
	 * Next, both must share a project. Last, the caller needs MANAGE_TRACEABILITY in that project.
	 */
	private void validate(Long sourceId, Long targetId) {
		Requirement requirement = validators.validateRequirement(sourceId);
		validators.validateTestCase(targetId);
		Long testCaseProjectId = relatedValidators.getProjectIdByTestCaseId(targetId);
		if(!Boolean.TRUE.equals(requirement.getIsPlanned())) {
			throw new GraphQLException("Operation only allowed for planned requirement");
		}
		if(!requirement.getProjectId().equals(testCaseProjectId)) {
			throw new GraphQLException("Both test case and requirement should belong to same project");
		}
		if(!security.hasPermission(testCaseProjectId, "MANAGE_TRACEABILITY")) {
			throw new GraphQLException("You don not have permission to manage requirement and test case link");
		}
	}

}
