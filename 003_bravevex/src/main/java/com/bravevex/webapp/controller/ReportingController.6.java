package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.webapp.views.CsvView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ReportingController extends DefaultController {

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TestCaseStatusManager testCaseStatusManager;

	@Autowired
	private TestCycleManager testCycleManager;
	
	@Autowired
	private ConfigManager configManager;

	private static JoinPoint.StaticPart ajc$tjp_7;

	private static final List getRegressionData_aroundBody14(ReportingController controller,
			ReportingController target, List testRunIds, JoinPoint joinPoint) {
		try {
			return target.getRegressionData(testRunIds);
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	// Runs the regression lookup while holding the report lock of SyncAspect.
	private static final Object getRegressionData_aroundBody15$advice(ReportingController controller,
			ReportingController target, List testRunIds, JoinPoint thisJoinPoint, SyncAspect syncAspect,
			ProceedingJoinPoint proceedingJoinPoint) {
		try {
			Object retValue = null;
			try {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Acquiring lock for processing");
				if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(syncAspect)
						.acquireLock()) {
					SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
							.debug("Lock could not be acquired for processing");
					throw new RMsisException("Another report request is in progress, please try after some time!");
				}
				retValue = getRegressionData_aroundBody14(controller, target, testRunIds, proceedingJoinPoint);
			} catch (InterruptedException e) {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Lock Thread Interrupted ", e);
				return retValue;
			} finally {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Releasing lock...");
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(syncAspect)
						.releaseLock();
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Lock released...");
			}
			return retValue;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	@SuppressWarnings("unchecked")
	private static final ModelAndView exportTestRunRegressionReportData_aroundBody16(ReportingController controller,
			Long projectId, List testRunIds, String format, HttpServletResponse response, JoinPoint joinPoint) {
		try {
			if(format == null)
				format = "csv";
			
			Project project = (Project)controller.projectManager.get(projectId);
			String filename = project.getName().replace(' ', '-')+"-testrun-regression-"+Util.getCurrentDate("dd-MMM-yyyy")+"."+format;
			
			JoinPoint regressionJoinPoint = Factory.makeJP(ajc$tjp_7, controller, controller, testRunIds);
			List<Map> regressionData = (List<Map>) getRegressionData_aroundBody15$advice(controller, controller,
					testRunIds, regressionJoinPoint, SyncAspect.aspectOf(), (ProceedingJoinPoint) regressionJoinPoint);
			
			if(format.equals("csv")) {
				Map viewData = new HashMap();
				List modelObjects = new ArrayList();
				
				if(regressionData != null) {
					Map testCaseStatusMap = controller.testCaseStatusManager.getIdNameHash();
					Map testRunIdNameMap = controller.testCycleManager.getIdNameHashByTestRunIds(testRunIds);

					for(Map testCaseStatus:regressionData) {
						Map statusMap;
						Map modelObject = new LinkedHashMap();
						modelObject.put("Id", testCaseStatus.get("fullKey"));
						modelObject.put("Summary", testCaseStatus.get("summary"));
						
						statusMap = (Map)testCaseStatus.get("statusMap");
						if(statusMap == null)
							statusMap = new HashMap();
						
						Iterator<Long> itr = testRunIds.iterator(); 
						while(itr.hasNext()) {
							Long testRunId = itr.next();
							Long testCaseStatusId = (Long)statusMap.get(testRunId);
							String status = "";
							
							if(testCaseStatusId != null) {
								status = (String)testCaseStatusMap.get(testCaseStatusId);
							}

							modelObject.put((String)testRunIdNameMap.get(testRunId), status);
						}
						
						modelObjects.add(modelObject);
					}
					
					viewData.put(filename, modelObjects);
				}

				return new ModelAndView(new CsvView(filename, controller.configManager.getCSVColumnSeperatorChar()), viewData);
			}
			throw new RMsisException("Format \""+format+"\" not supported.");
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	// Runs the regression report export while holding the report lock of SyncAspect.
	private static final Object exportTestRunRegressionReportData_aroundBody17$advice(ReportingController controller,
			Long projectId, List testRunIds, String format, HttpServletResponse response, JoinPoint thisJoinPoint,
			SyncAspect syncAspect, ProceedingJoinPoint proceedingJoinPoint) {
		try {
			Object retValue = null;
			try {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Acquiring lock for processing");
				if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(syncAspect)
						.acquireLock()) {
					SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
							.debug("Lock could not be acquired for processing");
					throw new RMsisException("Another report request is in progress, please try after some time!");
				}
				retValue = exportTestRunRegressionReportData_aroundBody16(controller, projectId, testRunIds, format,
						response, proceedingJoinPoint);
			} catch (InterruptedException e) {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Lock Thread Interrupted ", e);
				return retValue;
			} finally {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Releasing lock...");
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(syncAspect)
						.releaseLock();
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(syncAspect)
						.debug("Lock released...");
			}
			return retValue;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}
}
