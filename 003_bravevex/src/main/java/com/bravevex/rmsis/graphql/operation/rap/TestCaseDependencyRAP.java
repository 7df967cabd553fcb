/*
 * Manages dependencies between two test cases by calling TestCaseDependencyManager directly rather
 * than through EntityLinkRAP. Fetch reads either what the source depends on or what depends on the
 * target. Create validates, rejects an existing pair and then stores the link. Delete runs only
 * the shared project check before removing the link. Manager failures are logged at debug level
 * and rethrown as GraphQLException with the manager's message appended.
 */
package com.bravevex.rmsis.graphql.operation.rap;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.service.TestCaseDependencyManager;

import graphql.GraphQLException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TestCaseDependencyRAP implements RelationRAP  {
	private final Log log = LogFactory.getLog(getClass());
	@Autowired TestCaseDependencyManager testCaseDependencyManager;
	@Autowired InputValidators validators;
	@Autowired RelatedValidators relatedValidators;
	
	@Override
	public List<Long> fetch(Long sourceId, Long targetId, boolean bySource) throws GraphQLException {
		// Each call uses only one id: sourceId when bySource is true, otherwise targetId.
		if(bySource) {
			return testCaseDependencyManager.getDependsOn(sourceId);  
		}
		return testCaseDependencyManager.getDependentOf(targetId);
	}

	@Override
	public void create(Long sourceId, Long targetId) {
		validateCreate(sourceId, targetId);
		// The duplicate check runs only after validateCreate has passed, so a pair that fails the
		// chain check reports that error instead of this one.
		List<Long> targets = testCaseDependencyManager.getDependsOn(sourceId);
		if(targets.contains(targetId)) {
			throw new GraphQLException("Given test cases are already dependent");
		}
		try {
			testCaseDependencyManager.create(sourceId, targetId);
		} catch (RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException(new StringBuilder("Unable to create test case dependency: ").append(e.getMessage()).toString());
		}		
	}

	@Override
	public void delete(Long sourceId, Long targetId) {
		validate(sourceId, targetId);
		try {
			testCaseDependencyManager.remove(sourceId, targetId);
		} catch (RMsisException e) {
			log.debug("API Error: ", e);
			throw new GraphQLException(new StringBuilder("Unable to delete test case dependency: ").append(e.getMessage()).toString());
		}
	}
	
	/**
	 * A null source project fails the check rather than causing a NullPointerException. Because
	 * equals is called on the source value, two test cases that both lack a project are also
	 * rejected.
	 */
	private void validate(Long sourceId, Long targetId) {
		validators.validateTestCase(sourceId);
		validators.validateTestCase(targetId);
		Long sourceProjectId = relatedValidators.getProjectIdByTestCaseId(sourceId);
		Long targetProjectId = relatedValidators.getProjectIdByTestCaseId(targetId);
		if(sourceProjectId==null || !sourceProjectId.equals(targetProjectId)) {
			throw new GraphQLException("Both test cases should belong to same project");
		}
	}
	
	private void validateCreate(Long sourceId, Long targetId) {
		validate(sourceId, targetId);
		// The list the manager returns for the source with the flag set to true is treated as the
		// source's dependency chain, and a target found in it is refused.
		List<Long> dependentOf = testCaseDependencyManager.getDisabled(sourceId, true);
		if(dependentOf.contains(targetId)) {
			throw new GraphQLException("This link is not possible as target is already present in source dependency chain");
		}
	}

}
