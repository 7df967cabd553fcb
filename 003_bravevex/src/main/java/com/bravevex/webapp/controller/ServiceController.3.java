package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.WorkflowManager;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {

    protected final Log log = LogFactory.getLog(getClass());

    @Autowired
    private BaselineManager baselineManager;

    @Autowired
    private TableColumnDisplayManager tableColumnDisplayManager;

    @Autowired
    private Util util;

    @Autowired
    private ConfigManager configManager;

    @Autowired
    private WorkflowManager workflowManager;

    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;

    @Autowired
    private TableColumnDisplayManager tcdManager;

    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_4;

    @RequestMapping("/feedback")
    public ModelAndView feedback(@RequestParam("email") String email, @RequestParam("feedback") String feedback){
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            util.sendEmail("support@vendor.example", "Vendor Product : feedback", Util.userFeedbackEmail(email, feedback));

            result.put("hasErrors", false);
            result.put("message", "Your Feedback has been taken, Thanks!");
        } catch (MailAuthenticationException authEx) {
            result.put("hasErrors", true);
            result.put("error", "Authentication Failed!! Invalid mail configuration.");
        } catch (Exception e) {
            Util.handleException(e, result, log);
        }
        return new ModelAndView("messageTemplate").addObject("result", result);
    }

    @SingleExec
    @RequestMapping("/getUnPlannedRequirementListByProjectIdExport")
    public ModelAndView getUnPlannedRequirementListByProjectIdExport(HttpServletRequest request, HttpSession session, @RequestParam("projectId") Long projectId,
                                                                     @RequestParam(value="startIndex", required=false) Integer startIndex,
                                                                     @RequestParam(value="results", required=false) Integer maxResults,
                                                                     @RequestParam(value="categoryIds", required=false) List<Long> categoryIds,
                                                                     @RequestParam(value="ownerIds", required=false) List<Long> ownerIds,
                                                                     @RequestParam(value="statusIds", required=false) List<Long> statusIds,
                                                                     @RequestParam(value="priorityIds", required=false) List<Long> priorityIds,
                                                                     @RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
                                                                     @RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds,
                                                                     @RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds,
                                                                     @RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds,
                                                                     @RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds,
                                                                     @RequestParam(value="search", required=false) String search,
                                                                     @RequestParam(value="storedVarName", required=false) String exportVarName) throws Exception{

        // Runs the method body through the SyncAspect around advice
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this, new Object[] { request, session, projectId,
                startIndex, maxResults, categoryIds, ownerIds, statusIds, priorityIds, criticalityIds, feasibilityIds,
                technicalRiskIds, externalSourceIds, internalSourceIds, search, exportVarName });
        return (ModelAndView) getUnPlannedRequirementListByProjectIdExport_aroundBody1$advice(this, request, session,
                projectId, startIndex, maxResults, categoryIds, ownerIds, statusIds, priorityIds, criticalityIds,
                feasibilityIds, technicalRiskIds, externalSourceIds, internalSourceIds, search, exportVarName,
                joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }

    @SingleExec
    @RequestMapping("/getPlannedRequirementListByProjectIdExport")
    public ModelAndView getPlannedRequirementListByProjectIdExport(HttpServletRequest request, HttpSession session, @RequestParam("projectId") Long projectId,
                                                                   @RequestParam(value="baselineId", required=false) Long baselineId,
                                                                   @RequestParam(value="baselineTypes", required=false) List<Integer> baselineTypes,
                                                                   @RequestParam(value="categoryIds", required=false) List<Long> categoryIds,
                                                                   @RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds,
                                                                   @RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds,
                                                                   @RequestParam(value="priorityIds", required=false) List<Long> priorityIds,
                                                                   @RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
                                                                   @RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds,
                                                                   @RequestParam(value="statusIds", required=false) List<Long> statusIds,
                                                                   @RequestParam(value="assigneeIds", required=false) List<Long> assigneeIds,
                                                                   @RequestParam(value="ownerIds", required=false) List<Long> ownerIds,
                                                                   @RequestParam(value="releaseIds", required=false) List<Long> releaseIds,
                                                                   @RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds,
                                                                   @RequestParam(value="search", required=false) String search,
                                                                   @RequestParam(value="storedVarName", required=false) String exportVarName) throws Exception{

        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this, new Object[] { request, session, projectId,
                baselineId, baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds,
                criticalityIds, feasibilityIds, statusIds, assigneeIds, ownerIds, releaseIds, technicalRiskIds, search,
                exportVarName });
        return (ModelAndView) getPlannedRequirementListByProjectIdExport_aroundBody3$advice(this, request, session,
                projectId, baselineId, baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds,
                criticalityIds, feasibilityIds, statusIds, assigneeIds, ownerIds, releaseIds, technicalRiskIds, search,
                exportVarName, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }
    @RequestMapping("/saveTableColumnPreference")
    public ModelAndView saveTableColumnPreference(@RequestParam("tableName") String tableName,
                                                  @RequestParam("columnId") String columnId, 
                                                  @RequestParam(value="isVisible", required=false) Boolean isVisible,
                                                  @RequestParam(value="widthMap", required=false) String wMap,
                                                  @RequestParam(value="sortOrder", required=false) Integer sortOrder,
                                                  @RequestParam(value="projectId", required=false) Long projectId,
                                                  @RequestParam(value="oldSortOrder", required=false) Integer oldSortOrder) throws Exception{
        Map<String, Object> result = new HashMap<String, Object>();

        result.put("hasErrors", true);
        if(tableName != null && columnId != null && (isVisible != null || wMap != null || sortOrder != null)){
            Map<String, Object> widthMap = new HashMap<String, Object>();

            if (wMap != null) {
                ObjectMapper mapper = new ObjectMapper();
                widthMap = mapper.readValue(wMap, Map.class);
            }

            if(projectId != null && projectId == 0L){
                projectId = null;
            }

            tableColumnDisplayManager.updateIfNotExists(tableName, columnId, isVisible, widthMap, sortOrder, oldSortOrder, projectId);
            result.put("hasErrors", false);
        }else{
            result.put("hasErrors", true);
        }
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("onProjectChangeFetchInformation")
    public ModelAndView onProjectChangeFetchInformation(@RequestParam("projectId") Long projectId, 
                                                        @RequestParam("tableName") String tableName,
                                                        @RequestParam("informationList") List<String> informationList,
                                                        HttpSession session) throws RMsisException{
        Map<String, Object> result = new HashMap<String, Object>();
        Long orgId = (Long)session.getAttribute("organizationId");

        if(informationList.contains("baselineList")) {
            result.put("baselineList", Util.getDomainHashMap((Collection) baselineManager.getBaselinesByProjectId(projectId, null, false)));
        }

        if(informationList.contains("customFieldList") || informationList.contains("tableColumnDisplayConf")) {
            List cfList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");

            result.put("customFieldList", Util.getDomainHashMap(cfList));
            if(informationList.contains("tableColumnDisplayConf")){
                List customColumns = DT.getCustomFieldColumnsMap(cfList);
                result.put("tableColumnDisplayConf", DT.getTableColumnDisplayConf(tableName, tcdManager.get(tableName, projectId), customColumns, null, configManager.isBasicWorkflow(workflowManager)));
            }
        }

        result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }

    @SingleExec
    public List<LinkedHashMap<String, Object>> getPlannedRequirementListMapByProjectId(Long orgId, Long projectId,
                                                                                              List<Requirement> requirementList,
                                                                                              List<String> stdColumns,
                                                                                              List<String> tableColumnsHeadingKeys,
                                                                                              boolean removeCRLF,
                                                                                              boolean retainRichTextOutput,
                                                                                              boolean summaryRTE,
                                                                                              List<String> cfColumns,
                                                                                              HttpServletRequest request) throws RMsisException{
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_2, this, this, new Object[] { orgId, projectId, requirementList,
                stdColumns, tableColumnsHeadingKeys, Conversions.booleanObject(removeCRLF),
                Conversions.booleanObject(retainRichTextOutput), Conversions.booleanObject(summaryRTE), cfColumns,
                request });
        return (List) getPlannedRequirementListMapByProjectId_aroundBody5$advice(this, orgId, projectId,
                requirementList, stdColumns, tableColumnsHeadingKeys, removeCRLF, retainRichTextOutput, summaryRTE,
                cfColumns, request, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }

    @SingleExec
    @RequestMapping("/getPlannedRequirementListByProjectId.csv")
    public ModelAndView getPlannedRequirementListByProjectIdCSV(@RequestParam("projectId") Long projectId,
                                                                @RequestParam(value="baselineId", required=false) Long baselineId, 
                                                                @RequestParam(value="baselineTypes", required=false) List<Integer> baselineTypes, 
                                                                @RequestParam(value="categoryIds", required=false) List<Long> categoryIds, 
                                                                @RequestParam(value="externalSourceIds", required=false) List<Long> externalSourceIds,
                                                                @RequestParam(value="internalSourceIds", required=false) List<Long> internalSourceIds, 
                                                                @RequestParam(value="priorityIds", required=false) List<Long> priorityIds, 
                                                                @RequestParam(value="criticalityIds", required=false) List<Long> criticalityIds,
                                                                @RequestParam(value="feasibilityIds", required=false) List<Long> feasibilityIds, 
                                                                @RequestParam(value="statusIds", required=false) List<Long> statusIds,
                                                                @RequestParam(value="assigneeIds", required=false) List<Long> assigneeIds, 
                                                                @RequestParam(value="releaseIds", required=false) List<Long> releaseIds,
                                                                @RequestParam(value="ownerIds", required=false) List<Long> ownerIds,
                                                                @RequestParam(value="technicalRiskIds", required=false) List<Long> technicalRiskIds, 
                                                                @RequestParam(value="search", required=false) String search, 
                                                                @RequestParam(value="storedVarName", required=false) String exportVarName, HttpServletRequest request, HttpSession session) throws Exception {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_4, this, this, new Object[] { projectId, baselineId,
                baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds, criticalityIds,
                feasibilityIds, statusIds, assigneeIds, releaseIds, ownerIds, technicalRiskIds, search, exportVarName,
                request, session });
        return (ModelAndView) getPlannedRequirementListByProjectIdCSV_aroundBody9$advice(this, projectId, baselineId,
                baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds, criticalityIds,
                feasibilityIds, statusIds, assigneeIds, releaseIds, ownerIds, technicalRiskIds, search, exportVarName,
                request, session, joinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) joinPoint);
    }

}
