/*
 * Stateless repository for ProjectArtifactType links; sync takes a project id and raw Map records
 * and returns ArtifactType objects, and the other two methods work on lists of ids.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.ProjectArtifactType;

import java.util.List;
import java.util.Map;

public interface ProjectArtifactTypeStatelessRepo extends BaseStatelessRepo<ProjectArtifactType> {

	List<ArtifactType> sync(final Long projectId, List<Map>recordList);

	List<Long> getIdsByProjectIdIgnoringIds(final Long projectId, List<Long> ids);

	void removeByArtifactTypeIds(final Long artifactTypeId, List<Long> artifactTypeIds);

}
