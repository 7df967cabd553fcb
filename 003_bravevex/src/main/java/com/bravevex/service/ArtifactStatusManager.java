/*
 * Service contract for ArtifactStatus that adds nothing to ExternalNameDescriptionEntityManager
 * keyed by Long.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.ArtifactStatus;

public interface ArtifactStatusManager extends ExternalNameDescriptionEntityManager<ArtifactStatus, Long> {
}
