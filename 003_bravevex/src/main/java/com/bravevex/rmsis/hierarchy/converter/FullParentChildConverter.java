/*
 * Builds full requirement-tree rows for a project. getData resolves the requirements from the
 * ParentChild entries, has requirementManager build one map per requirement for the organization,
 * project and user, then adds the container's custom ids through the base class.
 */
package com.bravevex.rmsis.hierarchy.converter;

import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.converter.base.BaseParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.model.Project;

import java.util.List;
import java.util.Map;

public class FullParentChildConverter extends BaseParentChildConverter{
    
    /**
     * Creates list of RequirementHashmap
     * @param parentChildren : list of ParentChild
     * @return List<Map>
     */
    public List<Map> getData(List<ParentChild> parentChildren, Long organizationId, Project project, Long userId) throws Exception{
        
        // The project must be non-null, since its id is read for the manager call.
        RequirementsContainer requirementsContainer = getRequirements(parentChildren, project);
        List<Map> maps = requirementManager.getRequirementsHashMap(organizationId, project.getId(), 
                userId, requirementsContainer.getRequirementList(), false, true);
        attachCustomIds(maps, requirementsContainer.getCustomIds());
        return maps;
    }
}
