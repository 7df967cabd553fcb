/*
 * Holds an id and name, the form ReleaseDTO and RequirementDTO use for chosen options; the
 * NameEntity constructor copies that entity's id and name, and a null entity fails with
 * NullPointerException.
 */
package com.bravevex.rmsis.graphql.dto;

import com.bravevex.rmsis.model.base.NameEntity;

public class OptionFieldDTO {
    private Long id;
    private String name;

    public OptionFieldDTO(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public OptionFieldDTO(NameEntity entity) {
        this(entity.getId(), entity.getName());
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
