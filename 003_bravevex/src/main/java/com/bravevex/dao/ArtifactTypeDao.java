/*
 * Data access for ArtifactType entities, with external-id lookup and sync plus name and id
 * mapping.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.ArtifactType;

public interface ArtifactTypeDao extends ExternalNameDescriptionEntityDao<ArtifactType, Long> {
}
