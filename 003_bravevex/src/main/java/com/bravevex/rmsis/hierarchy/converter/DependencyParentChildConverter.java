/*
 * Turns ParentChild hierarchy entries into one map per requirement for a dependency view. getData
 * resolves the requirements through the base class's getRequirements without a project.
 * getRequirementsHashMap then loads release links and custom field values for all requirement ids
 * in two batch calls and builds each map from those lookups. Each map holds the Util-added id
 * fields, text, level, isParent, the classification ids, projectReleaseId and, when present,
 * customFieldMap.
 */
package com.bravevex.rmsis.hierarchy.converter;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.converter.base.BaseParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.RequirementFieldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DependencyParentChildConverter extends BaseParentChildConverter {
    
    @Autowired
    private EntityLinkManager entityLinkManager;
    
    @Autowired
    private RequirementFieldManager requirementFieldManager;
    
    /**
     * Creates list of RequirementHashmap
     * @param parentChildren : list of ParentChild
     * @return List<Map>
     */
    public List<Map> getData(List<ParentChild> parentChildren) throws RMsisException {
       
        // The project is passed as null, whereas the export, full and traceability converters pass
        // the caller's project.
        RequirementsContainer requirementsContainer = getRequirements(parentChildren, null);
        return getRequirementsHashMap(requirementsContainer);
    }
    
    /**
     * Creates list of requirementHashMap for multiple requirements 
     * 
     * @param requirementsContainer container of requirements and their ids
     * @return List<Map> List of RequirementHashmap
     * @throws RMsisException
     */
    private List<Map> getRequirementsHashMap(RequirementsContainer requirementsContainer) throws RMsisException{
        List<Map> maps = new ArrayList<Map>();
        // Both lookups run once for the whole id list, so building each map needs only map gets
        // rather than a query per requirement.
        Map<Long,Long> releaseMap = entityLinkManager.
                getEntityLinkedEntityIdMapByEntityIds(requirementsContainer.getIds(), "REQUIREMENT", "RELEASE");
        Map<Long, MultiValueMap<Long, String>> requirementFieldMap = requirementFieldManager.
                getMapByEntityIds(requirementsContainer.getIds());
        // The output keeps the order of the container's requirement list.
        for(Requirement requirement: requirementsContainer.getRequirementList()) {
            Map map = getRequirementHashMap(requirement, releaseMap, requirementFieldMap);
            maps.add(map);
        }
        return maps;
     }
    
    /**
     * Returns Hashmap representations of a requirement for requirement tree.
     * @param requirement requirement
     * @param releaseMap: map of project-release
     * @param requirementFieldMap: map of requirement-custom fields
     * @return RequirementHashmap
     */
    private Map getRequirementHashMap(Requirement requirement, Map<Long, Long> releaseMap,
            Map<Long, MultiValueMap<Long, String>> requirementFieldMap) {
        Map<String, Object> map = new HashMap<String, Object>();
        
        // The hierarchy is read without a null check, so every requirement here needs one for
        // level and isParent.
        RequirementHierarchy requirementHierarchy = requirement.getRequirementHierarchy();
        
        Util.addRequirementIdMap(requirement, map);
        map.put("text", requirement.getText());
        map.put("level",requirementHierarchy.getLevel());
        map.put("isParent",(!requirementHierarchy.getIsLeaf()));
        map.put("priorityId", requirement.getPriorityId());
        map.put("criticalityId", requirement.getCriticalityId());
        map.put("feasibilityId", requirement.getFeasibilityId());
        map.put("technicalRiskId", requirement.getTechnicalRiskId());
        map.put("requirementStatusId", requirement.getRequirementStatusId());
        // projectReleaseId is null when the requirement has no release link.
        map.put("projectReleaseId", releaseMap.get(requirement.getId()));
        MultiValueMap<Long, String> customFieldMap = requirementFieldMap.get(requirement.getId());
        // customFieldMap is left out, not set to null, for requirements with no custom field
        // values.
        if(customFieldMap != null) {
            map.put("customFieldMap", customFieldMap.getMap());
        }
        
        return map;
    } 
    
}
