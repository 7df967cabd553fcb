/*
 * Thin service over TestCaseCategoryDao. Each method passes its arguments straight to the DAO and
 * returns the DAO's result unchanged. Generic CRUD comes from GenericManagerImpl, which receives
 * the same DAO through the constructor.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TestCaseCategoryDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.service.TestCaseCategoryManager;

import java.util.List;
import java.util.Map;

public class TestCaseCategoryManagerImpl extends GenericManagerImpl<TestCaseCategory, Long> implements TestCaseCategoryManager {

	/**
	 * Holds the same DAO as the base class, typed as TestCaseCategoryDao so the category-specific
	 * queries below can be called; the generic DAO type the base holds does not offer them.
	 */
	private final TestCaseCategoryDao testCaseCategoryDao;

	public TestCaseCategoryManagerImpl(TestCaseCategoryDao testCaseCategoryDao) {
		super(testCaseCategoryDao);
		this.testCaseCategoryDao = testCaseCategoryDao;
	}

	/**
	 * No lookup or check happens here; whether a category with this name already exists is left
	 * entirely to the DAO.
	 */
	public TestCaseCategory createIfNotExists(Long projectId, String name) throws RMsisException {
		return testCaseCategoryDao.createIfNotExists(projectId, name);
	}

	public List<TestCaseCategory> getByIds(List<Long> ids) {
		return testCaseCategoryDao.getByIds(ids);
	}

	public Map<Long,String> getIdNameHashByIds(List<Long> ids) {
		return testCaseCategoryDao.getIdNameHashByIds(ids);
	}

	public Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException {
		return testCaseCategoryDao.getIdNameHashByProjectId(projectId);
	}

	public List<TestCaseCategory> getTestCaseCategoryListByProjectId(Long projectId) throws RMsisException {
		return testCaseCategoryDao.getTestCaseCategoryListByProjectId(projectId);
	}

	/**
	 * The categoryId, name and projectId are forwarded in the DAO's parameter order. Whether a
	 * given categoryId leads to an update or a create is decided by the DAO.
	 */
	public TestCaseCategory saveOrUpdateTestCaseCategory(Long categoryId, String name, Long projectId) throws RMsisException {
		return testCaseCategoryDao.saveOrUpdateTestCaseCategory(categoryId, name, projectId);
	}
}
