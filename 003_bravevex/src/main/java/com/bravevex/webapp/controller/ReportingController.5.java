package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.ReportingManager;
import com.bravevex.service.TestCycleTestCaseManager;
import com.bravevex.webapp.views.CsvView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpSession;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ReportingController extends DefaultController {
    
    @Autowired private SecurityHelper security;
    @Autowired private FilterManager filterManager;
    @Autowired private ReportingManager reportingManager;
    @Autowired private TestCycleTestCaseManager testCycleTestCaseManager;
    @Autowired private ConfigManager configManager;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_5;

    // Runs getReportContent while holding the report lock of SyncAspect
    private static final Object getReportContent_aroundBody3$advice(ReportingController ajc$this, Long projectId,
            Long reportId, Integer maxResults, HttpSession session, JoinPoint thisJoinPoint,
            SyncAspect ajc$aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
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
                retValue = getReportContent_aroundBody2(ajc$this, projectId, reportId, maxResults, session,
                        proceedingJoinPoint);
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

    private static final List processReportContent_aroundBody4(ReportingController ajc$this,
            ReportingController target, Long organizationId, Long projectId, List sourceList, List columns,
            LinkedHashMap unprocessedSorts, Boolean ifCSV, JoinPoint point) {
        try {
            return target.processReportContent(organizationId, projectId, sourceList, columns, unprocessedSorts, ifCSV);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs processReportContent while holding the report lock of SyncAspect
    private static final Object processReportContent_aroundBody5$advice(ReportingController ajc$this,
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
                retValue = processReportContent_aroundBody4(ajc$this, target, organizationId, projectId, sourceList,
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

    private static final ModelAndView getReportContentCSV_aroundBody6(ReportingController ajc$this, Long projectId,
            Long reportId, HttpSession session, JoinPoint point) {
        try {
            Long userId = ajc$this.security.getUserId();
            Map csvViewMap = new HashMap();
            
            Reporting r = ajc$this.reportingManager.getById(reportId);
            Long organizationId = (Long) session.getAttribute("organizationId");
            
            if (r == null) {
              throw new RMsisException(2, "Reporting");
            }
            
            if (ajc$this.security.hasPermission(projectId, "VIEW_REPORTING")) {
                
                String fileName = "Report-" + r.getName().replace(' ', '-') + "-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";
                Map rMap = ajc$this.reportToArray(r);
                TimeTracking timeTracking = ajc$this.configManager.getTimeTracking();
                
                String domain = Util.getString(rMap.get("domain"));
                
                List columns = (List)rMap.get("columns");
                Map filters = (Map)rMap.get("filters");
                LinkedHashMap sorts = (LinkedHashMap)rMap.get("sorts");
                
                List resultRows = null;
                
                try {
                    if (domain.equals("REQUIREMENT")) {
                        resultRows = ajc$this.configRequirementReport(projectId, userId, columns, filters, timeTracking);
                    } else if (domain.equals("RELEASE")) {
                        resultRows = ajc$this.configReleaseReport(projectId, userId, columns, filters, timeTracking);
                    } else if (domain.equals("TESTCASE")) {
                        resultRows = ajc$this.configTestCaseReport(projectId, userId, columns, filters);
                    } else if (domain.equals("TESTRUN")) {
                        resultRows = ajc$this.configTestRunReport(projectId, userId, columns, filters);
                    } else if (domain.equals("ARTIFACT")) {
                        resultRows = ajc$this.configArtifactReport(projectId, userId, columns, filters);
                    } else {
                        throw new RMsisException(73, "Reporting Domain");
                    }
                    
                    Boolean ifCSV = true;
                    
                    // processReportContent is advised by SyncAspect, so the call goes through its lock
                    Object[] processArgs = new Object[] {organizationId, projectId, resultRows, columns, sorts, ifCSV};
                    JoinPoint processJoinPoint = Factory.makeJP(ajc$tjp_2, ajc$this, ajc$this, processArgs);
                    resultRows = (List) processReportContent_aroundBody5$advice(ajc$this, ajc$this, organizationId,
                            projectId, resultRows, columns, sorts, ifCSV, processJoinPoint, SyncAspect.aspectOf(),
                            (ProceedingJoinPoint) processJoinPoint);
                    
                } catch (RMsisException me) {
                  throw me;
                } catch (Exception ex) {
                    throw new RMsisException("An error occured during report generation", null);
                }
                
                csvViewMap.put(fileName, resultRows);
                
                return new ModelAndView(new CsvView(fileName, ajc$this.configManager.getCSVColumnSeperatorChar()), csvViewMap);
                
            } else {
              throw new RMsisException(31, null);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs getReportContentCSV while holding the report lock of SyncAspect
    private static final Object getReportContentCSV_aroundBody7$advice(ReportingController ajc$this, Long projectId,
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
                retValue = getReportContentCSV_aroundBody6(ajc$this, projectId, reportId, session, proceedingJoinPoint);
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

    private static final List getRegressionData_aroundBody8(ReportingController ajc$this, List testRunIds,
            JoinPoint point) {
        try {
            List regressionData = new ArrayList();

            if(testRunIds != null) {
                Util.exclude(testRunIds, true, true);
                if(!testRunIds.isEmpty()) {
                    List trtcs = ajc$this.testCycleTestCaseManager.getListByTestRunIds(testRunIds, null, true);

                    // test case id -> (test cycle id -> test case status id)
                    Map map = new HashMap();
                    Set tcIds = new HashSet();
                    Iterator<TestCycleTestCase> itr = ((List<TestCycleTestCase>) trtcs).iterator();
                    while (itr.hasNext()) {
                        TestCycleTestCase trtc = itr.next();
                        TestCase tc = trtc.getTestCase();

                        Map trtcMap = (Map) map.get(tc.getId());

                        if (trtcMap == null) {
                            trtcMap = new HashMap();
                            map.put(tc.getId(), trtcMap);
                        }
                        trtcMap.put(trtc.getTestCycleId(), trtc.getTestCaseStatusId());

                        if (!tcIds.contains(tc.getId())) {
                            tcIds.add(tc.getId());
                            Map tcMap = tc.toMap();
                            tcMap.put("statusMap", map.get(tc.getId()));
                            regressionData.add(tcMap);
                        }
                    }
                }
            }

            return regressionData;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs getRegressionData while holding the report lock of SyncAspect
    private static final Object getRegressionData_aroundBody9$advice(ReportingController ajc$this, List testRunIds,
            JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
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
                retValue = getRegressionData_aroundBody8(ajc$this, testRunIds, proceedingJoinPoint);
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

    private static final List getRegressionData_aroundBody10(ReportingController ajc$this,
            ReportingController target, List testRunIds, JoinPoint point) {
        try {
            return target.getRegressionData(testRunIds);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs a call to getRegressionData while holding the report lock of SyncAspect
    private static final Object getRegressionData_aroundBody11$advice(ReportingController ajc$this,
            ReportingController target, List testRunIds, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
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
                retValue = getRegressionData_aroundBody10(ajc$this, target, testRunIds, proceedingJoinPoint);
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

    private static final ModelAndView getTestRunRegressionReportData_aroundBody12(ReportingController ajc$this,
            Long projectId, List testRunIds, JoinPoint point) {
        try {
            Map result = new HashMap();
            List regressionData = new ArrayList();
            Map reportFilter = new HashMap();

            if(testRunIds != null && !testRunIds.isEmpty()) {
                // getRegressionData is advised by SyncAspect, so the call goes through its lock
                JoinPoint regressionJoinPoint = Factory.makeJP(ajc$tjp_5, ajc$this, ajc$this, testRunIds);
                regressionData = (List) getRegressionData_aroundBody11$advice(ajc$this, ajc$this, testRunIds,
                        regressionJoinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) regressionJoinPoint);
                reportFilter.put("testRunIds", testRunIds);
            }
            ajc$this.filterManager.saveFilter(projectId, DT.TEST_RUN_REGRESSION_TABLE, reportFilter);
            result.put("hasErrors", false);
            result.put("regressionData", regressionData);

            return new ModelAndView().addObject("result", result);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs getTestRunRegressionReportData while holding the report lock of SyncAspect
    private static final Object getTestRunRegressionReportData_aroundBody13$advice(ReportingController ajc$this,
            Long projectId, List testRunIds, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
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
                retValue = getTestRunRegressionReportData_aroundBody12(ajc$this, projectId, testRunIds,
                        proceedingJoinPoint);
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

}
