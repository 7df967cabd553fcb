/*
 * Serves the release pages of a project and the request handlers behind them, each returning a
 * ModelAndView whose model is a map named "result" or the whole map spread into a named view. Two
 * page handlers check release permissions and the project's enabled flag, then add filter
 * settings. The API handlers list, save, delete, merge, link and export releases by delegating to
 * the injected managers. The summary handler flattens requirements and their artifact trees into
 * one ordered row list. Most handlers catch any exception and hand it with the result map to
 * Util.handleException, so the client receives an error payload instead of a thrown error.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.TimeTrackingMode;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JREmptyDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller for release screens; the ApplicationContextAware interface lets Spring
 * hand it the context that is later used to publish a domain event.
 */
@Controller
public class ReleaseController extends DefaultController implements ApplicationContextAware{

	/**
	 * Service collaborators injected by Spring; the controller holds no per-request state in them,
	 * so every handler reads all data through these managers.
	 */
	@Autowired ProjectManager projectManager;
	@Autowired ProjectReleaseManager releaseManager;
	@Autowired RequirementManager requirementManager;
	@Autowired ArtifactManager artifactManager;
	@Autowired PriorityManager priorityManager;
	@Autowired CriticalityManager criticalityManager;
	@Autowired FeasibilityManager feasibilityManager;
	@Autowired RequirementStatusManager requirementStatusManager;
	@Autowired SecurityHelper security;
	@Autowired ReleaseStatusManager releaseStatusManager;
	@Autowired UserPreferenceManager userPreferenceManager;
	@Autowired JiraSync jiraSync;
	@Autowired BaselineManager baselineManager;
	@Autowired EntityLinkManager entityLinkManager;
	@Autowired FilterManager filterManager;
	@Autowired
	NamedFilterManager namedFilterManager;
	@Autowired TableColumnDisplayManager tcdManager;
	@Autowired ConfigManager configManager;
	@Autowired RequirementSourceManager requirementSourceManager;

	/**
	 * Set once by Spring through setApplicationContext and used only by getReleaseTable to publish
	 * the pre-load event.
	 */
	private ApplicationContext ctx;
	/**
	 * Handed to Util.handleException so caught exceptions are logged under this controller's
	 * class.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Spring calls this during bean setup, before any request reaches the handlers, so ctx is
	 * populated when getReleaseTable publishes its event.
	 */
	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Renders the "releases" view. With no projectId, or one that is zero or negative, only
	 * projectList is added and the page shows without table data. An AccessDeniedException
	 * redirects to the requirements page and returns null so Spring renders no view over the
	 * redirect; any other exception is recorded into the model and the view is still rendered.
	 */
	@SuppressWarnings({ "rawtypes" }) 
	@RequestMapping(value = {"/releases"})
	public ModelAndView getReleaseTable(@RequestParam(value = "projectId", required = false) Long projectId, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException, RMsisException {
		Long userId = security.getUserId();
		Long orgId = (Long) session.getAttribute("organizationId");
		
		Map result = new HashMap();
		try {
			// Either VIEW_RELEASE or MANAGE_RELEASE is enough to open the page; the check comes
			// before the project is loaded.
			if (projectId != null && projectId > 0) {
				if(!security.hasPermission(projectId, "VIEW_RELEASE") && !security.hasPermission(projectId, "MANAGE_RELEASE")){
					throw new AccessDeniedException("Access denied ...");
				}

				Project project = projectManager.get(projectId);
				// A null enabled flag is handled the same as false, so the project must be
				// explicitly enabled.
				if (project.getIsEnabled() == null || !project.getIsEnabled()) {
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}

				// The pre-load event is published before any table data is gathered, so anything
				// listening for RELEASE_TABLE_PRE_LOAD on this project runs ahead of the reads
				// below.
				String preDesc = "release table pre load event";
				Long preEventType = EventType.RELEASE_TABLE_PRE_LOAD;
				DomainEvent preEvent = new DomainEvent(projectId, preEventType, EventSource.RMT, preDesc);
				ctx.publishEvent(preEvent);

				// Stores the current request URL as this user's last visited URL in their
				// preferences.
				Util.updateLastUrl(userPreferenceManager, userId, request);

				result.put("releaseStatusList", releaseStatusManager.getAll());
				result.put("plannedRequirementStatusList", requirementStatusManager.getRequirementStatusList(true));
				result.put("projectId", projectId);
				result.put("effortUnit", configManager.getEffortUnit());
				result.put("viewReportPermission", security.hasPermission(projectId, "VIEW_EFFORT_TIMELINE_REPORT"));
				
				// Saved filters are loaded for two tables, but column display settings only for
				// the releases table, hence the two separate name arrays.
				String tableNames[] = new String[]{DT.RELEASES_TABLE, DT.RC_INCLUDE_RELEASES_TABLE};
				String tcdTableNames[] = new String[]{DT.RELEASES_TABLE};
				Util.addFiltersAndTableColumnSettings(projectId, tableNames, tcdTableNames, result, filterManager, namedFilterManager, tcdManager, security);				
			}
		} catch (AccessDeniedException e){
			Util.sendToRequirementsPage(projectId, projectManager, request, response);
			return null;
		} catch (Exception e) {
			
			Util.handleException(e, result, log);
		}
				
		// Added outside the try block so the project selector is filled even when loading the
		// project data failed.
		result.put("projectList", Util.getProjectList(orgId, userId, null, true, projectManager));

		return new ModelAndView("releases").addAllObjects(result);
	}
	
	/**
	 * Builds one map per release of the project, adding six effort entries: requirement effort,
	 * artifact effort and their totals, each planned and actual. The permission check runs first
	 * and throws RMsisException rather than filling a result map, so callers must handle it. Not
	 * request-mapped; getReleaseList calls it with the same filter it saved.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	public List<Map> getReleaseListMap(Long projectId, Map filter) throws RMsisException{

		if(!(security.hasPermission(projectId, "VIEW_RELEASE") || security.hasPermission(projectId, "MANAGE_RELEASE"))){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		if(projectId == null || projectId <= 0)
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");

		// The filter may carry statusIds, search, startIndex and maxResults, so this is the
		// current page of releases, not all of them.
		List releaseList = releaseManager.getReleaseListByProjectId(projectId, false, filter);
 

		List releasesMap = Util.getDomainHashMap(releaseList);

		// Maps a release's external id to the id of its external release, which is the key
		// artifactManager needs to total artifact effort.
		Map externalReleaseMap = releaseManager.getExternalIdExternalReleaseIdMap(releaseList);
		 
		// releasesMap and releaseList are read at the same index i, so the two lists must line up
		// one to one and in the same order.
		for(int i=0; i<releasesMap.size(); i++){

			Map releaseMap = (Map) releasesMap.get(i);
			
			ProjectRelease release = (ProjectRelease) releaseList.get(i);
			// Planned and actual effort summed from the requirements planned in this release.
			Map effortMap = releaseManager.getReleaseEffort((Long) releaseMap.get("id"), requirementManager);
			Double plannedEffort = Util.getDouble(effortMap.get("plannedEffort"));
			Double actualEffort = Util.getDouble(effortMap.get("actualEffort"));
			
			// Artifact effort stays zero when the release has no external id or no matching
			// external release, so the totals then equal the requirement effort.
			Double artifactsPlannedEffort = 0D;
			Double artifactsActualEffort = 0D;
			if(release.getExternalId() != null) {
				Long externalReleaseId = (Long) externalReleaseMap.get(release.getExternalId());
				
				if(externalReleaseId != null) {
					Map artifactsEffortMap = artifactManager.getReleaseEffort(projectId, externalReleaseId, false);
					// The artifact map reports planned effort under the key "estimatedEffort",
					// unlike the requirement map's "plannedEffort".
					artifactsPlannedEffort = (Double) artifactsEffortMap.get("estimatedEffort");
					artifactsActualEffort = (Double) artifactsEffortMap.get("actualEffort");
				}
			}
			
			// Raw values are summed first and converted once below; for example planned 8.0 plus
			// artifact planned 4.0 gives totalPlannedEffort of getEffortValue(12.0).
			Double totalPlannedEffort = plannedEffort + artifactsPlannedEffort;
			Double totalActualEffort = actualEffort + artifactsActualEffort;

			TimeTracking timeTracking = configManager.getTimeTracking();
			
			// Every stored effort goes through getEffortValue so the table shows the configured
			// time unit rather than raw stored values.
			releaseMap.put("plannedEffort", timeTracking.getEffortValue(plannedEffort));
			releaseMap.put("actualEffort", timeTracking.getEffortValue(actualEffort));
			releaseMap.put("artifactsPlannedEffort", timeTracking.getEffortValue(artifactsPlannedEffort));
			releaseMap.put("artifactsActualEffort", timeTracking.getEffortValue(artifactsActualEffort));
			releaseMap.put("totalPlannedEffort", timeTracking.getEffortValue(totalPlannedEffort));
			releaseMap.put("totalActualEffort", timeTracking.getEffortValue(totalActualEffort));
		}
		
		return releasesMap;
	}
	
	/**
	 * Returns one page of releases with the total match count and the create, edit and delete
	 * flags for the table. The incoming paging and filter values are first saved as the releases
	 * table filter, then the list is built by getReleaseListMap.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" }) 
	@RequestMapping(value = {"/apis/getReleaseListByProjectId"})
	public ModelAndView getReleaseList(
			@RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults,
			@RequestParam(value = "statusIds", required = false) List<Long> statusIds,
			@RequestParam(value = "search", required = false) String search) {

		Map result = new HashMap();
		try {
			Map filter = new HashMap();
			filter.put("statusIds", statusIds);
			filter.put("search", search);
			filter.put("startIndex", startIndex);
			filter.put("maxResults", maxResults);

			// Saved before the list is read, so the stored filter reflects the latest request
			// parameters.
			filterManager.saveFilter(projectId, DT.RELEASES_TABLE, filter);

			List releasesMap = getReleaseListMap(projectId, filter);
			
			// totalRecords counts all matching releases for paging, using the same filter map as
			// the page query.
			result.put("totalRecords", releaseManager.getReleaseCountByProjectId(projectId, false, filter));
						
			Map permissions = new HashMap();
			// All three flags follow the single MANAGE_RELEASE permission, so they are always all
			// true or all false.
			if(security.hasPermission(projectId, "MANAGE_RELEASE")) {
				permissions.put("create", true);
				permissions.put("edit", true);
				permissions.put("delete", true);
			} else {
				permissions.put("create", false);
				permissions.put("edit", false);
				permissions.put("delete", false);
			}
			
			result.put("releases", releasesMap);
			result.put("permissions", permissions);
			
		} catch (Exception e) {
					
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}

	
	/**
	 * Deletes the given releases of the project through releaseManager, which receives
	 * requirementManager to handle the requirements tied to them. Success yields hasErrors false;
	 * a failure is turned into an error payload by Util.handleException.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/deleteReleases"})
	public ModelAndView deleteReleases(
			@RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "releaseIds", required = true) List<Long> releaseIds) {

		Map result = new HashMap();
		try {		

			releaseManager.deleteReleases(projectId, releaseIds, requirementManager);
						
			result.put("hasErrors", false);
			
		} catch (Exception e) {
		
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Creates or updates a release from the request fields after checking MANAGE_RELEASE; which of
	 * the two happens, and how the date strings are parsed, is decided inside
	 * releaseManager.saveOrUpdateRelease. The saved release is returned through its toMap form.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/saveOrUpdateRelease"})
	public ModelAndView saveOrUpdateRelease(
			@RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "releaseId", required = true) Long releaseId,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "description", required = false) String description,
			@RequestParam(value = "plannedEffort", required = false) Double plannedEffort,
			@RequestParam(value = "plannedDate", required = false) String plannedDate,
			@RequestParam(value = "actualEffort", required = false) Double actualEffort,
			@RequestParam(value = "actualDate", required = false) String actualDate,
			@RequestParam(value = "releaseStatusId", required = false) Long releaseStatusId) {

		Map result = new HashMap();
		try {
			
			if(!security.hasPermission(projectId, "MANAGE_RELEASE")) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
					
			ProjectRelease release = releaseManager.saveOrUpdateRelease(projectId, releaseId, name, description, plannedEffort, plannedDate, actualEffort, actualDate, releaseStatusId);
						
			result.put("hasErrors", false);
			result.put("projectRelease", release.toMap());
	
		} catch (Exception e) {
		
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Builds the model for the "releaseReport" view, exporting either releases whose ids were
	 * stored in the session or one filtered page. On success it returns the report view; on any
	 * error it falls through to "messageTemplate" with the error payload. Effort values are
	 * returned as text with the unit appended, and totals are rounded to one decimal place.
	 */
	@SingleExec
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/getReleaseListByProjectIdExport"})
	public ModelAndView getReleaseListByProjectIdExport(
			HttpServletRequest request, HttpSession session, 
			@RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults,
			@RequestParam(value = "statusIds", required = false) List<Long> statusIds,
			@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "storedVarName", required = false) String storedVarName) {

		Map result = new HashMap();
		try {
			
			if(!(security.hasPermission(projectId, "VIEW_RELEASE") || security.hasPermission(projectId, "MANAGE_RELEASE"))){
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			
			Map releaseStatusMap = releaseStatusManager.getIdNameHash();
			String projectName = projectManager.getNameById(projectId);

			// Only spaces in the project name are replaced; for example "Mobile App" gives
			// "Mobile-App-releases-" followed by today's date in dd-MMM-yyyy form.
			String fileName = projectName.replace(' ', '-') + "-releases-" + Util.getCurrentDate("dd-MMM-yyyy");

			result.put("fileName", fileName);
			result.put("project", projectName);

			// Defaults to 0 so the filter footer and the startIndex model entry always have a
			// number.
			if(startIndex == null) {
				startIndex = 0;
			}

			List releaseList = null;
			// Insertion order is kept so the report lists "Search Text" before "Status".
			Map filterMap = new LinkedHashMap();
			
			// Selected-records mode: the ids are read from the session attribute named by the
			// client, and a missing or empty list stops the export with STORED_IDS_NOT_FOUND.
			if(storedVarName != null) {
				List releaseIds = (List) session.getAttribute(storedVarName);

				if(releaseIds == null || releaseIds.isEmpty()) {
					throw new RMsisException(ET.STORED_IDS_NOT_FOUND, null);
				}

				releaseList = releaseManager.getByIds(releaseIds, true);
				result.put("totalRecords", releaseList.size());
				// The stored ids are consumed, so a second export with the same storedVarName
				// fails until the ids are stored again.
				session.removeAttribute(storedVarName);
				result.put("filterFooter", "Selected Records");

			} else {

				Map filter = new HashMap();
				filter.put("search", search);	
				filter.put("statusIds", statusIds);
				
				// Counted before the paging keys are added, so the total covers every match; for
				// example 25 matches with startIndex 10 and maxResults 10 give totalRecords 25 and
				// ten rows.
				result.put("totalRecords", releaseManager.getReleaseCountByProjectId(projectId, false, filter));
				
				filter.put("startIndex", startIndex);
				filter.put("maxResults", maxResults);

				// A blank or whitespace-only search is not listed as an active filter.
				if(search != null && !search.trim().equals("")) {
					filterMap.put("Search Text", search);
				}

				if(statusIds != null && !statusIds.isEmpty()) {
					// Status ids are shown in the footer as names looked up in the id-to-name map
					// loaded above.
					String statusStr = Util.getValueStringByIdsAndMap(statusIds, releaseStatusMap);

					filterMap.put("Status", statusStr);
				}
				
				releaseList = releaseManager.getReleaseListByProjectId(projectId, false, filter);

				// The cast requires the stored count to be an Integer.
				Util.addFilterFooter(result, filterMap, startIndex, releaseList.size(), (Integer) result.get("totalRecords"), "releases");
			}
			result.put("filterMap", filterMap);
			result.put("startIndex", startIndex);

			List releasesMap = Util.getDomainHashMap(releaseList);

			Map externalReleaseMap = releaseManager.getExternalIdExternalReleaseIdMap(releaseList);

			TimeTracking timeTracking = configManager.getTimeTracking();
			// Text appended to every effort value, placing " man " before the configured unit
			// name.
			String effortUnit = " man " + timeTracking.getRMsisEffortUnit(); 
							
			// releasesMap and releaseList are read at the same index, so they must correspond one
			// to one.
			for(int i=0; i<releaseList.size(); i++){

				Map releaseMap = (Map) releasesMap.get(i);
				ProjectRelease release = (ProjectRelease) releaseList.get(i);

				// The nested status map is replaced by its name string so the report can print it
				// directly.
				Map status = (Map) releaseMap.get("releaseStatus");
				if(status != null && status.get("name") != null) {
					releaseMap.put("releaseStatus", Util.getString(status.get("name")));
				}

				Map effortMap = releaseManager.getReleaseEffort((Long) releaseMap.get("id"), requirementManager);
				// Unlike getReleaseListMap, each value is converted to the configured unit first
				// and the converted values are then summed.
				Double plannedEffort = timeTracking.getEffortValue((Double)effortMap.get("plannedEffort"));
				Double actualEffort = timeTracking.getEffortValue((Double)effortMap.get("actualEffort"));
				
				Double artifactsPlannedEffort = 0D;
				Double artifactsActualEffort = 0D;
				
				releaseMap.put("plannedEffort", plannedEffort + effortUnit);
				releaseMap.put("actualEffort", actualEffort + effortUnit);
				
				if(release.getExternalId() != null) {
					Long externalReleaseId = (Long) externalReleaseMap.get(release.getExternalId());
					
					if(externalReleaseId != null) {
						Map artifactsEffortMap = artifactManager.getReleaseEffort(projectId, externalReleaseId, false);
						artifactsPlannedEffort = timeTracking.getEffortValue((Double) artifactsEffortMap.get("estimatedEffort"));
						artifactsActualEffort = timeTracking.getEffortValue((Double) artifactsEffortMap.get("actualEffort"));
					}
				}
				// Totals are rounded to one decimal place while the component values are written
				// unrounded; for example 1.5 plus 2.0 gives "3.5" followed by the unit text.
				releaseMap.put("artifactsPlannedEffort", artifactsPlannedEffort + effortUnit);
				releaseMap.put("totalPlannedEffort", (Util.roundToDecimals(artifactsPlannedEffort + plannedEffort, 1)) + effortUnit);
				
				releaseMap.put("artifactsActualEffort", artifactsActualEffort + effortUnit);
				releaseMap.put("totalActualEffort", (Util.roundToDecimals(artifactsActualEffort + actualEffort, 1)) + effortUnit);
			}

			result.put("releaseList", releasesMap);
			
			// Output format comes from the "format" request parameter and defaults to "pdf".
			if(request.getParameter("format") != null) {
				result.put("format", request.getParameter("format"));
			} else {
				result.put("format", "pdf");
			}

			// JREmptyDataSource with no arguments supplies a single empty record, so the report
			// fills once; the release rows travel in the model under "releaseList".
			result.put("reportDatasource", new JREmptyDataSource());

			result.put("orgName", request.getAttribute("organization"));

			return new ModelAndView("releaseReport", result);

		} catch (Exception e) {
			
			Util.handleException(e, result, log);
		}

		return new ModelAndView("messageTemplate").addObject("result", result);
	}
	
	/**
	 * Syncs the project's versions through jiraSync. Sub-projects, which have a parent id, and
	 * unknown projects are rejected before the permission check. A null, zero or negative
	 * projectId skips the sync entirely and still returns hasErrors false.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/syncReleases"})
	public ModelAndView syncReleases(@RequestParam(value = "projectId", required = true) Long projectId) {

		Map result = new HashMap();
		try {
			if (projectId != null && projectId > 0) {				
				Project project = projectManager.get(projectId);
				if(project == null || project.getParentId() != null) {
					throw new RMsisException("Release can not be synced for sub project");
				}
				
				if(!security.hasPermission(projectId, "MANAGE_RELEASE")) {
					throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "sync JIRA versions");
				}
				jiraSync.syncVersionsByProjectId(projectId, false);
			}
						
			result.put("hasErrors", false);
			
		} catch (Exception e) {
		
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Merges the listed releases into targetReleaseId through releaseManager. A non-null message
	 * from the manager becomes a warning, and hasErrors is still set to false so the client can
	 * show the warning beside a successful result.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/mergeReleases"})
	public ModelAndView mergeReleases(
			@RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "releaseIds", required = true) List<Long> releaseIds,
			@RequestParam(value = "force", required = false) Boolean force,
			@RequestParam(value = "targetReleaseId", required = true) Long targetReleaseId) {

		Map result = new HashMap();
		// An absent force parameter means a forced merge.
		if(force == null) {
			force = true;
		}
		try {
			String message = releaseManager.mergeReleases(projectId, releaseIds, targetReleaseId, requirementManager, force);
			
			if(message != null) {
				result.put("hasWarnings", true);
				result.put("message", message);
			}
						
			result.put("hasErrors", false);
			
		} catch (Exception e) {
		
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Overloads the merge method name but serves /apis/getAllReleasesExcluding: it lists the
	 * project's releases whose ids are not in releaseIds, after a VIEW_RELEASE or MANAGE_RELEASE
	 * check.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/getAllReleasesExcluding"})
	public ModelAndView mergeReleases(
			@RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "releaseIds", required = true) List<Long> releaseIds) {

		Map result = new HashMap();
		try {	
			if(!(security.hasPermission(projectId, "VIEW_RELEASE") || security.hasPermission(projectId, "MANAGE_RELEASE"))){
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			Map filter = new HashMap();
			// The exclusion is expressed as the "excludeIds" filter key understood by
			// getReleaseListByProjectId.
			filter.put("excludeIds", releaseIds);
			
			result.put("releaseList", Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, filter)));
						
			result.put("hasErrors", false);
			
		} catch (Exception e) {
		
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Lists every baseline of the project, each marked with "attached" true when it is linked to
	 * the given release. Access denial is thrown rather than written to the result map, so it
	 * reaches Spring's own exception handling.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/getBaselineWithReleaseLink"})
	public ModelAndView getBaselineWithReleaseLink(
			@RequestParam(value = "projectId") Long projectId,
			@RequestParam(value = "releaseId") Long releaseId) throws RMsisException {

		Map result = new HashMap();
		if(!(security.hasPermission(projectId, "VIEW_RELEASE") || security.hasPermission(projectId, "MANAGE_RELEASE"))){
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		List baselines = baselineManager.getBaselinesByProjectId(projectId);
		List linkedIds = entityLinkManager.getLinkedEntityIds( releaseId, "RELEASE", "BASELINE");
		
		List baselineList = new ArrayList();
		// Each baseline is marked by a membership test against the ids linked from the release to
		// baselines.
		for(Baseline b : (List<Baseline>)baselines) {
			Boolean link = false;
			if(linkedIds.contains(b.getId())) {
				link = true;
			}
			 

			Map bMap = b.toMap();
			bMap.put("attached", link);
			baselineList.add(bMap);
		}
		
		result.put("baselineList", baselineList);

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Lists one page of the project's releases other than releaseId, each marked "attached" when
	 * the given release links to it. No try block wraps the calls, so any failure propagates out
	 * of the handler.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/getReleaseWithReleaseLink"})
	public ModelAndView getReleaseWithReleaseLink(
			@RequestParam(value = "projectId") Long projectId,
			@RequestParam(value = "releaseId") Long releaseId, 
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults,
			@RequestParam(value = "statusIds", required = false) List<Long> statusIds,
			@RequestParam(value = "search", required = false) String search,
			@RequestParam(value = "tableName", required = false) String tableName) throws Exception {

		Map result = new HashMap();
		
		Map filter = new HashMap();
		Map saveFilterMap = new HashMap();
		filter.put("search", search);
		filter.put("statusIds", statusIds);
		// Counted before the paging keys are added, so totalRecords covers every match, not just
		// the page.
		result.put("totalRecords", releaseManager.getReleaseCountByProjectIdExceptGivenId(projectId, releaseId, filter));
		
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);
		// Only the page size is stored as the table filter; search and status are not saved here.
		saveFilterMap.put("maxResults", maxResults);

		filterManager.saveFilter(projectId, tableName, saveFilterMap);		

		List releases = releaseManager.getReleaseListByProjectIdExceptGivenId(projectId, releaseId, filter);
		// Release-to-release links of the base release; the loop below compares the other releases
		// against these ids.
		List linkedIds = entityLinkManager.getLinkedEntityIds( releaseId, "RELEASE", "RELEASE");
		
		List releaseList = new ArrayList();
		int count = releases.size();
		for(int i = 0; i < count; i++) {
			ProjectRelease pr = (ProjectRelease) releases.get(i);
			
			Boolean link = false;
			if(linkedIds.contains(pr.getId())) {
				link = true;
			}
			 
			Map rMap = pr.toMap();
			rMap.put("attached", link);
			releaseList.add(rMap);
		}
		
		result.put("releaseList", releaseList);
		result.put("hasErrors", false);
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Links (setLinkTo 1) or unlinks (setLinkTo 0) the given baselines from the base release; any
	 * other value throws. Because setLinkTo is a required request parameter, Spring rejects
	 * requests that omit it before this method runs.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/linkOrUnlinkBaselinesWithRelease"})
	public ModelAndView linkOrUnlinkBaselinesWithRelease(
			@RequestParam(value = "projectId") Long projectId,
			@RequestParam(value = "baseReleaseId") Long baseReleaseId, 
			@RequestParam(value = "baselineIds") List<Long> baselineIds, 
			@RequestParam(value = "setLinkTo") Integer setLinkTo) throws RMsisException {

		Map result = new HashMap();

		ProjectRelease bR = releaseManager.get(baseReleaseId);
		
		// setLinkTo: 1 links, 0 unlinks
		if(1 == setLinkTo) {
			// Linking counts as failed only when nothing comes back; a non-empty list is accepted
			// even if it is shorter than baselineIds.
			List els = entityLinkManager.createIfNotExists(projectId, bR.getId(), "RELEASE", baselineIds, "BASELINE", false, null);
			
			if(els == null || els.isEmpty()) {
				throw new RMsisException("An error occurred linking release to baseline", null);
			}
			
			result.put("hasErrors", false);
		} else if(0 == setLinkTo) {
			entityLinkManager.remove(projectId, bR.getId(), "RELEASE", baselineIds, "BASELINE", false, null);
			
			result.put("hasErrors", false);
		} else {
			throw new RMsisException("Invalid setLinkTo value", null);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Same link and unlink flow as for baselines, but targets other releases of the project.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/linkOrUnlinkReleasesWithRelease"})
	public ModelAndView linkOrUnlinkReleasesWithRelease(
			@RequestParam(value = "projectId") Long projectId,
			@RequestParam(value = "baseReleaseId") Long baseReleaseId, 
			@RequestParam(value = "releaseIds") List<Long> releaseIds, 
			@RequestParam(value = "setLinkTo") Integer setLinkTo) throws RMsisException {

		Map result = new HashMap();
	 
		ProjectRelease bR = releaseManager.get(baseReleaseId);
		
		// setLinkTo: 1 links, 0 unlinks
		if(1 == setLinkTo) {
			List els = entityLinkManager.createIfNotExists(projectId, bR.getId(), "RELEASE", releaseIds, "RELEASE", false, null);
			
			// Stricter than the baseline variant: one link must come back per requested id, so
			// linking 3 releases with 2 links returned throws.
			if(els == null || els.size() != releaseIds.size()) {
				throw new RMsisException("An error occurred linking release to release", null);
			}
			
			result.put("hasErrors", false);
		} else if(0 == setLinkTo) {
			entityLinkManager.remove(projectId, bR.getId(), "RELEASE", releaseIds, "RELEASE", false, null);
			
			result.put("hasErrors", false);
		} else {
			throw new RMsisException("Invalid setLinkTo value", null);
		}

		
		return new ModelAndView().addObject("result", result);
	}
	

	/**
	 * Renders the "releaseSummaryTable" view with the project's full, unfiltered release list for
	 * the release picker. It follows the same permission, enabled-project and redirect rules as
	 * getReleaseTable, but publishes no event and loads filters only for the summary table, with
	 * no column display settings.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" }) 
	@RequestMapping(value = {"/releaseSummary"})
	public ModelAndView getReleaseSummaryTable(@RequestParam(value = "projectId", required = false) Long projectId, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException, RMsisException {
		Long userId = security.getUserId();
		Long orgId = (Long) session.getAttribute("organizationId");
		
		Map result = new HashMap();
		try {
			if (projectId != null && projectId > 0) {
				if(!security.hasPermission(projectId, "VIEW_RELEASE") && !security.hasPermission(projectId, "MANAGE_RELEASE")){
					throw new AccessDeniedException("Access denied ...");
				}

				Project project = projectManager.get(projectId);
				if (project.getIsEnabled() == null || !project.getIsEnabled()) {
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}

				Util.updateLastUrl(userPreferenceManager, userId, request);
						
				result.put("releaseList", Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, null)));

				result.put("projectId", projectId);
				result.put("effortUnit", configManager.getEffortUnit());
				
				String tableNames[] = new String[]{DT.RELEASES_SUMMARY_TABLE};
				Util.addFiltersAndTableColumnSettings(projectId, tableNames, null, result, filterManager, namedFilterManager, null, security);
			}
		} catch (AccessDeniedException e){
			Util.sendToRequirementsPage(projectId, projectManager, request, response);
			return null;
		} catch (Exception e) {
			
			Util.handleException(e, result, log);
		}
				
		result.put("projectList", Util.getProjectList(orgId, userId, null, true, projectManager));

		return new ModelAndView("releaseSummaryTable").addAllObjects(result);
	}
	
	/**
	 * Builds the release summary as one flat, ordered "data" list: a row for each requirement,
	 * each followed by its artifact rows, parent before children, and finally an "Unclassified
	 * artifacts" group. Requirements from other releases are added when they own artifacts fixed
	 * in this release. The empty data list is put into the result first, so error responses still
	 * carry it.
	 */
	@SuppressWarnings({"rawtypes", "unchecked" }) 
	@RequestMapping(value = {"/apis/getReleaseSummary"})
	public ModelAndView getReleaseList(
			@RequestParam(value = "projectId", required = false) Long projectId, 
			@RequestParam(value = "releaseId", required = false) Long releaseId) {

		Map result = new HashMap();
		try {
			List data = new ArrayList();
			result.put("data", data );
			
			if(!security.hasPermission(projectId, "VIEW_RELEASE") && !security.hasPermission(projectId, "MANAGE_RELEASE")){
				throw new AccessDeniedException("Access denied ...");
			}
			
			if(projectId == null || 0 > projectId ){
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Project");
			}
 
			
			if(releaseId == null || 0 > releaseId ){
				throw new RMsisException("Release does not exists");
			}
			
			ProjectRelease release = releaseManager.get(releaseId);
			if(release == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Release");
			}
			
			Map filter = new HashMap();
			filter.put("releaseId", releaseId);
			// The chosen release is saved as the summary table filter.
			filterManager.saveFilter(projectId, DT.RELEASES_SUMMARY_TABLE, filter);
			
			Project project = projectManager.get(projectId);
			
			List<Long> parentRequirementIdsOfDiffRelease = new ArrayList<>();
			
			Map requirementFilter = new HashMap();
			List releaseIds = new ArrayList();
			releaseIds.add(releaseId);
			requirementFilter.put("releaseIds", releaseIds);
			requirementFilter.put("baselineId", -1L);

 

			// Requirements planned for this release, in planned order; later steps append to both
			// this list and requirementIds.
			List<Requirement> requirements = requirementManager.getPlannedOrderedRequirementListByProject(project, requirementFilter); 
			List requirementIds = Util.getDomainIdList(requirements);
			ProjectRelease externalRelease = releaseManager.getByExternalId(release.getExternalId(), true);
						
			// Holds the external ids of artifacts fixed in this release, and of their parents,
			// that no requirement row covers; ids are removed as they are found under requirements
			// or as children, and whatever is left ends up in the unclassified group.
			Set remainingArtifactsExternalIds = new HashSet<>(); 
			
			// Every artifact external id whose children are fetched from jiraSync below.
			Set allArtifactExternalIds = new HashSet<>();
			
			if(externalRelease != null) {
				Map externalArtifactFilter = new HashMap();
				externalArtifactFilter.put("fixReleaseId", externalRelease.getId());
				
				List<Artifact> externalArtifacts = artifactManager.getArtifactsByProjectId(projectId, externalArtifactFilter);
				
				// For each artifact fixed in the external release, linked requirements not already
				// planned here are collected; for example an artifact linked to requirements 4 and
				// 9 in a release that plans 4 adds 9.
				for (Artifact artifact : externalArtifacts) {
					List parentRequirementIds = artifactManager.getRequirementIdsByArtifactId(artifact.getId());
					parentRequirementIds.removeAll(requirementIds);
					
					parentRequirementIdsOfDiffRelease.addAll(parentRequirementIds);
					allArtifactExternalIds.add(artifact.getExternalId());
					remainingArtifactsExternalIds.add(artifact.getExternalId());
				}
				// Maps each artifact external id to its parent issue id; null parents are dropped
				// before the parent artifacts are loaded.
				Map artifactIdParentIdMap = jiraSync.getIssueParentMap(allArtifactExternalIds);
				
				Set parentExternalIds = new HashSet<>();
				for (String parentId: (Collection<String>) artifactIdParentIdMap.values()) {
					if(parentId != null) {
						parentExternalIds.add(parentId);
					}
				}
				
				List parentIdList = new ArrayList<>(parentExternalIds);
				List<Artifact> parentArtifactsList = artifactManager.getByExternalIds(parentIdList);
				externalArtifacts.addAll(parentArtifactsList);
				
				// Parent artifacts are handled like the fixed artifacts, so their requirements
				// from other releases are added too.
				for (Artifact artifact : parentArtifactsList) {
					List parentRequirementIds = artifactManager.getRequirementIdsByArtifactId(artifact.getId());
					parentRequirementIds.removeAll(requirementIds);
					
					parentRequirementIdsOfDiffRelease.addAll(parentRequirementIds);
					allArtifactExternalIds.add(artifact.getExternalId());
					remainingArtifactsExternalIds.add(artifact.getExternalId());
				}
				
			} 
			
			// Both lists are extended together so the artifact, source and release lookups below
			// also cover the requirements that were added.
			requirementIds.addAll(parentRequirementIdsOfDiffRelease);
			List parentRequirements = requirementManager.get(parentRequirementIdsOfDiffRelease);
			requirements.addAll(parentRequirements);
		 
			Map requirementIdArtifactsMap = artifactManager.getRequirementIdArtifactsMapByRequirementIds(requirementIds);
			Map externalSourcesMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);	
			Map externalReleasesMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(requirementIds, "REQUIREMENT", "RELEASE", null, null);	
			
			// Artifacts already shown under some requirement leave the remaining set, but their
			// ids stay in the set used for the child lookup.
			for (List<Artifact> artifacts: (Collection<List<Artifact>>) requirementIdArtifactsMap.values()) {
				for (Artifact artifact: artifacts) {
					allArtifactExternalIds.add(artifact.getExternalId());
					remainingArtifactsExternalIds.remove(artifact.getExternalId());
				}
			}
			
			
			// Maps each artifact external id to a list of child issue external ids; null lists are
			// skipped below.
			Map artifactIdChildrenIdMap = jiraSync.getIssueChildrenMap(allArtifactExternalIds);	
		 
			Set childrenExternalIds = new HashSet<>();
			
			for (List childrenIds: (Collection<List>) artifactIdChildrenIdMap.values()) {
				if(childrenIds != null) {
					childrenExternalIds.addAll(childrenIds);
				}
			}
			
			List idList = new ArrayList<>(childrenExternalIds);
			List childrenArtifacts = artifactManager.getByExternalIds(idList);
			
			// Indexes the loaded children by external id for setArtifactTree; a loaded child also
			// leaves the remaining set.
			Map externalIdArtifactMap = new HashMap();
			for (Artifact artifact : (List<Artifact>)childrenArtifacts) {
				externalIdArtifactMap.put(artifact.getExternalId(), artifact);
				remainingArtifactsExternalIds.remove(artifact.getExternalId());
			}
			
			TimeTracking timeTracking = configManager.getTimeTracking();
			
			for (Requirement requirement : requirements) {
				// The release's internal id is passed as text; getRequirementSummaryMap parses it
				// back to compare against the requirement's linked release ids.
				data.add(getRequirementSummaryMap(requirement, timeTracking, (List) externalSourcesMap.get(requirement.getId()), (List) externalReleasesMap.get(requirement.getId()), release.getId().toString()));

				List parentArtifacts = (List<Artifact>) requirementIdArtifactsMap.get(requirement.getId());
				
				if(parentArtifacts != null) {
					setArtifactTree(data, parentArtifacts, artifactIdChildrenIdMap, externalIdArtifactMap, timeTracking, release.getExternalId());	
				}
			}
			
			// Leftover ids are loaded, and the unclassified marker row is added only when at least
			// one artifact is found, so the group is never empty.
			if(!remainingArtifactsExternalIds.isEmpty()) {
				
				List artifacts = artifactManager.getByExternalIds(new ArrayList(remainingArtifactsExternalIds));
				if(artifacts != null && !artifacts.isEmpty()) {
					Map unclassifiedMap = new HashMap();
					data.add(unclassifiedMap);
					unclassifiedMap.put("requirementSummary", "Unclassified artifacts");
					unclassifiedMap.put("isUnclassified", true);
					setArtifactTree(data, artifacts, artifactIdChildrenIdMap, externalIdArtifactMap, timeTracking, release.getExternalId());
				}
			}
			
			

		} catch (Exception e) {
					
			Util.handleException(e, result, log);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Appends, for each given artifact, a parent row followed by the rows of those children that
	 * were loaded into externalIdArtifactMap. A parent row gets hasChildren true only when at
	 * least one child row follows; otherwise the key is absent. The parent's effort fields are
	 * overwritten with its own effort plus that of its loaded children.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setArtifactTree(List<Map<String, Object>> data, List<Artifact> parentArtifacts, Map<String, List<String>> artifactIdChildrenIdMap, Map<String, Artifact> externalIdArtifactMap, TimeTracking timeTracking, String releaseExternalId) {
		for (Artifact parent : parentArtifacts) {
			Map parentMap = getArtifactSummaryMap(parent, true, timeTracking, releaseExternalId);
			data.add(parentMap);
			
			// Long accumulators start at zero so null efforts count as nothing; for example a
			// parent estimate of 3600 with children of 1800 and null sums to 5400 before
			// formatting.
			Long parentPlannedEffort = 0l;
			Long parentActualEffort = 0l;
			
			if(parent.getEstimatedEffort() != null) {
				parentPlannedEffort = parent.getEstimatedEffort();
			}
			
			if(parent.getActualEffort() != null) {
				parentActualEffort = parent.getActualEffort();
			}
			
			List childrenIds = artifactIdChildrenIdMap.get(parent.getExternalId());
			// With no children entry the parent keeps the effort written by getArtifactSummaryMap,
			// which is its own effort alone.
			if(childrenIds == null) {
				continue;
			}
			
			for (String childId : (List<String>)childrenIds) {
 
				Artifact child = externalIdArtifactMap.get(childId);
				// Child ids with no loaded artifact are skipped and add no effort.
				if(child == null) {
					continue;
				}
				
				parentMap.put("hasChildren", true);
				
				Map childMap = getArtifactSummaryMap(child, false, timeTracking, releaseExternalId);
 
				if(child.getEstimatedEffort() != null) {
					parentPlannedEffort += child.getEstimatedEffort();
				}
				
				if(child.getActualEffort() != null) {
					parentActualEffort += child.getActualEffort();
				}
				childMap.put("hasChildren", false);
				data.add(childMap);
			}
			
			// parent effort shown as its own effort plus that of its children
			parentMap.put("effortPlanned", timeTracking.formatEffort(parentPlannedEffort, TimeTrackingMode.PRETTY));
			parentMap.put("effortActual", timeTracking.formatEffort(parentActualEffort, TimeTrackingMode.PRETTY));
		}
 
	}
	
	/**
	 * Builds a requirement row: key, text, effort in pretty form, status name, linked source names
	 * and linked release names, each list joined with ", ". When the requirement has no release
	 * links at all, the release text is "???". isReleaseSame is set only when both the linked
	 * release ids and the compared id are present.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, Object> getRequirementSummaryMap(Requirement requirement, TimeTracking timeTracking, List<Long> externalSourceIds, List<Long> externalReleasesIds, String releaseExternalId) {
		Map map = new HashMap();
		map.put("requirementId", requirement.getId());
		map.put("requirementKey", Util.getFullRequirementKey(requirement));
		map.put("requirementSummary", requirement.getText());
		map.put("effortPlanned", timeTracking.formatEffort(requirement.getEffort(), TimeTrackingMode.PRETTY));
		map.put("effortActual", timeTracking.formatEffort(requirement.getActualEffort(), TimeTrackingMode.PRETTY));
		// The requirement must have a status; its name is read without a null check.
		map.put("status", requirement.getRequirementStatus().getName());
		
		StringBuilder requirementSourceSB = new StringBuilder("");
		if(externalSourceIds != null) {
			// Names come from the sources returned by getByIds, in the order that call returns
			// them.
			List<RequirementSource> sources = requirementSourceManager.getByIds(externalSourceIds);
			Iterator<RequirementSource> iterator = sources.iterator();
			if(iterator.hasNext()) {
				requirementSourceSB.append(iterator.next().getName());
				while(iterator.hasNext()) {
					requirementSourceSB.append(", ");
					requirementSourceSB.append(iterator.next().getName());
				}
			}	
		}

		map.put("requirementExternalSource", requirementSourceSB.toString());
		
		StringBuilder releaseSB = new StringBuilder("");
		if(externalReleasesIds != null) {
			Iterator<Long> iterator = externalReleasesIds.iterator();
			if(iterator.hasNext()) {
				
				releaseSB.append(releaseManager.getNameById(iterator.next()));
				
				while(iterator.hasNext()) {
					releaseSB.append(", ");
					releaseSB.append(releaseManager.getNameById(iterator.next()));
				}
			}
		} else {
			releaseSB.append("???");
		}
		map.put("projectReleaseName", releaseSB.toString());
		
 
		if(externalReleasesIds != null && releaseExternalId != null) {
			// The text is the summarized release's internal id, so isReleaseSame is true when the
			// requirement is linked to that release; for example "12" matches when the link list
			// contains 12.
			Long releaseId = Util.getLong(releaseExternalId);
			if(externalReleasesIds.contains(releaseId)) { 
				map.put("isReleaseSame", true);
			} else {
				map.put("isReleaseSame", false);
			}
		}
		
		return map;
	}
	
	/**
	 * Builds an artifact row with key, summary, pretty-formatted effort, due date as "dd MMM
	 * yyyy", status name and isParent. Release names are joined with ", ", or "???" when the
	 * artifact has none. isReleaseSame is always present and is true when any of the artifact's
	 * releases has the given external id.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, Object> getArtifactSummaryMap(Artifact artifact, boolean isParent, TimeTracking timeTracking, String releaseExternalId) {
		Map map = new HashMap();
		map.put("artifactId", artifact.getId());
		map.put("artifactKey", artifact.getArtifactKey());
		map.put("artifactSummary", artifact.getSummary());
		map.put("effortPlanned", timeTracking.formatEffort(artifact.getEstimatedEffort(), TimeTrackingMode.PRETTY));
		map.put("effortActual", timeTracking.formatEffort(artifact.getActualEffort(), TimeTrackingMode.PRETTY));
		map.put("dueDate", Util.getFormattedDate(artifact.getDueDate(), "dd MMM yyyy"));
		
		// The artifact must have a status; its name is read without a null check.
		map.put("status", artifact.getArtifactStatus().getName());
		map.put("isParent", isParent);
		List releaseList = artifact.getReleases();
		
		StringBuilder releaseMapSB = new StringBuilder("");
		
		Boolean releaseSame = false;
		
		if(releaseList != null && !releaseList.isEmpty()) {
			Iterator<ProjectRelease> iterator = releaseList.iterator();
			
			if(iterator.hasNext()) {
				ProjectRelease release = iterator.next();
				releaseMapSB.append(release.getName());
				 
				// Compared by external id, unlike the requirement row, which compares internal
				// ids.
				if(releaseExternalId != null  && releaseExternalId.equals(release.getExternalId())) { 
					releaseSame = true;
				}
				
				while(iterator.hasNext()) {
					releaseMapSB.append(", ");
					
					release = iterator.next();
					releaseMapSB.append(release.getName());
					
					if(releaseExternalId != null  && releaseExternalId.equals(release.getExternalId())) { 
						releaseSame = true;
					}
				}
			}
		} else {
			releaseMapSB.append("???");
		}
 
		
		map.put("projectReleaseName", releaseMapSB.toString());
		map.put("isReleaseSame", releaseSame);
		
		return map;
	}
}
