/*
 * Loads each listed requirement together with its hierarchy and collects the requirements and
 * their ids. When a project is given, it also builds one custom identifier per requirement from
 * the project key and the project's configured template. The three lists stay aligned by index.
 * attachCustomIds then copies those identifiers, by position, into per-row maps that must be in
 * the same order.
 */
package com.bravevex.rmsis.hierarchy.converter.base;

import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.hierarchy.identifier.CustomIdentifier;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.CustomIdConfigManager;
import com.bravevex.service.RequirementManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class  BaseParentChildConverter {
    @Autowired
    protected RequirementManager requirementManager;
    @Autowired
    protected CustomIdConfigManager customIdConfigManager;

    /**
     * Pairs maps and identifiers by index, so customIds needs at least as many entries as maps. An
     * empty customIds list, as produced without a project, throws IndexOutOfBoundsException for
     * any non-empty maps.
     */
    protected void attachCustomIds(List<Map> maps, List<String> customIds) {
        final int count = maps.size();
        for(int i = 0; i < count; i++) {
            maps.get(i).put("customId", customIds.get(i));
        }
    }

    protected RequirementsContainer getRequirements(List<ParentChild> parentChildren, Project project) {
        CustomIdentifier customIdentifier = null;
        if(project != null) {
            customIdentifier = new CustomIdentifier(
                    project.getProjectKey(),
                    customIdConfigManager.getConfigByProject(project.getId())
            );
        }
        List<String> customIds = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        List<Requirement> requirements = new ArrayList<>();
        for(ParentChild parentChild: parentChildren) {
            Long id = parentChild.getId();
            Requirement requirement = requirementManager.getWithHierarchy(id);
            // A null lookup drops the row from all three lists, so the result lines up with itself
            // but not with parentChildren.
            if(requirement != null) {
                requirements.add(requirement);

                // Without a project no identifiers are built, so customIds stays empty while the
                // other two lists fill.
                if(customIdentifier != null) {
                    customIds.add(customIdentifier.getIdentifier(requirement, parentChild));
                }
                ids.add(id);
            }
        }
        return new RequirementsContainer(requirements, ids, customIds);
    }
}
