/*
 * Declares the service contract for Artifact entities on top of ExternalEntityManager keyed by
 * Long. It covers lookups by ids, keys and project, counts under a filter map, and links to
 * requirements and test cases returned as id-keyed maps. It also covers removing duplicate issues
 * and syncing a project's artifacts from a raw list. Many of the methods declare the checked
 * RMsisException.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ArtifactManager extends ExternalEntityManager<Artifact, Long> {
	List<Long> filterByType(List<Long> artifactIds, List<Long> artifactTypeIds);

	List<Artifact> getArtifactsByIds(Collection<Long> ids);

	/**
	 * Both filtered list queries here have a count counterpart that takes the same arguments and
	 * returns an Integer.
	 */
	List<Artifact> getArtifactsByProjectId(Long projectId, Map filter) throws RMsisException;

	List<Artifact> getArtifactsByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException;

	Integer getArtifactsCountByProjectId(Long projectId, Map filter) throws RMsisException;

	Integer getArtifactsCountByProjectIdExcludingRequirementId(Long projectId, Long requirementId, Map filter) throws RMsisException;

	Artifact getByKey(String key);

	List<Artifact> getByKeys(List<String> keys);

	/**
	 * Unlike the project-id queries, this lookup takes a list of project ids and declares no
	 * checked exception.
	 */
	List<Artifact> getByKeysForProjects(Collection<String> keys, List<Long> projectIds);

	List<Map<String, Object>> getDuplicateIssues();

	List<Long> getIdsByAttribute(String attribute, List<Long> ids) throws RMsisException;

	List<String> getKeysLike(String query, Integer maxResult);

	Long getProjectIdByArtifactId(Long artifactId) throws RMsisException;

	Map<String,Double> getReleaseEffort(Long projectId, Long releaseId, boolean isAffected) throws RMsisException;

	Map<Long,List<Artifact>> getRequirementIdArtifactsMapByRequirementIds(List<Long> reqIds) throws RMsisException;

	List<Long> getRequirementIdsByArtifactId(Long artifactId) throws RMsisException;

	List<Requirement> getRequirementsByArtifactId(Long artifactId) throws RMsisException;

	Map<Long,List<Artifact>> getTestCaseIdArtifactMapByTestCaseIds(List<Long> tIds) throws RMsisException;

	Integer getTotalCount();

	void removeDuplicateIssues();

	/**
	 * Takes a project id together with a list of ids named as the synced ones.
	 */
	void removeForProjectExcept(Long projectId, List<Long> syncedList);

	/**
	 * Takes the Project entity and an untyped list, and returns a list of Long ids.
	 */
	List<Long> syncExternalArtifacts(Project project, List jiraIssues) throws RMsisException;
}
