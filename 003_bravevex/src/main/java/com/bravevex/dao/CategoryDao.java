/*
 * Data access for categories scoped to a project. It covers creation with or without a
 * description, creating only if absent, and lookup by project, requirement or id list. It also
 * builds id-keyed maps holding names or whole categories for a project.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Category;

import java.util.List;
import java.util.Map;

public interface CategoryDao extends BaseDao<Category, Long> {
	Category create(String name, Long projectId) throws RMsisException;
	Category create(String name, String description, Long projectId) throws RMsisException;
	Category createIfNotExists(Long projectId, String name) throws RMsisException;
	List<Category> getByIds(List<Long> ids);
	List<Category> getByRequirementId(Long requirementId) throws RMsisException;
	List<Category> getCategoryListByProjectId(Long projectId) throws RMsisException;
	Map<Long,Category> getIdCategoryHashMap(Long projectId) throws RMsisException;
	/**
	 * Unlike getIdNameHashByProjectId, this variant is scoped by an explicit id list rather than
	 * by a project, and it declares no checked exception.
	 */
	Map<Long,String> getIdNameHashByIds(List<Long> ids);
	Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException;
	String getNameById(Long id);
	Category saveOrUpdateCategory(Long categoryId, String name, Long projectId) throws RMsisException;
}
