/*
 * Exposes requirement-source operations for a project by handing each call straight to the
 * RequirementSourceDao given to the constructor, adding no logic of its own. The constructor
 * passes the same DAO to GenericManagerImpl, so the inherited generic operations and the
 * source-specific methods here use one DAO instance.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RequirementSourceDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.service.RequirementSourceManager;

import java.util.List;
import java.util.Map;

public class RequirementSourceManagerImpl extends GenericManagerImpl<RequirementSource, Long> implements RequirementSourceManager {

	/**
	 * Kept with its own type so the source-specific DAO methods can be called here.
	 */
	private final RequirementSourceDao requirementSourceDao;

	public RequirementSourceManagerImpl(RequirementSourceDao requirementSourceDao) {
		super(requirementSourceDao);
		this.requirementSourceDao = requirementSourceDao;
	}

	public List<RequirementSource> getByProjectId(Long projectId, Map<String, Object> filterMap) throws RMsisException {
		return requirementSourceDao.getByProjectId(projectId, filterMap);
	}

	public Integer getCountByProjectId(Long projectId, Map<String, Object> filterMap) throws RMsisException {
		return requirementSourceDao.getCountByProjectId(projectId, filterMap);
	}

	public RequirementSource createSource(Long projectId, String name, String summary) throws RMsisException {
		return requirementSourceDao.createSource(projectId, name, summary);
	}

	/**
	 * Passes the new name and oldName to the DAO unchanged; nothing here compares them or checks
	 * that sourceId belongs to projectId.
	 */
	public RequirementSource updateSource(Long sourceId, Long projectId, String name, String oldName) throws RMsisException {
		return requirementSourceDao.updateSource(sourceId, projectId, name, oldName);
	}

	public void deleteSources(List<Long> sourceIdsToDelete) throws RMsisException {
		requirementSourceDao.deleteSources(sourceIdsToDelete);
	}

	public List<RequirementSource> getByIds(List<Long> sourceIds) {
		return requirementSourceDao.getByIds(sourceIds);
	}

	/**
	 * Both map lookups take only a projectId and return the DAO's result as is, keyed by Long id.
	 */
	public Map<Long, RequirementSource> getIdRequirementSourceHashMapByProjectId(Long projectId) throws RMsisException {
		return requirementSourceDao.getIdRequirementSourceHashMapByProjectId(projectId);
	}

	public Map<Long, String> getIdRequirementSourceNameHashMapByProjectId(Long projectId) throws RMsisException {
		return requirementSourceDao.getIdRequirementSourceNameHashMapByProjectId(projectId);
	}
}
