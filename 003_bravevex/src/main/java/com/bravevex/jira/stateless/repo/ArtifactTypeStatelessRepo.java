/*
 * Stateless repository for ArtifactType, with only the external-id operations it inherits.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.ArtifactType;

public interface ArtifactTypeStatelessRepo extends ExternalStatelessRepo<ArtifactType> {

}
