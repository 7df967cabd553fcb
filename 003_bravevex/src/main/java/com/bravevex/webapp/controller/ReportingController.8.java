package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.webapp.views.CsvView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ReportingController extends DefaultController{

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private ConfigManager configManager;

    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_12;

    // Runs the requirement diff only while holding the shared report lock.
    private static final Object getRequiermentDiff_aroundBody19$advice(ReportingController ajc$this, Long projectId,
            String requirementOne, String requirementTwo, HttpSession session, JoinPoint thisJoinPoint,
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
                retValue = getRequiermentDiff_aroundBody18(ajc$this, projectId, requirementOne, requirementTwo, session,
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

    private static final List getBaselineDiffData_aroundBody20(ReportingController ajc$this,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint point) {
        try {
            return target.getBaselineDiffData(orgId, projectId, firstBaselineId, secondBaselineId, onlyChangedFields,
                    saveFilter);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs the baseline diff data lookup only while holding the shared report lock.
    private static final Object getBaselineDiffData_aroundBody21$advice(ReportingController ajc$this,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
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
                retValue = getBaselineDiffData_aroundBody20(ajc$this, target, orgId, projectId, firstBaselineId,
                        secondBaselineId, onlyChangedFields, saveFilter, proceedingJoinPoint);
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

    private static final ModelAndView getBaselineDiff_aroundBody22(ReportingController ajc$this, Long projectId,
            Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, HttpSession session,
            JoinPoint point) {
        Map result = new HashMap<>();
        Long orgId = (Long) session.getAttribute("organizationId");
        boolean saveFilter = true;
        Object[] args = new Object[6];
        args[0] = orgId;
        args[1] = projectId;
        args[2] = firstBaselineId;
        args[3] = secondBaselineId;
        args[4] = onlyChangedFields;
        args[5] = Conversions.booleanObject(saveFilter);
        JoinPoint dataJoinPoint = Factory.makeJP(ajc$tjp_10, ajc$this, ajc$this, args);
        List baselineDiffData = (List) getBaselineDiffData_aroundBody21$advice(ajc$this, ajc$this, orgId, projectId,
                firstBaselineId, secondBaselineId, onlyChangedFields, saveFilter, dataJoinPoint,
                SyncAspect.aspectOf(), (ProceedingJoinPoint) dataJoinPoint);
        result.put("baselineDiffData", baselineDiffData);
        result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));
        return new ModelAndView("baselineDiff").addObject("result", result);
    }

    // Runs the baseline diff page only while holding the shared report lock.
    private static final Object getBaselineDiff_aroundBody23$advice(ReportingController ajc$this, Long projectId,
            Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, HttpSession session,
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
                retValue = getBaselineDiff_aroundBody22(ajc$this, projectId, firstBaselineId, secondBaselineId,
                        onlyChangedFields, session, proceedingJoinPoint);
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

    private static final List getBaselineDiffData_aroundBody24(ReportingController ajc$this,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint point) {
        try {
            return target.getBaselineDiffData(orgId, projectId, firstBaselineId, secondBaselineId, onlyChangedFields,
                    saveFilter);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs the baseline diff data lookup for the export only while holding the shared report lock.
    private static final Object getBaselineDiffData_aroundBody25$advice(ReportingController ajc$this,
            ReportingController target, Long orgId, Long projectId, Long firstBaselineId, Long secondBaselineId,
            Boolean onlyChangedFields, boolean saveFilter, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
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
                retValue = getBaselineDiffData_aroundBody24(ajc$this, target, orgId, projectId, firstBaselineId,
                        secondBaselineId, onlyChangedFields, saveFilter, proceedingJoinPoint);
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

    private static final ModelAndView exportBaselineDiffReport_aroundBody26(ReportingController ajc$this,
            Long projectId, Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, String format,
            HttpSession session, HttpServletResponse response, JoinPoint point) {
        try {
            if (format == null) {
                format = "csv";
            }

            Project project = (Project) ajc$this.projectManager.get(projectId);
            String fileName = project.getName().replace(' ', '-') + "-baseline-diff-" + Util.getCurrentDate("dd-MMM-yyyy") + "." + format;
            Long orgId = (Long) session.getAttribute("organizationId");

            boolean saveFilter = false;
            Object[] args = new Object[6];
            args[0] = orgId;
            args[1] = projectId;
            args[2] = firstBaselineId;
            args[3] = secondBaselineId;
            args[4] = onlyChangedFields;
            args[5] = Conversions.booleanObject(saveFilter);
            JoinPoint dataJoinPoint = Factory.makeJP(ajc$tjp_12, ajc$this, ajc$this, args);
            List baselineDiffData = (List) getBaselineDiffData_aroundBody25$advice(ajc$this, ajc$this, orgId,
                    projectId, firstBaselineId, secondBaselineId, onlyChangedFields, saveFilter, dataJoinPoint,
                    SyncAspect.aspectOf(), (ProceedingJoinPoint) dataJoinPoint);

            if (format.equals("csv")) {
                Map csvViewMap = new HashMap<>();
                List resultRows = new ArrayList<>();

                if (baselineDiffData != null) {
                    boolean isRemoveCRLFFromCSV = ajc$this.configManager.isRemoveCRLFFromCSV();
                    boolean isRetainRichTextOutputInCSV = ajc$this.configManager.isRetainRichTextOutputInCSV();

                    for (Map rMap : (List<Map>) baselineDiffData) {
                        LinkedHashMap resultRow = new LinkedHashMap<>();
                        resultRow.put("Id", rMap.get("requirementKey"));
                        String attribute = (String) rMap.get("attribute");
                        resultRow.put("Attribute", attribute);

                        if (attribute != null && attribute.equals("Description")) {
                            resultRow.put("First-Baseline", Util.formatRichText(rMap.get("firstBl"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV));
                            resultRow.put("Second-Baseline", Util.formatRichText(rMap.get("secondBl"), isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV));
                        } else {
                            resultRow.put("First-Baseline", rMap.get("firstBl"));
                            resultRow.put("Second-Baseline", rMap.get("secondBl"));
                        }
                        resultRows.add(resultRow);
                    }
                    csvViewMap.put(fileName, resultRows);
                }

                return new ModelAndView(new CsvView(fileName, ajc$this.configManager.getCSVColumnSeperatorChar()), csvViewMap);
            }
            throw new RMsisException("Format \"" + format + "\" not supported.");
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Runs the baseline diff export only while holding the shared report lock.
    private static final Object exportBaselineDiffReport_aroundBody27$advice(ReportingController ajc$this,
            Long projectId, Long firstBaselineId, Long secondBaselineId, Boolean onlyChangedFields, String format,
            HttpSession session, HttpServletResponse response, JoinPoint thisJoinPoint, SyncAspect ajc$aspectInstance,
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
                retValue = exportBaselineDiffReport_aroundBody26(ajc$this, projectId, firstBaselineId, secondBaselineId,
                        onlyChangedFields, format, session, response, proceedingJoinPoint);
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
