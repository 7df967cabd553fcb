/*
 * Binds the generic external-id repository to ArtifactType, so artifact types get external-id
 * lookups and map-based sync.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.ArtifactTypeStatelessRepo;
import com.bravevex.rmsis.model.ArtifactType;

public class ArtifactTypeStatelessRepoImpl extends ExternalStatelessRepoImpl<ArtifactType> implements ArtifactTypeStatelessRepo {
    public ArtifactTypeStatelessRepoImpl() {
        super(ArtifactType.class);
    }
}
