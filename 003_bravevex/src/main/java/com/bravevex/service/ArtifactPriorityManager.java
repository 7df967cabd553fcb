/*
 * Service contract for ArtifactPriority that adds nothing to ExternalNameDescriptionEntityManager
 * keyed by Long.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.ArtifactPriority;

public interface ArtifactPriorityManager extends ExternalNameDescriptionEntityManager<ArtifactPriority, Long> {
}
