/*
 * Carries an artifact's id, external id and summary. The public constructor copies these three
 * values from an Artifact model through the private three-argument constructor.
 */
package com.bravevex.rmsis.graphql.dto;

import com.bravevex.rmsis.model.Artifact;

public class ArtifactDTO extends ExternalEntityDTO {
    private String summary;

    private ArtifactDTO(Long id, String externalId, String summary) {
        super(id, externalId);
        this.summary = summary;
    }

    public ArtifactDTO(Artifact artifact) {
        this(artifact.getId(), artifact.getExternalId(), artifact.getSummary());
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
