/*
 * Builds per-requirement maps for traceability views from ParentChild hierarchy entries. getData
 * resolves the requirements within the project. For the traceability table it starts from
 * requirementManager's standard maps, then adds artifact and test case summaries and custom ids.
 * For any other table name it builds its own maps, batch-loading artifacts, test cases, dependency
 * and dependent links, attachments, release links and custom field values by requirement id. Both
 * paths finish with attachArtifactAndTestCases, which groups a requirement's artifacts by type
 * with per-status counts and adds its test cases.
 */
package com.bravevex.rmsis.hierarchy.converter;

import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.converter.base.BaseParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.TestCaseManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class TraceabilityParentChildConverter extends BaseParentChildConverter {
    @Autowired RequirementFieldManager requirementFieldManager;
    @Autowired
    private ArtifactManager artifactManager;
    @Autowired
    private TestCaseManager testCaseManager;
    @Autowired
    private SecurityHelper security;
    @Autowired
    private AttachmentDao attachmentDao;
    @Autowired
    private EntityLinkManager entityLinkManager;
    
    /**
     * Returns list of requirementHashMap for all requirements in requirementlist with assigned tracebility matrix 
     * information in each requirement hashmap. 
     * @param organizationId organizationId
     * @param project project
     * @param tableName tableName
     * @param parentChildren list of ParentChild
     * @return List<Map> List of RequirementHashmap
     * @throws RMsisException
     */
    public List<Map> getData(Long organizationId, Project project, 
            String tableName, List<ParentChild> parentChildren) throws RMsisException {
        List<Map> maps;
        RequirementsContainer requirementsContainer = getRequirements(parentChildren, project);
        // Only the exact DT.TRACEABILITY_TABLE name takes the manager-built path. Every other
        // tableName, null included, takes the local builder.
        if(DT.TRACEABILITY_TABLE.equals(tableName)) {
            maps = requirementManager.getRequirementsHashMap(organizationId, project.getId(), 
                    security.getUserId(), requirementsContainer.getRequirementList(), false, true);
            // attachArtifactsAndTestCases matches rows by each map's "id" entry, so the manager's
            // maps need the requirement id under that key.
            attachArtifactsAndTestCases(maps, requirementsContainer.getIds());
            attachCustomIds(maps, requirementsContainer.getCustomIds());
        } else {
            maps = getRequirementsHashMap(requirementsContainer.getRequirementList(), requirementsContainer.getIds());
        }
       
        return maps;
    }
    
    /**
     * 
     * @param requirementList list of requirement
     * @param ids ids of the requirements
     * @throws RMsisException
     */
    private List<Map> getRequirementsHashMap(List<Requirement> requirementList,List<Long> ids) throws RMsisException{
        List<Map> requirements= new ArrayList<Map>();

        // Artifacts and test cases are loaded once for all ids and looked up per requirement in
        // the loop below.
        Map<Long, List<Artifact>> map = artifactManager.getRequirementIdArtifactsMapByRequirementIds(ids);
        Map<Long, List<TestCase>> tMap = testCaseManager.getRequirementIdTestCasesMapByRequirementIds(ids);
        
        // allDependencyIds is passed empty to both link queries and read afterwards, so those
        // calls fill it with every id on either side of a link. The requirements behind those ids
        // can then be loaded in a single get call.
        Set<Long> allDependencyIds = new HashSet<Long>();
        Map<Long, Requirement> dependencyIdReqMap = new HashMap<Long, Requirement>();
        MultiValueMap<Long, Long> rdMap = requirementManager.getRequirementDependenciesMapByRequirementIds(ids, allDependencyIds);
        MultiValueMap<Long, Long> drMap = requirementManager.getRequirementDependentsMapByRequirementIds(ids, allDependencyIds);
        Map<Long, List<Map<String, Object>>> raMap = attachmentDao.getEntityIdAttachmentsMapByEntityIds(ids, "REQUIREMENT");
        
        Map<Long, Long> releaseMap = entityLinkManager.
                getEntityLinkedEntityIdMapByEntityIds(ids, "REQUIREMENT", "RELEASE");
        Map<Long, MultiValueMap<Long, String>> reqFieldMap = requirementFieldManager.
                getMapByEntityIds(ids);
        
        // The extra query is skipped when no requirement has dependencies or dependents.
        if(!allDependencyIds.isEmpty()) {
            List<Requirement> dependencies = requirementManager.get(allDependencyIds);
            for(Requirement dependency : dependencies) {
                dependencyIdReqMap.put(dependency.getId(), dependency);
            }
        }
        
        for(Requirement req : requirementList){
            List<Artifact> as = map.get(req.getId());
            List<TestCase> ts = tMap.get(req.getId());
            Map<String, Object> requirementMap = getRequirementHashMap(req, as, ts);
            
            
            // If rdMap gives [7, 9] for this requirement, dependsOn is built from the Requirement
            // objects loaded for 7 and 9. An id missing from dependencyIdReqMap adds null to the
            // list.
            List<Long> dependencyIds = rdMap.get(req.getId());
            // dependsOn and dependents are left out of the map when the requirement has no links
            // of that kind.
            if(dependencyIds != null) {
                List<Requirement> dependencies = new ArrayList<Requirement>();
                for(Long dependencyId : dependencyIds) {
                    dependencies.add(dependencyIdReqMap.get(dependencyId)); 
                }
                requirementMap.put("dependsOn", Util.getRequirementsLinkHashMap(dependencies));
            }
            
            List<Long> dependentIds = drMap.get(req.getId());
            if(dependentIds != null) {
                List<Requirement> dependents = new ArrayList<Requirement>();
                for(Long dependentId : dependentIds) {
                    // Dependents are resolved from the same id map as dependencies, since
                    // allDependencyIds gathers both.
                    dependents.add(dependencyIdReqMap.get(dependentId)); 
                }
                requirementMap.put("dependents", Util.getRequirementsLinkHashMap(dependents));
            }
			// attachments and projectReleaseId are always put, and are null when the requirement
			// has none.
			requirementMap.put("attachments", raMap.get(req.getId()));
			requirementMap.put("projectReleaseId", releaseMap.get(req.getId()));
            MultiValueMap<Long, String> customFieldMap = reqFieldMap.get(req.getId());
            if(customFieldMap != null) {
                requirementMap.put("customFieldMap", customFieldMap.getMap());
            }
			requirements.add(requirementMap);
		}
		return requirements;
    }
    
    /**
     * Returns Hashmap representations of a requirement for tracebilty matrix.
     * @param requirement requirement
     * @return RequirementHashmap
     * @throws RMsisException
     */
    private Map<String, Object> getRequirementHashMap(Requirement requirement, List<Artifact> artifacts, List<TestCase> testCases) throws RMsisException{
    	Map<String, Object> requirementMap = new HashMap<String, Object>();
    	// The current user is read once per requirement to decide the edit flag through
    	// Util.canEditRequirement.
    	Long userId = security.getUserId();
        // The hierarchy is read without a null check for level and isParent.
        RequirementHierarchy rh = requirement.getRequirementHierarchy();
        Util.addRequirementIdMap(requirement, requirementMap);
    	requirementMap.put("text", requirement.getText());
        requirementMap.put("htmlText", requirement.getHtmlText());
    	requirementMap.put("level",rh.getLevel());
    	requirementMap.put("priorityId", requirement.getPriorityId());
    	requirementMap.put("criticalityId", requirement.getCriticalityId());
    	requirementMap.put("feasibilityId", requirement.getFeasibilityId());
    	requirementMap.put("requirementStatusId", requirement.getRequirementStatusId());
    	requirementMap.put("technicalRiskId",requirement.getTechnicalRiskId());
    	requirementMap.put("isParent", (!rh.getIsLeaf()));
    	requirementMap.put("isLocked", requirement.getIsLocked());
    	requirementMap.put("edit", Util.canEditRequirement(requirement, userId, security));
    	requirementMap.put("externalId", requirement.getExternalId());
    	// Artifacts and test cases go in last, through the same helper the traceability-table path
    	// uses.
    	attachArtifactAndTestCases(requirementMap, artifacts, testCases);
        return requirementMap;
    }
    
    /**
     * Attaches assigned testcases and artifacts information to each requirement hashmap
     * @param requirementList list of requirement hashmaps
     * @param ids ids of the requirements
     * @throws RMsisException 
     */
    private void attachArtifactsAndTestCases(List<Map> requirementList, List<Long> ids) throws RMsisException{ 
    	
        // Rows are matched by their "id" value. A requirement with no entry in these maps has null
        // lists passed on to the helper.
        Map<Long, List<Artifact>> artifactsMapByRequirementIds = artifactManager.getRequirementIdArtifactsMapByRequirementIds(ids);
        Map<Long, List<TestCase>> testCasesMapByRequirementIds = testCaseManager.getRequirementIdTestCasesMapByRequirementIds(ids);
            
        for(Map requirementMap : requirementList){
            List<Artifact> as = artifactsMapByRequirementIds.get(requirementMap.get("id"));
    		List<TestCase> ts = testCasesMapByRequirementIds.get(requirementMap.get("id"));
    		attachArtifactAndTestCases(requirementMap, as, ts);
    	}
    }
    
    /**
     * Attaches and assigned artifacts and testcases information for a requirement for tracebility matrix
     * @param requirement requirement
     * @param artifacts artifacts
     * @param testCases testcase
     */
    private void attachArtifactAndTestCases(Map<String, Object> requirement, List<Artifact> artifacts, List<TestCase> testCases){
    	// Groups the artifacts by type id, and each group holds "artifacts" (the artifact maps)
    	// and "map" (counts by status id). For example, three artifacts of type 4 with statuses 1,
    	// 1 and 2 give {4: {artifacts: [three maps], map: {1: 2, 2: 1}}}.
    	Map<Long, Map> artifactTypeMap = new HashMap<Long, Map>();  
		// artifacts and testCases are iterated and sized with no null check, so both lists must be
		// non-null here.
		for(Artifact artifact : artifacts){
			// Artifacts with no type are skipped entirely: they are neither counted nor listed.
			if(artifact.getArtifactTypeId() == null) {
				continue;
			}
			
			if(artifactTypeMap.get(artifact.getArtifactTypeId()) == null){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("artifacts", new ArrayList());
				map.put("map", new HashMap());
				artifactTypeMap.put(artifact.getArtifactTypeId(), map);
			}
			// Artifacts with no status are still listed under their type but add nothing to the
			// status counts.
			if(artifact.getArtifactStatusId() != null){
				Map artifactStatusMap = (Map)artifactTypeMap.get(artifact.getArtifactTypeId()).get("map");
				Integer noOfArtifacts = 0;
				if(artifactStatusMap.get(artifact.getArtifactStatusId()) != null){
					noOfArtifacts = (Integer)artifactStatusMap.get(artifact.getArtifactStatusId());
				}
				noOfArtifacts = noOfArtifacts + 1;
				artifactStatusMap.put(artifact.getArtifactStatusId(), noOfArtifacts);
			}
			List as = (List)artifactTypeMap.get(artifact.getArtifactTypeId()).get("artifacts");
			Map<String, Object> aMap = artifact.toMap();
			// The assignee entry is dropped from each artifact's map before it is listed.
			aMap.remove("assignee");
			as.add(aMap);
		}
		// artifactMap is set even when it is empty, so every row carries it.
		requirement.put("artifactMap", artifactTypeMap);
		// numberOfTestCases is the size of the list as given, and testCases holds the maps Util
		// builds from it.
		requirement.put("numberOfTestCases", testCases.size());
		requirement.put("testCases", Util.getDomainHashMap((Collection) testCases));
    }
    
}
