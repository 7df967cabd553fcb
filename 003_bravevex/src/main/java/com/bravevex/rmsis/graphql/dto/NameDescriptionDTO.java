/*
 * Holds an id, name and description; the empty constructor leaves all three null for setters to
 * fill, while the three-argument constructor sets them at once, with no checks either way.
 */
package com.bravevex.rmsis.graphql.dto;

public class NameDescriptionDTO {
    private Long id;
    private String name;
    private String description;

    public NameDescriptionDTO() {
    }

    public NameDescriptionDTO(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
