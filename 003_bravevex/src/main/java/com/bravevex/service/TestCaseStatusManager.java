/*
 * Service contract for TestCaseStatus. It adds name-based create and id lookup, a default status
 * id, and an id-to-name map to GenericManager.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.TestCaseStatus;

import java.util.Map;

public interface TestCaseStatusManager extends GenericManager<TestCaseStatus, Long> {
	TestCaseStatus createIfNotExists(String name);

	Long getDefaultTestCaseStatusId();

	Long getIdByName(String name);

	Map<Long,String> getIdNameHash();
}
