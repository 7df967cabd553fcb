/*
 * Adds a project name to the inherited id and externalId; the Project constructor copies those
 * three values from the entity at construction time.
 */
package com.bravevex.rmsis.graphql.dto;

import com.bravevex.rmsis.model.Project;

public class ProjectDTO extends ExternalEntityDTO {
    private String name;

    public ProjectDTO(Long id, String externalId, String name) {
        super(id, externalId);
        this.name = name;
    }

    public ProjectDTO(Project project) {
        this(project.getId(), project.getExternalId(), project.getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
