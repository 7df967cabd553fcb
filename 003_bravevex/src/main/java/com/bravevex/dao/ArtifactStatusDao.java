/*
 * Data access for ArtifactStatus entities, with external-id lookup and sync plus name and id
 * mapping.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.ArtifactStatus;

public interface ArtifactStatusDao extends ExternalNameDescriptionEntityDao<ArtifactStatus, Long> {
}
