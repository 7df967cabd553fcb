/*
 * Declares a BaseDao contract for TestCaseCategory records scoped by project id, with name and id
 * lookups.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseCategory;

import java.util.List;
import java.util.Map;

public interface TestCaseCategoryDao extends BaseDao<TestCaseCategory, Long> {
	TestCaseCategory create(String name, Long projectId) throws RMsisException;
	/**
	 * Takes projectId before name, the reverse of create; because one is Long and the other
	 * String, a swapped call fails to compile.
	 */
	TestCaseCategory createIfNotExists(Long projectId, String name) throws RMsisException;
	List<TestCaseCategory> getByIds(List<Long> ids);
	Map<Long,String> getIdNameHashByIds(List<Long> ids);
	Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException;
	String getNameById(Long id);
	List<TestCaseCategory> getTestCaseCategoryListByProjectId(Long projectId) throws RMsisException;
	TestCaseCategory saveOrUpdateTestCaseCategory(Long categoryId, String name, Long projectId) throws RMsisException;
}
