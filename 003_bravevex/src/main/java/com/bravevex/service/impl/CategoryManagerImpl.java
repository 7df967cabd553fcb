/*
 * Manages project categories by handing every call to the CategoryDao. It covers create-if-absent
 * by project and name, lookups by ids, requirement or project, and id-to-category and id-to-name
 * maps. It also covers save-or-update by category id.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.CategoryDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Category;
import com.bravevex.service.CategoryManager;

import java.util.List;
import java.util.Map;

public class CategoryManagerImpl extends GenericManagerImpl<Category, Long> implements CategoryManager {

	private final CategoryDao categoryDao;

	public CategoryManagerImpl(CategoryDao categoryDao) {
		super(categoryDao);
		this.categoryDao = categoryDao;
	}

	public Category createIfNotExists(Long projectId, String name) throws RMsisException {
		return categoryDao.createIfNotExists(projectId, name);
	}

	public List<Category> getByIds(List<Long> ids) {
		return categoryDao.getByIds(ids);
	}

	public List<Category> getByRequirementId(Long requirementId) throws RMsisException {
		return categoryDao.getByRequirementId(requirementId);
	}

	public List<Category> getCategoryListByProjectId(Long projectId) throws RMsisException {
		return categoryDao.getCategoryListByProjectId(projectId);
	}

	public Map<Long,Category> getIdCategoryHashMap(Long projectId) throws RMsisException {
		return categoryDao.getIdCategoryHashMap(projectId);
	}

	/**
	 * Unlike the project-based name map below, this one is driven by an explicit id list and
	 * declares no RMsisException.
	 */
	public Map<Long,String> getIdNameHashByIds(List<Long> ids) {
		return categoryDao.getIdNameHashByIds(ids);
	}

	public Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException {
		return categoryDao.getIdNameHashByProjectId(projectId);
	}

	/**
	 * Takes the category id alongside the name and project, and leaves the choice between saving
	 * and updating to the DAO.
	 */
	public Category saveOrUpdateCategory(Long categoryId, String name, Long projectId) throws RMsisException {
		return categoryDao.saveOrUpdateCategory(categoryId, name, projectId);
	}
}
