/*
 * Data access for project releases, with most project-scoped reads choosing between external and
 * internal releases through an isExternal flag. It covers save-or-update with planned and actual
 * effort and dates, sync from version maps, and delete. It also merges source releases into a
 * target, totals effort, and builds id and name maps.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.service.RequirementManager;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public interface ProjectReleaseDao extends ExternalEntityDao<ProjectRelease, Long> {
	/**
	 * This redeclares the inherited method without its checked RMsisException.
	 */
	ProjectRelease createByExternalEntityMapIfNotExists(Map externalEntityMap);
	void deleteReleases(Long projectId, List<Long> releaseIds, RequirementManager requirementManager) throws RMsisException;
	List<ProjectRelease> get(List<Long> releaseIds);
	ProjectRelease getByExternalId(String externalId, boolean isExternalEntity);
	List<ProjectRelease> getByIds(List<Long> ids, boolean retainOrder);
	Map<String,Long> getExternalIdExternalReleaseIdMap(List<ProjectRelease> releases) throws RMsisException;
	Map<String,Long> getExternalIdInternalIdHash(Long projectId, boolean isExternal) throws RMsisException;
	Map<Long,String> getIdNameHashByProjectId(Long projectId, boolean isExternal) throws RMsisException;
	String getNameById(Long id);
	Integer getReleaseCountByProjectId(Long projectId, boolean isExternal, Map filter) throws RMsisException;
	Integer getReleaseCountByProjectIdExceptGivenId(Long projectId, Long id, Map filter) throws RMsisException;
	/**
	 * Returns a map from String keys to Double effort values for a single release.
	 */
	Map<String,Double> getReleaseEffort(Long releaseId, RequirementManager requirementManager) throws RMsisException;
	List<Long> getReleaseIdsByProjectIdOtherThan(Long projectId, List<Long> releaseIds);
	List<ProjectRelease> getReleaseListByProjectId(Long projectId, boolean isExternal, Map filter) throws RMsisException;
	List<ProjectRelease> getReleaseListByProjectIdExceptGivenId(Long projectId, Long id, Map filter) throws RMsisException;
	/**
	 * Returns a String rather than the merged release; a force flag travels with the
	 * RequirementManager.
	 */
	String mergeReleases(Long projectId, List<Long> sourceReleaseIds, Long targetReleaseId, RequirementManager requirementManager, boolean force) throws RMsisException;
	/**
	 * The dates arrive as strings, hence the ParseException declared alongside RMsisException.
	 */
	ProjectRelease saveOrUpdateRelease(Long projectId, Long releaseId, String name, String description, Double plannedEffort, String plannedDate, Double actualEffort, String actualDate, Long releaseStatusId) throws RMsisException,ParseException;
	List<ProjectRelease> syncReleases(Long projectId, List<Map> versions, boolean isExternal) throws RMsisException;
}
