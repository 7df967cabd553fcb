/*
 * Data access for ArtifactPriority entities, with external-id lookup and sync plus name and id
 * mapping.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.ArtifactPriority;

public interface ArtifactPriorityDao extends ExternalNameDescriptionEntityDao<ArtifactPriority, Long> {
}
