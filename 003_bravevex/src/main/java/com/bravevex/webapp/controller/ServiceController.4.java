package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController{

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
	private ProjectManager projectManager;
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
	private ProjectCustomFieldManager projectCustomFieldManager;
	@Autowired
	private RequirementUserVoteManager requirementUserVoteManager;
	@Autowired
	private RequirementSourceManager requirementSourceManager;
	@Autowired
	private AttachmentManager attachmentManager;

	private static JoinPoint.StaticPart ajc$tjp_5;


    @SuppressWarnings("unchecked")
    public List<LinkedHashMap<String,Object>> getUnPlannedRequirementListMapByProjectId(Long orgId, Long projectId, List<Requirement> requirements, List<String> filteredColumns, List<String> resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE, HttpServletRequest request) throws Exception{
        Long userId = security.getUserId();
        List<Long> requirementIds = Util.getDomainIdList(requirements);

        List<Map<String,Object>> requirementList = requirementManager.getUnplannedRequirementsHashMap(orgId, projectId, userId, requirements, true);

        Map<Long, String> statusMap = requirementStatusManager.getIdNameHash(false);
        Map<Long, String> technicalRiskMap = technicalRiskManager.getIdNameHash();
        Map<Long, String> priorityMap = priorityManager.getIdNameHash();
        Map<Long, String> criticalityMap = criticalityManager.getIdNameHash();
        Map<Long, String> feasibilityMap = feasibilityManager.getIdNameHash();
        String effortUnit = configManager.getEffortUnit();
        String sizeUnit = configManager.getRequirementSizeUnit();

        MultiValueMap voteMap = requirementUserVoteManager.getRequirementIdVotesMap(requirementIds);

        Map rCommentMap = Util.getEntityIdCommentsMap("REQUIREMENT", requirementIds, entityLinkDao, commentDao);

        List<CustomField> customFieldList = (List)projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");

        Map<Long, MultiValueMap> reqFieldMap = requirementFieldManager.getMapByEntityIds(requirementIds);
        Map<Long, String> fTypeHash = fieldTypeManager.getIdNameHash();
        Map<Long, String> optionHash = fieldOptionManager.getIdStringOptionHash();
        Map<Long, RequirementSource> externalSourceMap = requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
        Map<Long, User> userMap = userManager.getIdUserMapByOrganizationId(orgId);

        Map<Long, List<Long>> esMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);
        Map<Long, List<Long>> isMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE", null, null);
        
        Map<Long, Integer> attachmentCounts = new HashMap<Long, Integer>();

        Map<Long, String> attachmentCSVMap = attachmentManager.getAttachmentCSVMap(projectId, requirementIds, "REQUIREMENT", attachmentCounts, request);

        if(resultColumns != null){
            Map<String, Boolean> colExistence = new HashMap<String, Boolean>();

            for(String filteredColumn: filteredColumns){
                colExistence.put(filteredColumn, true);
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
                resultColumns.add(FieldName.addUnit("Estimated Effort", "man "+effortUnit));
            }
            if(colExistence.get("REQ_SIZE") != null){
                resultColumns.add(FieldName.addUnit("Size", sizeUnit));
            }

            if(colExistence.get("CATEGORY") != null){
                resultColumns.add("Categories");
            }
            
            if(colExistence.get("REQUIREMENTSOURCE") != null){
                resultColumns.add("External Sources");
            }
            
            if(colExistence.get("REQUIREMENT_USER_SOURCE") != null){
                resultColumns.add("Internal Sources");
            }                        
            
            if(colExistence.get("REQ_STATUS") != null){
                resultColumns.add("Status");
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
            if(colExistence.get("REQ_REPORTER") != null){
                resultColumns.add("Reporter");
            }
            if(colExistence.get("CREATED_AT") != null){
                resultColumns.add("Created On");
            }
            if(colExistence.get("UPDATED_AT") != null){
                resultColumns.add("Updated On");
            }
            if(colExistence.get("REQ_VOTE") != null){
                resultColumns.add("Vote");
            }         
            if(colExistence.get("COMMENT") != null){
                resultColumns.add("Comments");
            }

            for(CustomField cf : customFieldList){
                String cfName = Util.getCustomFieldName(cf.getId());

                if(colExistence.get(cfName) != null){
                    resultColumns.add(Util.getCustomFieldNameWithUnit(cf));
                }
            }
        }

        List<LinkedHashMap<String,Object>> resultRows = new ArrayList<LinkedHashMap<String,Object>>();

        int itr = requirementList.size();

        for(int i=0; i<itr; i++){
            Map<String,Object> rMap = requirementList.get(i);

            Requirement requirement = requirements.get(i);

            Long reqId = requirement.getId();

            LinkedHashMap<String, Object> resultRow = new LinkedHashMap<String, Object>();

		    Map<Long, Object> customFieldMap = Util.getViewableCustomFieldMap(reqFieldMap.get(requirement.getId()), customFieldList, fTypeHash, optionHash, ", ", false, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, false);

            resultRow.put("Id", Util.getFullRequirementKey(requirement));

            if(isSummaryRTE){
                String htmlText = Util.formatRichText(rMap.get("htmlText"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);
                resultRow.put("Requirement Summary", (String)htmlText);
            }
            else{
                resultRow.put("Requirement Summary", rMap.get("text"));
            }

            String description = Util.formatRichText(rMap.get("description"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV);

            resultRow.put("Description", (String)description);

            resultRow.put(FieldName.addUnit("Estimated Effort", "man "+effortUnit), rMap.get("estimatedEffort"));
            resultRow.put(FieldName.addUnit("Size", sizeUnit), rMap.get("size"));

            List<Map<String, Object>> categoriesMapList = (List<Map<String, Object>>)rMap.get("categories");
            String categories = "";

            int len = categoriesMapList.size();

            for(int j=0; j<len; j++){
                categories += categoriesMapList.get(j).get("name");

                if(j != categoriesMapList.size() - 1){
                    categories += ", ";
                }
            }

            
            
            String isValue = "";
            String esValue = "";
            
            List<Long> internalSourceIds = isMap.get(reqId);
            List<Long> externalSourceIds = esMap.get(reqId);
            
            if(internalSourceIds != null){
            	int count = internalSourceIds.size();				
                for(int j=0; j<count; j++){
                	User user = userMap.get(internalSourceIds.get(j));
                	
                	if(user != null){
                		if(j > 0){
                			isValue += ", ";
                		}
                		
                		isValue += user.getUsername();
                	}
                }
            }
            
            if(externalSourceIds != null){
            	int count = externalSourceIds.size();
            	for(int j=0; j<count; j++){
            		RequirementSource es = externalSourceMap.get(externalSourceIds.get(j));
            			
            		if(es != null){
            			if(j > 0){
            				esValue += ", ";
            			}
            				
            			esValue += es.getName();
            		}
            	}
            }
            
            resultRow.put("External Sources", esValue);
            resultRow.put("Internal Sources", isValue);

            resultRow.put("Categories", categories);

            resultRow.put("Status", statusMap.get(rMap.get("requirementStatusId")));
            resultRow.put("Priority", priorityMap.get(rMap.get("priorityId")));
            resultRow.put("Criticality", criticalityMap.get(rMap.get("criticalityId")));
            resultRow.put("Feasibility", feasibilityMap.get(rMap.get("feasibilityId")));
            resultRow.put("Technical Risk", technicalRiskMap.get(rMap.get("technicalRiskId")));
            resultRow.put("Reporter", rMap.get("owner"));
            resultRow.put("Number Of Attachments", attachmentCounts.get(reqId));
            resultRow.put("Attachments", attachmentCSVMap.get(reqId));

            resultRow.put("Created On", Util.getFormattedDate(requirement.getCreatedAt(), "dd MMM yyyy hh:mm a"));
            resultRow.put("Updated On", Util.getFormattedDate(requirement.getUpdatedAt(), "dd MMM yyyy hh:mm a"));
            
            int noOfVotes = 0;

            if(voteMap != null){
                List userIds = voteMap.get(requirement.getId());

                if(userIds != null){
                    noOfVotes = userIds.size();
                }
            }

            resultRow.put("Vote", noOfVotes);
            List comments = (List)rCommentMap.get(requirement.getId());

            resultRow.put("Comments", Util.multipleCommentExportedString(comments, ", "));

            for(CustomField cf : customFieldList){
                resultRow.put(Util.getCustomFieldNameWithUnit(cf), customFieldMap.get(cf.getId()));
            }

            resultRows.add(resultRow);
        }

        return resultRows;
    }

    @SingleExec
    @RequestMapping("/getUnPlannedRequirementListByProjectId.csv")
    public ModelAndView getUnPlannedRequirementListByProjectIdCSV(@RequestParam("projectId") Long projectId,
    		@RequestParam(value = "categoryIds", required = false) List<Long> categoryIds, 
			@RequestParam(value = "statusIds", required = false) List<Long> statusIds,
			@RequestParam(value = "priorityIds", required = false) List<Long> priorityIds,
			@RequestParam(value = "criticalityIds", required = false) List<Long> criticalityIds,
			@RequestParam(value = "feasibilityIds", required = false) List<Long> feasibilityIds,
			@RequestParam(value = "technicalRiskIds", required = false) List<Long> technicalRiskIds,
			@RequestParam(value = "ownerIds", required = false) List<Long> reporterIds,
			@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "externalSourceIds", required = false) List<Long> externalSourceIds,
			@RequestParam(value = "internalSourceIds", required = false) List<Long> internalSourceIds,
			@RequestParam(value = "storedVarName", required = false) String storedVarName,
			@RequestParam(value = "startIndex", required = false) Integer startIndex, 
			@RequestParam(value = "results", required = false) Integer maxResults,
			HttpServletRequest request,
			HttpSession session) throws Exception{

        // The export runs through SyncAspect's around advice.
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, new Object[]{projectId, categoryIds, statusIds,
                priorityIds, criticalityIds, feasibilityIds, technicalRiskIds, reporterIds, search,
                externalSourceIds, internalSourceIds, storedVarName, startIndex, maxResults, request, session});

        return (ModelAndView)getUnPlannedRequirementListByProjectIdCSV_aroundBody11$advice(this, projectId, categoryIds,
                statusIds, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds, reporterIds, search,
                externalSourceIds, internalSourceIds, storedVarName, startIndex, maxResults, request, session, point,
                SyncAspect.aspectOf(), (ProceedingJoinPoint)point);
    }

    @RequestMapping("/getRequirementKeysByQuery")
    public ModelAndView getRequirementKeysByQuery(@RequestParam("projectId") Long projectId, @RequestParam("query") String query) throws RMsisException{
        Map<String,Object> result = new HashMap<String,Object>();
        Project project = (Project)projectManager.get(projectId);

        String projectKey = project.getProjectKey();

        Long uniqueId = Util.getUniqueIdByUniqueIdString(projectKey, query);

        List<Map<String,Object>> requirementList = requirementManager.getIdVersionMapByUniqueId(uniqueId,projectId);
        List<Map<String,Object>> updatedRequirementList = new ArrayList<Map<String,Object>>();
        for (Map<String,Object> requirement : requirementList) {
            String requirementKey = Util.getString(requirement.get("requirementKey")) + "-v" + Util.getString(requirement.get("version"));
            requirement.put("requirementKey", requirementKey);
            updatedRequirementList.add(requirement);
        }
        result.put("requirementList",updatedRequirementList);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/getRequirementEvolutionDiagram")
    public ModelAndView getRequirementEvolutionDiagram(@RequestParam("id") Long requirementId) throws RMsisException{
        Map<String,Object> result = new HashMap<String,Object>();

        result.put("hasErrors", false);

        Requirement requirement = (Requirement)requirementManager.get(requirementId);
        if(requirement == null){
            throw new RMsisException(73, "requirement");
        }

        List<Map<String,Object>> requirementList = requirementManager.getIdVersionMapByUniqueId(requirement.getUniqueId(),requirement.getProjectId());
        result.put("requirementList",requirementList);
        return new ModelAndView().addObject("result", result);
    }
}
