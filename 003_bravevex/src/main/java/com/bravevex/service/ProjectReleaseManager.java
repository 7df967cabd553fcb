/*
 * Declares the service operations on ProjectRelease entities keyed by Long, on top of
 * ExternalEntityManager. Releases are listed, counted, saved, deleted, merged and synchronised per
 * project id. Several methods need a RequirementManager supplied by the caller. A sendEffort
 * boolean recurs through the list and lookup methods.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ProjectRelease;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public interface ProjectReleaseManager extends ExternalEntityManager<ProjectRelease, Long> {
	public List<ProjectRelease> getReleaseListByProjectId(Long projectId, boolean sendEffort, Map filter) throws RMsisException;
	public Integer getReleaseCountByProjectId(Long projectId, boolean sendEffort, Map filter) throws RMsisException;
	public Map<String, Double> getReleaseEffort(Long projectId, RequirementManager requirementMngrObj) throws RMsisException;
	public Map<Long, String> getIdNameHashByProjectId(Long projectId, boolean sendEffort) throws RMsisException;
	/**
	 * The ids are removed within the given project, and the caller must supply the
	 * RequirementManager.
	 */
	public void deleteReleases(Long projectId, List<Long> ids, RequirementManager requirementMngrObj) throws RMsisException;
	/**
	 * The two overloads differ in order: this one takes releaseId before projectId, with Double
	 * dates. The next takes projectId first, String dates and a status id. Swapped Long ids still
	 * compile, so argument order must be checked at each call. Both overloads can also throw
	 * ParseException.
	 */
	public ProjectRelease saveOrUpdateRelease(Long releaseId, Long projectId, String name, String description, Double startDate, String status, Double endDate, String externalId, Long userId) throws RMsisException, ParseException;
	public ProjectRelease saveOrUpdateRelease(Long projectId, Long releaseId, String name, String description, Double plannedEffort, String plannedDate, Double actualEffort, String actualDate, Long releaseStatusId, boolean isApi) throws RMsisException, ParseException;
	public String getNameById(Long releaseId);
	public List<Long> getReleaseIdsByProjectIdOtherThan(Long projectId, List<Long> ids);
    /**
     * Takes each incoming release as an untyped Map.
     */
    public List<ProjectRelease> syncReleases(Long projectId, List<Map> requestParams, boolean sendEffort) throws RMsisException;
    /**
     * Builds its map from a project id, whereas getExternalIdExternalReleaseIdMap below works on a
     * release list the caller already holds.
     */
    public Map<String, Long> getExternalIdInternalIdHash(Long projectId, boolean sendEffort) throws RMsisException;
    public List<ProjectRelease> get(List<Long> ids);
    /**
     * Takes a fromReleaseId apart from the list of ids, together with the acting user id and a
     * caller-supplied RequirementManager. It returns a String.
     */
    public String mergeReleases(Long userId, List<Long> ids, Long fromReleaseId, RequirementManager requirementMngrObj, boolean sendEffort) throws RMsisException;
    public Map<String, Long> getExternalIdExternalReleaseIdMap(List<ProjectRelease> releases) throws RMsisException;
    /**
     * Same filter as the plain list and count methods, but the given releaseId is left out.
     */
    public List<ProjectRelease> getReleaseListByProjectIdExceptGivenId(Long projectId, Long releaseId, Map filter) throws RMsisException;
    public Integer getReleaseCountByProjectIdExceptGivenId(Long projectId, Long releaseId, Map filter) throws RMsisException;
    /**
     * Unlike get(List) above, this lookup also takes the sendEffort flag.
     */
    public List<ProjectRelease> getByIds(List<Long> ids, boolean sendEffort);
    public ProjectRelease getByExternalId(String externalId, boolean sendEffort);
}
