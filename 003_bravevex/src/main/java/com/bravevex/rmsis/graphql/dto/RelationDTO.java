/*
 * Holds one named relationship of type Relationships with a description and the Entities values at
 * its source and target ends, all changeable through setters.
 */
package com.bravevex.rmsis.graphql.dto;

import com.bravevex.rmsis.graphql.helper.Entities;
import com.bravevex.rmsis.graphql.helper.Relationships;

public class RelationDTO {
    private Relationships name;
    private String description;
    private Entities target;
    private Entities source;

    /**
     * Source comes before target in the parameter list, even though the fields declare target
     * first. Swapping the two arguments would silently reverse the relationship's direction.
     */
    public RelationDTO(Relationships name, String description, Entities source, Entities target) {
        this.name = name;
        this.description = description;
        this.source = source;
        this.target = target;
    }

    public Relationships getName() {
        return name;
    }

    public void setName(Relationships name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Entities getTarget() {
        return target;
    }

    public void setTarget(Entities target) {
        this.target = target;
    }

    public Entities getSource() {
        return source;
    }

    public void setSource(Entities source) {
        this.source = source;
    }
}
