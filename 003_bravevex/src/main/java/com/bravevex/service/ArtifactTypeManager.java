/*
 * Service contract for ArtifactType that adds one list query to
 * ExternalNameDescriptionEntityManager keyed by Long.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.ArtifactType;

import java.util.List;

public interface ArtifactTypeManager extends ExternalNameDescriptionEntityManager<ArtifactType, Long> {
	List<ArtifactType> getAllArtifactsUsedInProjects();
}
