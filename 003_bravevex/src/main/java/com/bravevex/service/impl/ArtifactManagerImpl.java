/*
 * Serves artifacts mostly by passing each call straight to the ArtifactDao, which is also handed
 * to the external-entity base class. The logic done here is duplicate handling. Non-deleted
 * artifacts are grouped by external id, and groups with a single member are dropped. The surviving
 * groups feed either a report per duplicated external id, or a removal that keeps the lowest
 * internal id in each group.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ArtifactDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.ArtifactManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ArtifactManagerImpl extends ExternalEntityManagerImpl<Artifact, Long> implements ArtifactManager {

	/**
	 * Held with its specific type so the artifact queries below can be called; the same object is
	 * passed to the superclass.
	 */
	private final ArtifactDao artifactDao;

	public ArtifactManagerImpl(ArtifactDao artifactDao) {
		super(artifactDao);
		this.artifactDao = artifactDao;
	}

	public List<Long> filterByType(List<Long> artifactIds, List<Long> artifactTypeIds) {
		return artifactDao.filterByType(artifactIds, artifactTypeIds);
	}

	public List<Artifact> getArtifactsByIds(Collection<Long> ids) {
		return artifactDao.getArtifactsByIds(ids);
	}

	public List<Artifact> getArtifactsByProjectId(Long projectId, Map filter) throws RMsisException {
		return artifactDao.getArtifactsByProjectId(projectId, filter);
	}

	public List<Artifact> getArtifactsByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
		return artifactDao.getArtifactsByProjectIdExcludingRequirementId(projectId, requirementId, filter);
	}

	public Integer getArtifactsCountByProjectId(Long projectId, Map filter) throws RMsisException {
		return artifactDao.getArtifactsCountByProjectId(projectId, filter);
	}

	public Integer getArtifactsCountByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException {
		return artifactDao.getArtifactsCountByProjectIdExcludingRequirementId(projectId, requirementId, filter);
	}

	public Artifact getByKey(String key) {
		return artifactDao.getByKey(key);
	}

	public List<Artifact> getByKeys(List<String> keys) {
		return artifactDao.getByKeys(keys);
	}

	public List<Artifact> getByKeysForProjects(Collection<String> keys, List<Long> projectIds) {
		return artifactDao.getByKeysForProjects(keys, projectIds);
	}

	public List<Long> getIdsByAttribute(String attribute, List<Long> ids) throws RMsisException {
		return artifactDao.getIdsByAttribute(attribute, ids);
	}

	public List<String> getKeysLike(String query, Integer maxResult) {
		return artifactDao.getKeysLike(query, maxResult);
	}

	public Long getProjectIdByArtifactId(Long artifactId) throws RMsisException {
		return artifactDao.getProjectIdByArtifactId(artifactId);
	}

	public Map<String,Double> getReleaseEffort(Long projectId, Long releaseId, boolean isAffected) throws RMsisException {
		return artifactDao.getReleaseEffort(projectId, releaseId, isAffected);
	}

	public Map<Long,List<Artifact>> getRequirementIdArtifactsMapByRequirementIds(List<Long> reqIds) throws RMsisException {
		return artifactDao.getRequirementIdArtifactsMapByRequirementIds(reqIds);
	}

	public List<Long> getRequirementIdsByArtifactId(Long artifactId) throws RMsisException {
		return artifactDao.getRequirementIdsByArtifactId(artifactId);
	}

	public List<Requirement> getRequirementsByArtifactId(Long artifactId) throws RMsisException {
		return artifactDao.getRequirementsByArtifactId(artifactId);
	}

	public Map<Long,List<Artifact>> getTestCaseIdArtifactMapByTestCaseIds(List<Long> tIds) throws RMsisException {
		return artifactDao.getTestCaseIdArtifactMapByTestCaseIds(tIds);
	}

	public Integer getTotalCount() {
		return artifactDao.getTotalCount();
	}

	public void removeForProjectExcept(Long projectId, List<Long> syncedList) {
		artifactDao.removeForProjectExcept(projectId, syncedList);
	}

	public List<Long> syncExternalArtifacts(Project project, List jiraIssues) throws RMsisException {
		return artifactDao.syncExternalArtifacts(project, jiraIssues);
	}

	/**
	 * Groups all non-deleted artifacts by external id; artifacts with a null external id are
	 * skipped. The TreeMap keeps groups sorted by external id, so both the report and the removal
	 * visit them in that order.
	 */
	private Map<String, List<Artifact>> getDuplicates() {
		Map<String, List<Artifact>> duplicates = new TreeMap<String, List<Artifact>>();
		for (Artifact artifact : artifactDao.getAllExceptDeleted()) {
			if (artifact.getExternalId() != null) {
				List<Artifact> list = duplicates.get(artifact.getExternalId());
				if (list == null) {
					list = new ArrayList<Artifact>();
					duplicates.put(artifact.getExternalId(), list);
				}
				list.add(artifact);
			}
		}
		// Keeps only groups of two or more. For example, groups A:[1] and B:[4, 7] leave only B.
		duplicates.values().removeIf(list -> list.size() < 2);
		return duplicates;
	}

	public List<Map<String, Object>> getDuplicateIssues() {
		List<Map<String, Object>> issues = new ArrayList<Map<String, Object>>();
		// Key, summary and external id are taken from the first artifact in each group, in the
		// order the DAO returned them.
		for (List<Artifact> artifacts : getDuplicates().values()) {
			Map<String, Object> issue = new HashMap<String, Object>();
			issue.put("externalId", artifacts.get(0).getExternalId());
			issue.put("artifactKey", artifacts.get(0).getArtifactKey());
			issue.put("summary", artifacts.get(0).getSummary());
			// The count is the group size, so it includes the artifact that removeDuplicateIssues
			// would keep.
			issue.put("count", artifacts.size());
			List<Long> ids = new ArrayList<Long>();
			for (Artifact artifact : artifacts) {
				ids.add(artifact.getId());
			}
			issue.put("ids", ids);
			issues.add(issue);
		}
		return issues;
	}

	public void removeDuplicateIssues() {
		List<Long> ids = new ArrayList<Long>();
		for (List<Artifact> artifacts : getDuplicates().values()) {
			// Sorting ascending by id makes the lowest id the survivor. For a group with ids [9,
			// 3, 5], the sort gives [3, 5, 9], and 5 and 9 are queued for removal. The sort
			// reorders the group list in place.
			artifacts.sort((a, b) -> a.getId().compareTo(b.getId()));
			for (Artifact artifact : artifacts.subList(1, artifacts.size())) {
				ids.add(artifact.getId());
			}
		}
		// All surplus ids from every group go to the DAO in one call; when there are no duplicates
		// the list passed is empty.
		artifactDao.removeByInternalIds(ids);
	}
}
