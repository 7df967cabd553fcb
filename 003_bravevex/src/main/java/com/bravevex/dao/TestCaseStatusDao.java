/*
 * Declares a BaseDao contract for TestCaseStatus records addressed by name or id; no member
 * declares a checked exception.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.TestCaseStatus;

import java.util.Map;

public interface TestCaseStatusDao extends BaseDao<TestCaseStatus, Long> {
	TestCaseStatus create(String name);
	TestCaseStatus createIfNotExists(String name);
	TestCaseStatus getByName(String name);
	Long getDefaultTestCaseStatusId();
	Long getIdByName(String name);
	Map<Long,String> getIdNameHash();
	String getNameById(Long id);
	TestCaseStatus update(TestCaseStatus tcs, String name);
}
