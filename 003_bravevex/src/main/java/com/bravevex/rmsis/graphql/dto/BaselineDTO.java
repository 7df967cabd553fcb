/*
 * Adds a nullable committed flag to the id, name and description held by NameDescriptionDTO.
 */
package com.bravevex.rmsis.graphql.dto;

public class BaselineDTO extends NameDescriptionDTO {
    private Boolean isCommitted;

    public BaselineDTO(Long id, String name, String description, Boolean isCommitted) {
        super(id, name, description);
        this.isCommitted = isCommitted;
    }

    /**
     * As a bean property this reads as "committed", without the is prefix used by the field.
     */
    public Boolean getCommitted() {
        return isCommitted;
    }

    public void setCommitted(Boolean committed) {
        isCommitted = committed;
    }
}
