/*
 * Holds the requirements, their ids and their custom identifiers exactly as the converter built
 * them, aligned by index.
 */
package com.bravevex.rmsis.hierarchy.converter.container;

import com.bravevex.rmsis.model.Requirement;

import java.util.List;

public class RequirementsContainer {
    private final List<Requirement> requirementList;
    private final List<String> customIds;
    private final List<Long> ids;

    /**
     * Keeps the given lists by reference. The argument order puts ids before customIds, which
     * differs from the field order.
     */
    public RequirementsContainer(
            List<Requirement> requirementList,
            List<Long> ids,
            List<String> customIds
    ) {
        this.requirementList = requirementList;
        this.ids = ids;
        this.customIds = customIds;
    }

    public List<Requirement> getRequirementList() {
        return requirementList;
    }

    public List<Long> getIds() {
        return ids;
    }

    public List<String> getCustomIds() {
        return customIds;
    }
}
