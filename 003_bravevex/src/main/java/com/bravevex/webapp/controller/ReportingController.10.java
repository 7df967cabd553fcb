package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ReportingManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpSession;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

// Holds the lock-guarded wrappers around report processing and report retrieval,
// along with the join point descriptors used by the weaving.
@Controller
public class ReportingController extends DefaultController {
    protected final Log log = LogFactory.getLog(getClass());
    @Autowired
    private ProjectManager projectManager;
    @Autowired
    private SecurityHelper security;
    @Autowired
    private FilterManager filterManager;
    @Autowired
    private ReportingManager reportingManager;
    @Autowired
    private ConfigManager configManager;
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;

    // Runs the report processing body while holding the shared report lock.
    private static final Object processReportContent_aroundBody31$advice(ReportingController ajc$this,
            Long organizationId, Long projectId, List sourceList, List columns, LinkedHashMap unprocessedSorts,
            Boolean ifCSV, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(ajc$aspectInstance)
                        .acquireLock()) {
                    SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = processReportContent_aroundBody30(ajc$this, organizationId, projectId, sourceList, columns,
                        unprocessedSorts, ifCSV, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(ajc$aspectInstance)
                        .releaseLock();
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Call-site body: invokes processReportContent on the target controller.
    private static final List processReportContent_aroundBody32(ReportingController ajc$this,
            ReportingController target, Long organizationId, Long projectId, List sourceList, List columns,
            LinkedHashMap unprocessedSorts, Boolean ifCSV, JoinPoint point) {
        try {
            return target.processReportContent(organizationId, projectId, sourceList, columns, unprocessedSorts,
                    ifCSV);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs the processReportContent call while holding the shared report lock.
    private static final Object processReportContent_aroundBody33$advice(ReportingController ajc$this,
            ReportingController target, Long organizationId, Long projectId, List sourceList, List columns,
            LinkedHashMap unprocessedSorts, Boolean ifCSV, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(ajc$aspectInstance)
                        .acquireLock()) {
                    SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = processReportContent_aroundBody32(ajc$this, target, organizationId, projectId, sourceList,
                        columns, unprocessedSorts, ifCSV, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(ajc$aspectInstance)
                        .releaseLock();
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Body of getReportContent: builds a saved report's content for the given project.
    private static final ModelAndView getReportContent_aroundBody34(ReportingController ajc$this, String projectKey,
            Long reportId, HttpSession session, JoinPoint point) {
        try {
            Map result = new HashMap<>();
            result.put("hasErrors", false);
            Long userId = ajc$this.security.getUserId();
            Long projectId = ajc$this.projectManager.getIdByProjectKey(projectKey);
            if (projectId == null) {
                throw new RMsisException(32, "project key");
            }
            Long organizationId = (Long) session.getAttribute("organizationId");
            if (ajc$this.security.hasPermission(projectId, "VIEW_REPORTING")) {
                try {
                    if (reportId == null || 0L >= reportId) {
                        throw new RMsisException(32, "report id");
                    }
                    Reporting r = ajc$this.reportingManager.getById(reportId);
                    TimeTracking timeTracking = ajc$this.configManager.getTimeTracking();
                    Map saveFilterMap = new HashMap<>();
                    saveFilterMap.put("reportId", r.getId());
                    ajc$this.filterManager.saveFilter(projectId, DT.REPORTING_TABLE, saveFilterMap);
                    Map rMap = ajc$this.reportToArray(r);
                    String domain = Util.getString(rMap.get("domain"));
                    List columns = (List) rMap.get("columns");
                    Map filters = (Map) rMap.get("filters");
                    LinkedHashMap sorts = (LinkedHashMap) rMap.get("sorts");
                    List reportContent;
                    if (domain.equals("REQUIREMENT")) {
                        reportContent = ajc$this.configRequirementReport(projectId, userId, columns, filters,
                                timeTracking);
                    } else if (domain.equals("RELEASE")) {
                        reportContent = ajc$this.configReleaseReport(projectId, userId, columns, filters, timeTracking);
                    } else if (domain.equals("TESTCASE")) {
                        reportContent = ajc$this.configTestCaseReport(projectId, userId, columns, filters);
                    } else if (domain.equals("TESTRUN")) {
                        reportContent = ajc$this.configTestRunReport(projectId, userId, columns, filters);
                    } else {
                        if (!domain.equals("ARTIFACT")) {
                            throw new RMsisException(73, "Reporting Domain");
                        }
                        reportContent = ajc$this.configArtifactReport(projectId, userId, columns, filters);
                    }
                    Boolean ifCSV = true;
                    JoinPoint.StaticPart callSite = ajc$tjp_16;
                    Object[] args = new Object[6];
                    args[0] = organizationId;
                    args[1] = projectId;
                    args[2] = reportContent;
                    args[3] = columns;
                    args[4] = sorts;
                    args[5] = ifCSV;
                    JoinPoint callJoinPoint = Factory.makeJP(callSite, ajc$this, ajc$this, args);
                    List processedContent = (List) processReportContent_aroundBody33$advice(ajc$this, ajc$this,
                            organizationId, projectId, reportContent, columns, sorts, ifCSV, callJoinPoint,
                            SyncAspect.aspectOf(), (ProceedingJoinPoint) callJoinPoint);
                    List reportColumns = new ArrayList<>();
                    if (processedContent != null && !processedContent.isEmpty()) {
                        reportColumns = new ArrayList<>(((LinkedHashMap) processedContent.get(0)).keySet());
                    }
                    result.put("reportContent", processedContent);
                    result.put("reportColumns", reportColumns);
                    result.put("info", "RMsis report access");
                } catch (Exception e) {
                    Util.handleException(e, result, ajc$this.log);
                    result.put("reportContent", new ArrayList<>());
                    result.put("reportColumns", new ArrayList<>());
                }
                return new ModelAndView().addObject("result", result);
            }
            throw new RMsisException(31, null);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs the getReportContent body while holding the shared report lock.
    private static final Object getReportContent_aroundBody35$advice(ReportingController ajc$this, String projectKey,
            Long reportId, HttpSession session, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
            ProceedingJoinPoint proceedingJoinPoint) {
        try {
            Object retValue = null;
            try {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Acquiring lock for processing");
                if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(ajc$aspectInstance)
                        .acquireLock()) {
                    SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                            .debug("Lock could not be acquired for processing");
                    throw new RMsisException("Another report request is in progress, please try after some time!");
                }
                retValue = getReportContent_aroundBody34(ajc$this, projectKey, reportId, session, proceedingJoinPoint);
            } catch (InterruptedException e) {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Lock Thread Interrupted ", e);
                return retValue;
            } finally {
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Releasing lock...");
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(ajc$aspectInstance)
                        .releaseLock();
                SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(ajc$aspectInstance)
                        .debug("Lock released...");
            }
            return retValue;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Builds the static join point descriptors for the woven call and execution sites.
    private static void ajc$preClinit() {
        Factory factory = new Factory("ReportingController.java", ReportingController.class);
        ajc$tjp_0 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 396);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getReportContent", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Integer:javax.servlet.http.HttpSession",
                "projectId:reportId:maxResults:session",
                "com.bravevex.exception.RMsisException:java.io.IOException:java.text.ParseException",
                "org.springframework.web.servlet.ModelAndView"), 347);
        ajc$tjp_10 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getBaselineDiffData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:boolean",
                "orgId:projectId:firstBaselineId:secondBaselineId:onlyChangedFields:saveFilter", "java.lang.Exception",
                "java.util.List"), 1603);
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getBaselineDiff", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:javax.servlet.http.HttpSession",
                "projectId:firstBaselineId:secondBaselineId:onlyChangedFields:session", "java.lang.Exception",
                "org.springframework.web.servlet.ModelAndView"), 1589);
        ajc$tjp_12 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getBaselineDiffData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:boolean",
                "orgId:projectId:firstBaselineId:secondBaselineId:onlyChangedFields:saveFilter", "java.lang.Exception",
                "java.util.List"), 1635);
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "exportBaselineDiffReport",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:java.lang.String:javax.servlet.http.HttpSession:javax.servlet.http.HttpServletResponse",
                "projectId:firstBaselineId:secondBaselineId:onlyChangedFields:format:session:response",
                "java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 1613);
        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getBaselineDiffData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Long:java.lang.Boolean:boolean",
                "orgId:projectId:firstBaselineId:secondBaselineId:onlyChangedFields:saveFilter", "java.lang.Exception",
                "java.util.List"), 2689);
        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 2825);
        ajc$tjp_16 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 3386);
        ajc$tjp_17 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getReportContent", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.String:java.lang.Long:javax.servlet.http.HttpSession", "projectKey:reportId:session",
                "com.bravevex.exception.RMsisException:java.io.IOException:java.text.ParseException",
                "org.springframework.web.servlet.ModelAndView"), 3332);
        ajc$tjp_2 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "processReportContent",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.LinkedHashMap:java.lang.Boolean",
                "organizationId:projectId:sourceList:columns:unprocessedSorts:ifCSV",
                "com.bravevex.exception.RMsisException", "java.util.List"), 485);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getReportContentCSV",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.Long:javax.servlet.http.HttpSession", "projectId:reportId:session",
                "java.io.IOException:com.bravevex.exception.RMsisException:java.text.ParseException",
                "org.springframework.web.servlet.ModelAndView"), 437);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getRegressionData", "com.bravevex.webapp.controller.ReportingController",
                "java.util.List", "testRunIds", "com.bravevex.exception.RMsisException", "java.util.List"), 871);
        ajc$tjp_5 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getRegressionData", "com.bravevex.webapp.controller.ReportingController",
                "java.util.List", "testRunIds", "com.bravevex.exception.RMsisException", "java.util.List"), 919);
        ajc$tjp_6 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getTestRunRegressionReportData",
                "com.bravevex.webapp.controller.ReportingController", "java.lang.Long:java.util.List",
                "projectId:testRunIds", "java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 908);
        ajc$tjp_7 = factory.makeSJP("method-call",
                factory.makeMethodSig("1", "getRegressionData", "com.bravevex.webapp.controller.ReportingController",
                "java.util.List", "testRunIds", "com.bravevex.exception.RMsisException", "java.util.List"), 948);
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "exportTestRunRegressionReportData",
                "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.util.List:java.lang.String:javax.servlet.http.HttpServletResponse",
                "projectId:testRunIds:format:response", "java.lang.Exception",
                "org.springframework.web.servlet.ModelAndView"), 931);
        ajc$tjp_9 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getRequiermentDiff", "com.bravevex.webapp.controller.ReportingController",
                "java.lang.Long:java.lang.String:java.lang.String:javax.servlet.http.HttpSession",
                "projectId:requirementOne:requirementTwo:session", "com.bravevex.exception.RMsisException",
                "org.springframework.web.servlet.ModelAndView"), 1073);
    }

    // Rethrows any throwable without requiring it to be declared.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
