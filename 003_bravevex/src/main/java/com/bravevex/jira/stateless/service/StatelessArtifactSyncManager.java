/*
 * Declares artifact sync operations for a project: reading artifacts filtered by an attribute,
 * removing project artifact types by id, and writing externally sourced attribute values onto
 * existing artifacts.
 */
package com.bravevex.jira.stateless.service;

import com.bravevex.rmsis.model.Artifact;

import java.util.List;
import java.util.Map;

public interface StatelessArtifactSyncManager {
	public List<Artifact> getByAttributeAndProjectId(Long projectId, String attribute, List<Long> attributeIds);
	public void removeByArtifactTypeIds(Long projectId, List<Long> removedInternalIds);
	public void syncIssueAttribute(Map<String, Artifact> artifactMap, Map artifactAttributeMap, String attribute, Map<String, Long> attributeExternalInternalHash);
}
