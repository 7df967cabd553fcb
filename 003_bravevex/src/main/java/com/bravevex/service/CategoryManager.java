/*
 * Service contract for Category entities in a project. It covers create-if-absent by name,
 * save-or-update by id, and lookups that return lists or id-to-entity and id-to-name maps.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Category;

import java.util.List;
import java.util.Map;

public interface CategoryManager extends GenericManager<Category, Long> {
	Category createIfNotExists(Long projectId, String name) throws RMsisException;

	/**
	 * The lookups by ids declare no checked exception, while the project and requirement lookups
	 * declare RMsisException.
	 */
	List<Category> getByIds(List<Long> ids);

	List<Category> getByRequirementId(Long requirementId) throws RMsisException;

	List<Category> getCategoryListByProjectId(Long projectId) throws RMsisException;

	Map<Long,Category> getIdCategoryHashMap(Long projectId) throws RMsisException;

	Map<Long,String> getIdNameHashByIds(List<Long> ids);

	Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException;

	Category saveOrUpdateCategory(Long categoryId, String name, Long projectId) throws RMsisException;
}
