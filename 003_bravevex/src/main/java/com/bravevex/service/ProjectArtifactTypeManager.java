/*
 * Declares project-scoped views of artifact types: the ArtifactType list and id-to-name map for a
 * project, all type names including requirement, and the projects matching an artifact type id and
 * a user id.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectArtifactType;

import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface ProjectArtifactTypeManager  extends GenericManager<ProjectArtifactType, Long> {
    List<ArtifactType> getByProjectId(Long projectId) throws RMsisException;
    
    Map<Long, String> getIdNameHashByProjectId(Long projectId) throws RMsisException;

    List<String> getAllArtifactTypesIncludingRequirement();

    /**
     * Declares RMsisException, as do the two per-project lookups, while
     * getAllArtifactTypesIncludingRequirement declares no checked exception.
     */
    List<Project> getProjectsByArtifactTypeIdAndUserId(Long artifactId, Long userId) throws RMsisException;
}
