/*
 * Service layer for project releases that forwards each method to a single ProjectReleaseDao,
 * which is handed to the ExternalEntityManagerImpl superclass and also kept in a field here. Every
 * method except the API-aware saveOrUpdateRelease overload passes its arguments and return value
 * through unchanged. Checked RMsisException and ParseException therefore come straight from the
 * DAO. The only logic in the class is in that overload, which turns a missing release id into 0
 * for API callers before delegating.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ProjectReleaseDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class ProjectReleaseManagerImpl extends ExternalEntityManagerImpl<ProjectRelease, Long> implements ProjectReleaseManager {

	/**
	 * Same instance that is given to super, held here with its ProjectReleaseDao type so the
	 * release-specific methods below can be called without a cast.
	 */
	private final ProjectReleaseDao projectReleaseDao;

	public ProjectReleaseManagerImpl(ProjectReleaseDao projectReleaseDao) {
		super(projectReleaseDao);
		this.projectReleaseDao = projectReleaseDao;
	}

	/**
	 * Takes the same three arguments as getReleaseCountByProjectId, so one filter map can be given
	 * to both to get a list and its total; sendEffort and the raw filter Map are forwarded
	 * untouched.
	 */
	public List<ProjectRelease> getReleaseListByProjectId(Long projectId, boolean sendEffort, Map filter) throws RMsisException {
		return projectReleaseDao.getReleaseListByProjectId(projectId, sendEffort, filter);
	}

	public Integer getReleaseCountByProjectId(Long projectId, boolean sendEffort, Map filter) throws RMsisException {
		return projectReleaseDao.getReleaseCountByProjectId(projectId, sendEffort, filter);
	}

	/**
	 * The RequirementManager is supplied on each call rather than injected into this class, so the
	 * caller decides which instance the DAO works with; deleteReleases and mergeReleases take it
	 * the same way.
	 */
	public Map<String, Double> getReleaseEffort(Long projectId, RequirementManager requirementMngrObj) throws RMsisException {
		return projectReleaseDao.getReleaseEffort(projectId, requirementMngrObj);
	}

	public Map<Long, String> getIdNameHashByProjectId(Long projectId, boolean sendEffort) throws RMsisException {
		return projectReleaseDao.getIdNameHashByProjectId(projectId, sendEffort);
	}

	public void deleteReleases(Long projectId, List<Long> ids, RequirementManager requirementMngrObj) throws RMsisException {
		projectReleaseDao.deleteReleases(projectId, ids, requirementMngrObj);
	}

	/**
	 * This overload takes the release id first and the dates as Double values; the overload
	 * further down takes the project id first. Both begin with two Long parameters, so swapping
	 * the two ids at a call site still compiles.
	 */
	public ProjectRelease saveOrUpdateRelease(Long releaseId, Long projectId, String name, String description, Double startDate, String status, Double endDate, String externalId, Long userId) throws RMsisException, ParseException {
		return projectReleaseDao.saveOrUpdateRelease(releaseId, projectId, name, description, startDate, status, endDate, externalId, userId);
	}

	public String getNameById(Long releaseId) {
		return projectReleaseDao.getNameById(releaseId);
	}

	public List<Long> getReleaseIdsByProjectIdOtherThan(Long projectId, List<Long> ids) {
		return projectReleaseDao.getReleaseIdsByProjectIdOtherThan(projectId, ids);
	}

	public List<ProjectRelease> syncReleases(Long projectId, List<Map> requestParams, boolean sendEffort) throws RMsisException {
		return projectReleaseDao.syncReleases(projectId, requestParams, sendEffort);
	}

	public Map<String, Long> getExternalIdInternalIdHash(Long projectId, boolean sendEffort) throws RMsisException {
		return projectReleaseDao.getExternalIdInternalIdHash(projectId, sendEffort);
	}

	public List<ProjectRelease> get(List<Long> ids) {
		return projectReleaseDao.get(ids);
	}

	public String mergeReleases(Long userId, List<Long> ids, Long fromReleaseId, RequirementManager requirementMngrObj, boolean sendEffort) throws RMsisException {
		return projectReleaseDao.mergeReleases(userId, ids, fromReleaseId, requirementMngrObj, sendEffort);
	}

	public Map<String, Long> getExternalIdExternalReleaseIdMap(List<ProjectRelease> releases) throws RMsisException {
		return projectReleaseDao.getExternalIdExternalReleaseIdMap(releases);
	}

	public List<ProjectRelease> getReleaseListByProjectIdExceptGivenId(Long projectId, Long releaseId, Map filter) throws RMsisException {
		return projectReleaseDao.getReleaseListByProjectIdExceptGivenId(projectId, releaseId, filter);
	}

	public Integer getReleaseCountByProjectIdExceptGivenId(Long projectId, Long releaseId, Map filter) throws RMsisException {
		return projectReleaseDao.getReleaseCountByProjectIdExceptGivenId(projectId, releaseId, filter);
	}

	public List<ProjectRelease> getByIds(List<Long> ids, boolean sendEffort) {
		return projectReleaseDao.getByIds(ids, sendEffort);
	}

	public ProjectRelease getByExternalId(String externalId, boolean sendEffort) {
		return projectReleaseDao.getByExternalId(externalId, sendEffort);
	}

	/**
	 * API-aware overload: when isApi is true, a null releaseId becomes 0L before the DAO call, and
	 * in every other case releaseId is passed on as given, null included. Example: (5L, null, ...,
	 * isApi=true) reaches the DAO as (5L, 0L, ...), and with isApi=false it reaches it as (5L,
	 * null, ...). isApi itself is not forwarded.
	 */
	public ProjectRelease saveOrUpdateRelease(Long projectId, Long releaseId, String name, String description, Double plannedEffort, String plannedDate, Double actualEffort, String actualDate, Long releaseStatusId, boolean isApi) throws RMsisException, ParseException {
		if (isApi && releaseId == null) {
			releaseId = 0L;
		}
		return projectReleaseDao.saveOrUpdateRelease(projectId, releaseId, name, description, plannedEffort, plannedDate, actualEffort, actualDate, releaseStatusId);
	}
}
