/*
 * Stateless repository for Artifact that adds a per-project key update and a lookup by project id,
 * attribute name and id list.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Project;

import java.util.List;

public interface ArtifactStatelessRepo extends BaseStatelessRepo<Artifact>{
	void updateArtifactKeyByProject(Project project);
	List<Artifact> getByAttributeAndProjectId(Long projectId, String attribute, List<Long> ids);
}
