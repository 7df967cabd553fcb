/*
 * Checks the link between an artifact (the source id) and a test case (the target id) through the
 * EntityLinkRAP hooks, with the inverted flag set and the project resolved from the artifact.
 * Create and delete each run the parent's validation first and then the same local checks.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;

import graphql.GraphQLException;

import org.springframework.beans.factory.annotation.Autowired;

public class TestCaseArtifactRAP extends EntityLinkRAP {

	@Autowired SecurityHelper security;
	@Autowired InputValidators validators;
	@Autowired RelatedValidators relatedValidators;
	
	@Override
	protected String getEntityName() {
		return "ARTIFACT";
	}

	@Override
	protected String getLinkedEntityName() {
		return "TESTCASE";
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
		return relatedValidators.getProjectIdByArtifactId(sourceId);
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
	 * Both ids are validated before their projects are compared. A null test case project is
	 * rejected explicitly, so a test case with no project never matches, even against an artifact
	 * with a null project. Either MANAGE_TRACEABILITY or LINK_ISSUE_WITH_TEST_RUN in the test
	 * case's project is enough, and it throws only when both are missing.
	 */
	private void validate(Long sourceId, Long targetId) {
		validators.validateTestCase(targetId);
		validators.validateArtifact(sourceId);
		Long testCaseProjectId = relatedValidators.getProjectIdByTestCaseId(targetId);
		Long artifactProjectId = relatedValidators.getProjectIdByArtifactId(sourceId);
		if(testCaseProjectId==null || !testCaseProjectId.equals(artifactProjectId)) {
			throw new GraphQLException("Both test case and artifact should belong to same project");
		}
		if(!security.hasPermission(testCaseProjectId, "MANAGE_TRACEABILITY") && !security.hasPermission(testCaseProjectId, "LINK_ISSUE_WITH_TEST_RUN")) {
			throw new GraphQLException("You don not have permission to manage artifact and test case link");
		}
	}

}
