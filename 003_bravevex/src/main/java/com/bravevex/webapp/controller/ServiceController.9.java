package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.aspects.SyncAspect;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hierarchy.converter.ExportParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.hierarchy.window.FullWindowProcessor;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.webapp.views.CsvView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {
	@Autowired
	private RequirementManager requirementManager;
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private SecurityHelper security;
	@Autowired
	private ConfigManager configManager;
	@Autowired
	private ExportParentChildConverter exportParentChildConverter;
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;

	// Runs the planned requirement list mapping while holding the report lock of SyncAspect
	private static final Object getPlannedRequirementListMapByProjectId_aroundBody7$advice(ServiceController self,
			ServiceController target, Long orgId, Long projectId, List requirements, List filteredColumns,
			List resultColumns, boolean isRemoveCRLFFromCSV, boolean isRetainRichTextOutputInCSV, boolean isSummaryRTE,
			List customIds, HttpServletRequest request, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
			ProceedingJoinPoint proceedingJoinPoint) {
		try {
			Object retValue = null;
			try {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Acquiring lock for processing");
				if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
						.acquireLock()) {
					SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
							.debug("Lock could not be acquired for processing");
					throw new RMsisException("Another report request is in progress, please try after some time!");
				}
				retValue = getPlannedRequirementListMapByProjectId_aroundBody6(self, target, orgId, projectId,
						requirements, filteredColumns, resultColumns, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV,
						isSummaryRTE, customIds, request, proceedingJoinPoint);
			} catch (InterruptedException e) {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Lock Thread Interrupted ", e);
				return retValue;
			} finally {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Releasing lock...");
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
						.releaseLock();
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Lock released...");
			}
			return retValue;
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	/**
	 * To export planned requirements
	 */
	private static final ModelAndView getPlannedRequirementListByProjectIdCSV_aroundBody8(ServiceController self,
			Long projectId, Long baselineId, List baselineTypes, List categoryIds, List externalSourceIds,
			List internalSourceIds, List priorityIds, List criticalityIds, List feasibilityIds, List statusIds,
			List assigneeIds, List releaseIds, List ownerIds, List technicalRiskIds, String search,
			String storedVarName, HttpServletRequest request, HttpSession session, JoinPoint point) {
		try {
			Map valuesMap = new HashMap();

			// To prevent un-necessary calls/requests if not enough privilege is there
			if(!self.security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") && !self.security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")) {
				throw new RMsisException(92, "export planned requirements");
			}

			Long organizationId = (Long)session.getAttribute("organizationId");
			Project project = (Project)self.projectManager.get(projectId);
			String fileName = project.getName().replace(' ', '-') + "-planned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";

			FullWindowProcessor requirementWindowProcessor = null;

			if(storedVarName != null) {
				List requirementIds = (List) session.getAttribute(storedVarName);
				if(requirementIds == null || requirementIds.isEmpty()) {
					throw new RMsisException(119, null);
				}
				requirementWindowProcessor = self.requirementManager.getFullWindowProcessor(project, requirementIds);
				session.removeAttribute(storedVarName);
			} else {
				Map valueMap = new HashMap();
				valueMap.put("baselineId", baselineId);
				valueMap.put("baselineTypes", baselineTypes);
				valueMap.put("categoryIds", categoryIds);
				valueMap.put("externalSourceIds", externalSourceIds);
				valueMap.put("internalSourceIds", internalSourceIds);
				valueMap.put("priorityIds", priorityIds);
				valueMap.put("criticalityIds", criticalityIds);
				valueMap.put("feasibilityIds", feasibilityIds);
				valueMap.put("statusIds", statusIds);
				valueMap.put("assigneeIds", assigneeIds);
				valueMap.put("releaseIds", releaseIds);
				valueMap.put("technicalRiskIds", technicalRiskIds);
				valueMap.put("ownerIds", ownerIds);
				valueMap.put("search", search);
				valueMap.put("customFieldFilter", Util.getCustomFieldFilter(request));

				requirementWindowProcessor = self.requirementManager.getFullWindowProcessor(project, valueMap);
			}

			boolean isRemoveCRLFFromCSV = self.configManager.isRemoveCRLFFromCSV();
			boolean isRetainRichTextOutputInCSV = self.configManager.isRetainRichTextOutputInCSV();
			boolean isSummaryRTE = self.configManager.isRequirementSummaryRte();

			RequirementsContainer hierarchyRequirementsContainer = self.exportParentChildConverter.getListOfRequirement(requirementWindowProcessor.getPageData(), project);
			List requirements = hierarchyRequirementsContainer.getRequirementList();
			List customIds = hierarchyRequirementsContainer.getCustomIds();

			// The list mapping call is advised by SyncAspect, so it goes through its join point
			Object[] callArgs = new Object[10];
			callArgs[0] = organizationId;
			callArgs[1] = projectId;
			callArgs[2] = requirements;
			callArgs[3] = null;
			callArgs[4] = null;
			callArgs[5] = Conversions.booleanObject(isRemoveCRLFFromCSV);
			callArgs[6] = Conversions.booleanObject(isRetainRichTextOutputInCSV);
			callArgs[7] = Conversions.booleanObject(isSummaryRTE);
			callArgs[8] = customIds;
			callArgs[9] = request;
			JoinPoint callPoint = Factory.makeJP(ajc$tjp_3, self, self, callArgs);
			List list = (List) getPlannedRequirementListMapByProjectId_aroundBody7$advice(self, self,
					organizationId, projectId, requirements, null, null, isRemoveCRLFFromCSV,
					isRetainRichTextOutputInCSV, isSummaryRTE, customIds, request, callPoint, SyncAspect.aspectOf(),
					(ProceedingJoinPoint) callPoint);
			valuesMap.put(fileName, list);
			return new ModelAndView(new CsvView(fileName, self.configManager.getCSVColumnSeperatorChar()), valuesMap);
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	// Runs the planned requirement CSV export while holding the report lock of SyncAspect
	private static final Object getPlannedRequirementListByProjectIdCSV_aroundBody9$advice(ServiceController self,
			Long projectId, Long baselineId, List baselineTypes, List categoryIds, List externalSourceIds,
			List internalSourceIds, List priorityIds, List criticalityIds, List feasibilityIds, List statusIds,
			List assigneeIds, List releaseIds, List ownerIds, List technicalRiskIds, String search,
			String storedVarName, HttpServletRequest request, HttpSession session, JoinPoint thisJoinPoint,
			SyncAspect aspectInstance, ProceedingJoinPoint proceedingJoinPoint) {
		try {
			Object retValue = null;
			try {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Acquiring lock for processing");
				if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
						.acquireLock()) {
					SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
							.debug("Lock could not be acquired for processing");
					throw new RMsisException("Another report request is in progress, please try after some time!");
				}
				retValue = getPlannedRequirementListByProjectIdCSV_aroundBody8(self, projectId, baselineId,
						baselineTypes, categoryIds, externalSourceIds, internalSourceIds, priorityIds, criticalityIds,
						feasibilityIds, statusIds, assigneeIds, releaseIds, ownerIds, technicalRiskIds, search,
						storedVarName, request, session, proceedingJoinPoint);
			} catch (InterruptedException e) {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Lock Thread Interrupted ", e);
				return retValue;
			} finally {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Releasing lock...");
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
						.releaseLock();
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Lock released...");
			}
			return retValue;
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	/**
	 * To export unplanned requirements
	 */
	private static final ModelAndView getUnPlannedRequirementListByProjectIdCSV_aroundBody10(ServiceController self,
			Long projectId, List categoryIds, List statusIds, List priorityIds, List criticalityIds,
			List feasibilityIds, List technicalRiskIds, List reporterIds, String search, List externalSourceIds,
			List internalSourceIds, String storedVarName, Integer startIndex, Integer maxResults,
			HttpServletRequest request, HttpSession session, JoinPoint point) {
		try {
			Map valuesMap = new HashMap();

			// To prevent un-necessary calls/requests if not enough privilege is there
			if(!self.security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT") && !self.security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
				throw new RMsisException(92, "export unplanned requirements");
			}

			Long organizationId = (Long)session.getAttribute("organizationId");
			Project project = (Project)self.projectManager.get(projectId);
			List requirements = null;

			String fileName = project.getName().replace(' ', '-') + "-unplanned-requirements-" + Util.getCurrentDate("dd-MMM-yyyy") + ".csv";

			if(storedVarName != null) {
				List requirementIds = (List) session.getAttribute(storedVarName);
				if(requirementIds == null || requirementIds.isEmpty()) {
					throw new RMsisException(119, null);
				}
				requirements = self.requirementManager.getByRequirementIds(projectId, requirementIds, true, false);
				session.removeAttribute(storedVarName);
			} else {
				requirements = self.getUnPlannedRequirementsByProject(request, project, categoryIds, reporterIds,
						statusIds, externalSourceIds, internalSourceIds, search,
						Util.getCustomFieldFilter(request), startIndex, maxResults, new HashMap(), priorityIds,criticalityIds, feasibilityIds, technicalRiskIds);
			}

			boolean isRemoveCRLFFromCSV = self.configManager.isRemoveCRLFFromCSV();
			boolean isRetainRichTextOutputInCSV = self.configManager.isRetainRichTextOutputInCSV();
			boolean isSummaryRTE = self.configManager.isRequirementSummaryRte();

			List list = self.getUnPlannedRequirementListMapByProjectId(organizationId, projectId, requirements, null, null, isRemoveCRLFFromCSV, isRetainRichTextOutputInCSV, isSummaryRTE, request);
			valuesMap.put(fileName, list);
			return new ModelAndView(new CsvView(fileName, self.configManager.getCSVColumnSeperatorChar()), valuesMap);
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	// Runs the unplanned requirement CSV export while holding the report lock of SyncAspect
	private static final Object getUnPlannedRequirementListByProjectIdCSV_aroundBody11$advice(ServiceController self,
			Long projectId, List categoryIds, List statusIds, List priorityIds, List criticalityIds,
			List feasibilityIds, List technicalRiskIds, List reporterIds, String search, List externalSourceIds,
			List internalSourceIds, String storedVarName, Integer startIndex, Integer maxResults,
			HttpServletRequest request, HttpSession session, JoinPoint thisJoinPoint, SyncAspect aspectInstance,
			ProceedingJoinPoint proceedingJoinPoint) {
		try {
			Object retValue = null;
			try {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Acquiring lock for processing");
				if (!SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
						.acquireLock()) {
					SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
							.debug("Lock could not be acquired for processing");
					throw new RMsisException("Another report request is in progress, please try after some time!");
				}
				retValue = getUnPlannedRequirementListByProjectIdCSV_aroundBody10(self, projectId, categoryIds,
						statusIds, priorityIds, criticalityIds, feasibilityIds, technicalRiskIds, reporterIds, search,
						externalSourceIds, internalSourceIds, storedVarName, startIndex, maxResults, request, session,
						proceedingJoinPoint);
			} catch (InterruptedException e) {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Lock Thread Interrupted ", e);
				return retValue;
			} finally {
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Releasing lock...");
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$locksManager(aspectInstance)
						.releaseLock();
				SyncAspect.ajc$inlineAccessFieldGet$com_bravevex_aspects_SyncAspect$com_bravevex_aspects_SyncAspect$log(aspectInstance)
						.debug("Lock released...");
			}
			return retValue;
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	// Builds the static join point descriptions used by the woven advice calls
	private static void ajc$preClinit() {
		Factory factory = new Factory("ServiceController.java", ServiceController.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUnPlannedRequirementListByProjectIdExport",
				"com.bravevex.webapp.controller.ServiceController",
				"javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession:java.lang.Long:java.lang.Integer:java.lang.Integer:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.lang.String",
				"request:session:projectId:startIndex:maxResults:categoryIds:ownerIds:statusIds:priorityIds:criticalityIds:feasibilityIds:technicalRiskIds:externalSourceIds:internalSourceIds:search:storedVarName",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 1212);
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPlannedRequirementListByProjectIdExport",
				"com.bravevex.webapp.controller.ServiceController",
				"javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession:java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.lang.String",
				"request:session:projectId:baselineId:baselineTypes:categoryIds:externalSourceIds:internalSourceIds:priorityIds:criticalityIds:feasibilityIds:statusIds:assigneeIds:ownerIds:releaseIds:technicalRiskIds:search:storedVarName",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 1427);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPlannedRequirementListMapByProjectId",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:boolean:boolean:boolean:java.util.List:javax.servlet.http.HttpServletRequest",
				"orgId:projectId:requirements:filteredColumns:resultColumns:isRemoveCRLFFromCSV:isRetainRichTextOutputInCSV:isSummaryRTE:customIds:request",
				"com.bravevex.exception.RMsisException", "java.util.List"), 1848);
		ajc$tjp_3 = factory.makeSJP("method-call",
				factory.makeMethodSig("1", "getPlannedRequirementListMapByProjectId",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:boolean:boolean:boolean:java.util.List:javax.servlet.http.HttpServletRequest",
				"orgId:projectId:requirements:filteredColumns:resultColumns:isRemoveCRLFFromCSV:isRetainRichTextOutputInCSV:isSummaryRTE:customIds:request",
				"com.bravevex.exception.RMsisException", "java.util.List"), 2312);
		ajc$tjp_4 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getPlannedRequirementListByProjectIdCSV",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.lang.Long:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.lang.String:javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession",
				"projectId:baselineId:baselineTypes:categoryIds:externalSourceIds:internalSourceIds:priorityIds:criticalityIds:feasibilityIds:statusIds:assigneeIds:releaseIds:ownerIds:technicalRiskIds:search:storedVarName:request:session",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 2226);
		ajc$tjp_5 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "getUnPlannedRequirementListByProjectIdCSV",
				"com.bravevex.webapp.controller.ServiceController",
				"java.lang.Long:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String:java.util.List:java.util.List:java.lang.String:java.lang.Integer:java.lang.Integer:javax.servlet.http.HttpServletRequest:javax.servlet.http.HttpSession",
				"projectId:categoryIds:statusIds:priorityIds:criticalityIds:feasibilityIds:technicalRiskIds:reporterIds:search:externalSourceIds:internalSourceIds:storedVarName:startIndex:maxResults:request:session",
				"java.lang.Exception", "org.springframework.web.servlet.ModelAndView"), 2568);
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
