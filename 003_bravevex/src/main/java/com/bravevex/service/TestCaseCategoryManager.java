/*
 * Service contract for TestCaseCategory entities, with the same shape as CategoryManager:
 * create-if-absent, save-or-update by id, and lists or id-to-name maps by ids or project.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseCategory;

import java.util.List;
import java.util.Map;

public interface TestCaseCategoryManager extends GenericManager<TestCaseCategory, Long> {
	TestCaseCategory createIfNotExists(Long projectId, String name) throws RMsisException;

	/**
	 * The lookups by ids declare no checked exception, while the project-scoped ones declare
	 * RMsisException.
	 */
	List<TestCaseCategory> getByIds(List<Long> ids);

	Map<Long,String> getIdNameHashByIds(List<Long> ids);

	Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException;

	List<TestCaseCategory> getTestCaseCategoryListByProjectId(Long projectId) throws RMsisException;

	TestCaseCategory saveOrUpdateTestCaseCategory(Long categoryId, String name, Long projectId) throws RMsisException;
}
