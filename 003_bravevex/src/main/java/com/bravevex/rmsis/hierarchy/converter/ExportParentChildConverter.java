/*
 * Exposes the base getRequirements for export callers. It returns the RequirementsContainer
 * resolved from ParentChild entries within the given project.
 */
package com.bravevex.rmsis.hierarchy.converter;

import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.converter.base.BaseParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.model.Project;

import java.util.List;

public class ExportParentChildConverter extends BaseParentChildConverter {

    public RequirementsContainer getListOfRequirement(List<ParentChild> parentChildren, Project project) {
        return getRequirements(parentChildren, project);
    }
}
