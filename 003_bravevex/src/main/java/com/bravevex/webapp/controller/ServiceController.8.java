package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.WorkflowManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @usage All web service api calls
 * 
 */
@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {

    @Autowired
    private ProjectReleaseManager releaseManager;
    
    @Autowired
    private TechnicalRiskManager technicalRiskManager;
    
    @Autowired
    private PriorityManager priorityManager;
    
    @Autowired
    private CriticalityManager criticalityManager;
    
    @Autowired
    private FeasibilityManager feasibilityManager;
    
    @Autowired
    private RequirementStatusManager requirementStatusManager;
        
    @Autowired
    private RequirementManager requirementManager;
    
    @Autowired
    private CommentDao commentDao;
    
    @Autowired
    private UserManager userManager;    
    
    @Autowired
    private BaselineManager baselineManager;
    
    @Autowired
    private SecurityHelper security;
    
    @Autowired
    private EntityLinkDao entityLinkDao;
    
    @Autowired
    private EntityLinkManager entityLinkManager;
    
    @Autowired
    private ConfigManager configManager;    
    
    @Autowired
    private RequirementFieldManager requirementFieldManager;
    
    @Autowired
    private FieldTypeManager fieldTypeManager;
    
    @Autowired
    private FieldOptionManager fieldOptionManager;
    
    @Autowired
    private WorkflowManager workflowManager;
    
    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;
    
    @Autowired
    private RequirementUserVoteManager requirementUserVoteManager;
    
    @Autowired
    private RequirementSourceManager requirementSourceManager;
    
    @Autowired
    private AttachmentManager attachmentManager;

    private static final List getPlannedRequirementListMapByProjectId_aroundBody4(ServiceController controller, Long orgId, Long projectId, List requirements, List filteredColumns, List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, List customIds, HttpServletRequest request, JoinPoint point){
        try {
        if(!controller.security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") && !controller.security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")){
            throw new RMsisException(92, "view planned requirements");
        }
        Long userId = controller.security.getUserId();
        List requirementIds = Util.getDomainIdList(requirements);
        List requirementList = controller.requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirements, true);
        Map releaseMapping = controller.entityLinkManager.getEntityLinkedEntityIdMapByEntityIds(requirementIds, "REQUIREMENT", "RELEASE");
        Map rbMap = controller.entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "BASELINE",null,null);
        Map baselineMap = controller.baselineManager.getIdNameHashByProjectId(projectId);
        
        Set allDependencyIds = new HashSet();
        MultiValueMap rdMap = controller.requirementManager.getRequirementDependenciesMapByRequirementIds(requirementIds, allDependencyIds);
        MultiValueMap drMap = controller.requirementManager.getRequirementDependentsMapByRequirementIds(requirementIds, allDependencyIds);
        
        Map dependencyIdReqMap = new HashMap();
        
        if(!allDependencyIds.isEmpty()){
            List dependencyReqs = controller.requirementManager.get(allDependencyIds);
            for(Iterator itr = dependencyReqs.iterator(); itr.hasNext();){
                Requirement dependency = (Requirement)itr.next();
                dependencyIdReqMap.put(dependency.getId(), Util.getFullRequirementKey(dependency));
            }
        }
        
        Map attachmentCounts = new HashMap();
        Map attachmentCSVMap = controller.attachmentManager.getAttachmentCSVMap(projectId, requirementIds, "REQUIREMENT", attachmentCounts, request);
        
        Map externalSourceMap = controller.requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
        Map userMap = controller.userManager.getIdUserMapByOrganizationId(orgId);
        Map esMap = controller.entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENTSOURCE",null,null);
        Map isMap = controller.entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE",null,null);
        
        MultiValueMap voteMap = controller.requirementUserVoteManager.getRequirementIdVotesMap(requirementIds);
        
        Map technicalRiskMap = controller.technicalRiskManager.getIdNameHash();
        Map priorityMap = controller.priorityManager.getIdNameHash();
        Map criticalityMap = controller.criticalityManager.getIdNameHash();
        Map feasibilityMap = controller.feasibilityManager.getIdNameHash();
        Map statusMap = controller.requirementStatusManager.getIdNameHash(true);
        Map releaseMap = controller.releaseManager.getIdNameHashByProjectId(projectId, false);
        Map parentRequirementMap = new HashMap();
        Map rCommentMap = Util.getEntityIdCommentsMap("REQUIREMENT", requirementIds, controller.entityLinkDao, controller.commentDao);

        List customFieldList = controller.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
        Map reqFieldMap = controller.requirementFieldManager.getMapByEntityIds(requirementIds);        
        
        Map fTypeHash = controller.fieldTypeManager.getIdNameHash();
        Map optionHash = controller.fieldOptionManager.getIdStringOptionHash();
        
        String effortUnit = controller.configManager.getEffortUnit();
        String sizeUnit = controller.configManager.getRequirementSizeUnit();
        boolean isBasicWorkflow = controller.configManager.isBasicWorkflow(controller.workflowManager);
        
        if(resultColumns != null){
            Map colExistence = new HashMap();
            for(Iterator itr = filteredColumns.iterator(); itr.hasNext();){
                colExistence.put((String)itr.next(), true);
            }
            
            if(colExistence.get("ID") != null){
                resultColumns.add("Id");
            }
            
            if(colExistence.get("REQ_TEXT") != null){
                resultColumns.add("Requirement Summary");
            }
            
            if(colExistence.get("REQ_DESCRIPTION") != null){
                resultColumns.add("Description");
            }
            
            if(colExistence.get("REQ_EFFORT") != null){
                resultColumns.add(FieldName.addUnit("Estimated Effort", "man " + effortUnit));
            }
            
            if(colExistence.get("REQ_ACTUAL_EFFORT") != null){
                resultColumns.add(FieldName.addUnit("Actual Effort", "man " + effortUnit));
            }
            
            if(colExistence.get("REQ_SIZE") != null){
                resultColumns.add(FieldName.addUnit("Size", sizeUnit));
            }
            
            if(colExistence.get("REQUIREMENTSOURCE") != null){
                resultColumns.add("External Sources");
            }
            
            if(colExistence.get("REQUIREMENT_USER_SOURCE") != null){
                resultColumns.add("Internal Sources");
            }
            
            if(colExistence.get("REQ_BASELINES") != null){
                resultColumns.add("Baselines");
            }
            
            if(colExistence.get("CATEGORY") != null){
                resultColumns.add("Categories");
            }
            
            if(colExistence.get("REQ_DEPENDENCY") != null){
                resultColumns.add("Depends On");
            }
            
            if(colExistence.get("REQ_DEPENDENT") != null){
                resultColumns.add("Dependents");
            } 
            
            if(colExistence.get("REQ_PRIORITY") != null){
                resultColumns.add("Priority");
            }
            
            if(colExistence.get("REQ_CRITICALITY") != null){
                resultColumns.add("Criticality");
            }
            
            if(colExistence.get("REQ_FEASIBILITY") != null){
                resultColumns.add("Feasibility");
            }
            
            if(colExistence.get("REQ_TECHNICAL_RISK") != null){
                resultColumns.add("Technical Risk");
            }
            
            if(colExistence.get("REQ_VOTE") != null){
                resultColumns.add("Vote"); 
            }  
            
            if(colExistence.get("REQ_STATUS") != null){
                resultColumns.add("Status");
            }        
            
            if(colExistence.get("RELEASE") != null){
                resultColumns.add("Release Id"); 
            }       	
            
            if(colExistence.get("PARENT_REQUIREMENT") != null){
                resultColumns.add("Parent Requirement"); 
            }
            
            if(!isBasicWorkflow){
                if(colExistence.get("REQ_ASSIGNEE") != null){
                    resultColumns.add("Assignee"); 
                } 
            }

            if(colExistence.get("REQ_REPORTER") != null){
                resultColumns.add("Reporter"); 
            } 
            
            if(colExistence.get("CREATED_AT") != null){
                resultColumns.add("Created On");
            }
            
            if(colExistence.get("UPDATED_AT") != null){
                resultColumns.add("Updated On");
            }
            
            if(colExistence.get("COMMENT") != null){
                resultColumns.add("Comments");
            }
            
            if(colExistence.get("REQ_CUSTOM_ID") != null){
                resultColumns.add("Custom Id");
            }
            
            if(colExistence.get("REQ_EXTERNAL_ID") != null){
                resultColumns.add("External Id");
            }
            
            for(Iterator itr = customFieldList.iterator(); itr.hasNext();){
                CustomField cf = (CustomField)itr.next();
                String cfName = Util.getCustomFieldName(cf.getId());
                if(colExistence.get(cfName) != null){
                    resultColumns.add(Util.getCustomFieldNameWithUnit(cf));
                }
            }
        }
        
        List resultRows = new ArrayList();        
        int cnt = requirementList.size();
        
        for(int i=0; i < cnt; i++){
            Map rMap = (Map)requirementList.get(i);
            Requirement requirement = (Requirement)requirements.get(i);            
            Long reqId = requirement.getId();
        	RequirementHierarchy requirementHierarchy = requirement.getRequirementHierarchy();
            
            parentRequirementMap.put(requirement.getId(), Util.getFullRequirementKey(requirement));
            
            LinkedHashMap resultRow = new LinkedHashMap();            
            
            Map customFieldMap = Util.getViewableCustomFieldMap((MultiValueMap)reqFieldMap.get(reqId), customFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);
            
            String description = null;
            resultRow.put("Id", Util.getFullRequirementKey(requirement));
            
            if(isSummaryRTE){
                String htmlText = Util.formatRichText(rMap.get("htmlText"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);                
                resultRow.put("Requirement Summary", htmlText);
            }else{
                resultRow.put("Requirement Summary", rMap.get("text"));
            }
            
            description = Util.formatRichText(rMap.get("description"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
                        
            resultRow.put("Description", description);
            
            String isValue = "";
            String esValue = "";
            List internalSourceIds = (List)isMap.get(reqId);
            List externalSourceIds = (List)esMap.get(reqId);
            
            if(internalSourceIds != null){
                int count1 = internalSourceIds.size();
                for(int j = 0; j < count1; j++){
                    User user = (User)userMap.get(internalSourceIds.get(j));
                    if(user != null){
                        if(j > 0){
                            isValue += ", ";
                        }
                        isValue += user.getUsername();
                    }
                }
            }
            
            if(externalSourceIds != null){
                int count1 = externalSourceIds.size();
                for(int j = 0; j < count1; j++){
                    RequirementSource es = (RequirementSource)externalSourceMap.get(externalSourceIds.get(j));
                    if(es != null){
                        if(j > 0){
                            esValue += ", ";
                        }
                        esValue += es.getName();
                    }
                }
            }

            if(requirementHierarchy.getIsLeaf()){
                resultRow.put(FieldName.addUnit("Estimated Effort", "man " + effortUnit), rMap.get("estimatedEffort"));
                resultRow.put(FieldName.addUnit("Actual Effort", "man " + effortUnit), rMap.get("actualEffort"));
                resultRow.put(FieldName.addUnit("Size", sizeUnit), rMap.get("size"));
                resultRow.put("External Sources", esValue);
                resultRow.put("Internal Sources", isValue);
                
                List baselineIds = (List)rbMap.get(reqId);
                resultRow.put("Baselines", Util.getValueStringByIdsAndMap(baselineIds, baselineMap));
                
                List categoriesMapList = (List)rMap.get("categories");
                String categories = "";
                for(int j = 0, itr = categoriesMapList.size(); j < itr; j++){
                    Map catMap = (Map)categoriesMapList.get(j);
                    categories += catMap.get("name");
                    if(j != categoriesMapList.size()-1){
                        categories += ", ";
                    }
                }
                resultRow.put("Categories", categories);
                resultRow.put("Priority", priorityMap.get(rMap.get("priorityId")));
                resultRow.put("Criticality", criticalityMap.get(rMap.get("criticalityId")));
                resultRow.put("Feasibility", feasibilityMap.get(rMap.get("feasibilityId")));
                resultRow.put("Technical Risk", technicalRiskMap.get(rMap.get("technicalRiskId")));
                
                int noOfVotes = 0;
                
                if(voteMap != null){
                    List userIds = voteMap.get(reqId);
                    if(userIds != null){
                        noOfVotes = userIds.size();
                    }
                }                
                resultRow.put("Vote", noOfVotes);
                resultRow.put("Release Id", releaseMap.get(releaseMapping.get(reqId)));                
                resultRow.put("Status", statusMap.get(rMap.get("requirementStatusId")));
            }else{
                resultRow.put(FieldName.addUnit("Estimated Effort", "man " + effortUnit), "");
                resultRow.put(FieldName.addUnit("Actual Effort", "man " + effortUnit), "");
                resultRow.put(FieldName.addUnit("Size", sizeUnit), "");
                resultRow.put("External Sources", esValue);
                resultRow.put("Internal Sources", isValue);
                resultRow.put("Baselines", "");
                resultRow.put("Categories", "");
                resultRow.put("Priority", "");
                resultRow.put("Criticality", "");
                resultRow.put("Feasibility", "");
                resultRow.put("Technical Risk", "");
                resultRow.put("Vote", "");
                resultRow.put("Release Id", "");                
                resultRow.put("Status", "");
            }
            
            List dependencyIds = rdMap.get(reqId);
            
            List dependentIds = drMap.get(reqId);
            
            resultRow.put("Depends On", Util.getValueStringByIdsAndMap(dependencyIds, dependencyIdReqMap));
            resultRow.put("Dependents", Util.getValueStringByIdsAndMap(dependentIds, dependencyIdReqMap));           
            
            resultRow.put("Parent Requirement", parentRequirementMap.get(requirementHierarchy.getParentId()));
            
            if(!requirementHierarchy.getIsLeaf()){
                resultRow.put("Assignee", "");
                resultRow.put("Assignee Full Name", "");
            }else{
            	String assignee = "";
            	String assigneeFullName="";
                if(requirement.getAssigneeId() != null){
                	User user=(User)userMap.get(requirement.getAssigneeId());
                	if(user!=null){
                		assignee = user.getUsername();  
                		assigneeFullName=user.getFirstName();
                	}
                }    
                resultRow.put("Assignee", assignee);
                resultRow.put("Assignee Full Name", assigneeFullName);
            }
            resultRow.put("Reporter", rMap.get("owner"));
            resultRow.put("Number Of Attachments", attachmentCounts.get(reqId));
            resultRow.put("Attachments", attachmentCSVMap.get(reqId));
            
            resultRow.put("Created On", Util.getFormattedDate(requirement.getCreatedAt(), "dd MMM yyyy hh:mm a"));
            resultRow.put("Updated On", Util.getFormattedDate(requirement.getUpdatedAt(), "dd MMM yyyy hh:mm a"));
            
            if(customIds != null){
                resultRow.put("Custom Id", customIds.get(i));
            }
            
            resultRow.put("External Id", rMap.get("externalId"));
            
            List comments=(List)rCommentMap.get(reqId);
            resultRow.put("Comments", Util.multipleCommentExportedString(comments, ", "));  
            
            for(Iterator itr = customFieldList.iterator(); itr.hasNext();){
                CustomField cf = (CustomField)itr.next();
                resultRow.put(Util.getCustomFieldNameWithUnit(cf), customFieldMap.get(cf.getId()));
            }
            resultRow.put("Indentation Level", requirementHierarchy.getLevel());
            
            resultRows.add(resultRow);
        }
        return resultRows;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Runs the report body only while holding the shared report lock.
    private static final Object getPlannedRequirementListMapByProjectId_aroundBody5$advice(ServiceController controller, Long orgId, Long projectId, List requirements, List filteredColumns, List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, List customIds, HttpServletRequest request, JoinPoint thisJoinPoint, SyncAspect syncAspect, ProceedingJoinPoint proceedingJoinPoint){
        try {
        Object retValue = null;
        try {
            SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect).debug("Acquiring lock for processing");
            boolean gotLock = SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(syncAspect).acquireLock();
            if(gotLock){
                retValue = getPlannedRequirementListMapByProjectId_aroundBody4(controller, orgId, projectId, requirements, filteredColumns, resultColumns, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, isSummaryRTE, customIds, request, proceedingJoinPoint);
            }
            else{
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect).debug("Lock could not be acquired for processing");
		        throw new RMsisException("Another report request is in progress, please try after some time!");
            }
        }
        catch(InterruptedException e) {
		    SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect).debug("Lock Thread Interrupted ", e);
		}
	    finally {
	        SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect).debug("Releasing lock...");
	        SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(syncAspect).releaseLock();
	        SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect).debug("Lock released...");
	    }
	    return retValue;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private static final List getPlannedRequirementListMapByProjectId_aroundBody6(ServiceController caller, ServiceController target, Long orgId, Long projectId, List requirements, List filteredColumns, List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, List customIds, HttpServletRequest request, JoinPoint point){
        try {
            return target.getPlannedRequirementListMapByProjectId(orgId, projectId, requirements, filteredColumns, resultColumns, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, isSummaryRTE, customIds, request);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }    
        
}
