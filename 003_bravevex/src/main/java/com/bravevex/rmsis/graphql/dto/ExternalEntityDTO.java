/*
 * Pairs an internal Long id with an externalId string; its only constructor takes both, and
 * ProjectDTO builds on it by adding a name.
 */
package com.bravevex.rmsis.graphql.dto;

public class ExternalEntityDTO {
    private Long id;
    private String externalId;

    public ExternalEntityDTO(Long id, String externalId) {
        this.id = id;
        this.externalId = externalId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
