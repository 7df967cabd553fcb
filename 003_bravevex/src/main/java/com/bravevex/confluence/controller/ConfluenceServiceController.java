package com.bravevex.confluence.controller;

import com.bravevex.ApplicationProperties;
import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.hierarchy.converter.ExportParentChildConverter;
import com.bravevex.rmsis.hierarchy.converter.container.RequirementsContainer;
import com.bravevex.rmsis.hierarchy.window.FullWindowProcessor;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ArtifactTypeManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.webapp.controller.ArtifactController;
import com.bravevex.webapp.controller.DefaultController;
import com.bravevex.webapp.controller.ReleaseController;
import com.bravevex.webapp.controller.ServiceController;
import com.bravevex.webapp.controller.TestCaseController;
import com.bravevex.webapp.controller.TraceabilityController;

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
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/confluence/*")
public class ConfluenceServiceController extends DefaultController {

    /**
     * Created through getClass(), so a subclass logs under its own class name rather than this
     * one.
     */
    protected final Log log = LogFactory.getLog(getClass());

	/**
	 * The injected web controllers hold the row-building logic that the table builders below call
	 * to turn query results into row maps and column headers.
	 */
	@Autowired
	ServiceController serviceController;

	@Autowired
	ReleaseController releaseController;
	
	@Autowired
	TraceabilityController traceabilityController;

	@Autowired
	ArtifactController artifactController;
	
	@Autowired
	TestCaseController testCaseController;

	@Autowired
	RequirementFieldManager requirementFieldManager;
	
	@Autowired
	ConfigManager configManager;

	@Autowired
	RequirementManager requirementManager;

	/**
	 * Supplies the current user id and per-project permission checks by name, such as
	 * VIEW_OTHERS_PLANNED_REQUIREMENT and EDIT_OTHERS_PLANNED_REQUIREMENT.
	 */
	@Autowired
	SecurityHelper security;

	@Autowired
	EntityLinkManager entityLinkManager;

	@Autowired
	ProjectManager projectManager;

	@Autowired
	NamedFilterManager namedFilterManager;
	
	@Autowired
	LicenseManager licenseManager;
	
	@Autowired
	ArtifactTypeManager artifactTypeManager;
	
	@Autowired
	ArtifactStatusManager artifactStatusManager;
	
	@Autowired
	ArtifactPriorityManager artifactPriorityManager;
	
	@Autowired
	UserManager userManager;

	@Autowired
	TestCycleManager testCycleManager;
	
	@Autowired
	OrganizationManager organizationManager;
	
	@Autowired
	ArtifactManager artifactManager;
	
	@Autowired
	TestCaseManager testCaseManager;
	
	@Autowired
	AttachmentDao attachmentDao;
	
	@Autowired
	WorkflowManager workflowManager;
	
	@Autowired
	ProjectCustomFieldManager projectCustomFieldManager;
	
	/**
	 * Converts the page data of a FullWindowProcessor into a RequirementsContainer, which holds
	 * the requirement list and its custom ids.
	 */
	@Autowired
    private ExportParentChildConverter exportParentChildConverter;

	/*
	 * Verifies the license, the version compatibility between the Confluence plugin
	 * and RMsis, and that the current user is active.
	 */
	private void preCheck(HttpServletRequest request) throws RMsisException { 
		
		// The systemCode request parameter chooses which license entry is checked, so every
		// request that runs preCheck must send it.
		String systemCode = request.getParameter("systemCode");
		
    	LicenseKey licenseKey = licenseManager.getLicenseMap(systemCode);

    	Map licenseMap = licenseKey.getLicenseMap();
        
        Boolean isValidLicense  = Util.getBoolean(licenseMap.get("isLicenseValid"));
        Boolean hasConfluenceSupport  = Util.getBoolean(licenseMap.get("hasConfluenceSupport"));
    	
    	// The checks run in a fixed order: license validity (error 104), then Confluence support
    	// (error 131), then version compatibility (error 132), then user status. The first check
    	// that fails decides which error the plugin sees.
    	if(isValidLicense) {
    			
    		if(hasConfluenceSupport) {
    		
    			String rmsisVersion = ApplicationProperties.appVersion;
        		String supportedConfluencePluginMinVersion = ApplicationProperties.supportedConfluencePluginMinVersion;
        		String supportedConfluencePluginMaxVersion = ApplicationProperties.supportedConfluencePluginMaxVersion;
        		
        		String confluencePluginVersion = request.getParameter("pluginVersion");
        		String supportedRMsisMinVersion = request.getParameter("rmsisStartVersion");
        		String supportedRMsisMaxVersion = request.getParameter("rmsisEndVersion");
        		
    			// Plugin-side range: the plugin version must compare as 1 against the configured
    			// minimum, and the configured maximum must compare as 1 against the plugin
    			// version. A missing pluginVersion parameter makes this side false.
    			boolean isValidConfluencePlugin = confluencePluginVersion != null && Util.compareVersion(confluencePluginVersion, supportedConfluencePluginMinVersion, true) == 1 && Util.compareVersion(supportedConfluencePluginMaxVersion, confluencePluginVersion, true) == 1;
    			// RMsis-side range: the plugin reports which RMsis versions it accepts through
    			// rmsisStartVersion and rmsisEndVersion. Both bounds must be present, and this
    			// server's appVersion must fall inside them under the same comparison rule.
    			boolean isValidRMsis = supportedRMsisMinVersion != null && supportedRMsisMaxVersion != null && Util.compareVersion(rmsisVersion, supportedRMsisMinVersion, true) == 1 && Util.compareVersion(supportedRMsisMaxVersion, rmsisVersion, true) == 1;
    			
    			// Passing either side is enough. A plugin outside this server's own plugin range
    			// is still accepted when the range the plugin sends covers this RMsis version, and
    			// the reverse also holds.
    			if(isValidConfluencePlugin || isValidRMsis) {
    				
    				// The authenticated principal is cast to UserDetails to get the username. The
    				// lookup returns inactive accounts too, so the status comparison below can
    				// reject them with a readable message.
    				Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    				String username = ((UserDetails)auth.getPrincipal()).getUsername();
    			    User user = userManager.getActiveInactiveUserByUsername(username);
    				
    				if(!user.getStatus().equals(UserStatus.ACTIVE)) {
    					throw new RMsisException("User is not activated in RMsis. Please contact to your administrator.");
    				}
    				
    			} else {
    				// The current RMsis version is passed into error 132 so the message can show
    				// which server version the plugin failed to match.
    				throw new RMsisException(132, ApplicationProperties.appVersion);
    			}
    			
    		} else {
    			
    			throw new RMsisException(131, null);
    		}

    	} else {
    		
    		throw new RMsisException(104, null);
    	}
	}
	
	/**
	 * Returns the rows and headers of a saved public filter for one project and table. Calls must
	 * run in this order: preCheck, trim the parameters, resolve the project id, find the named
	 * filter, check that it is public, convert its stored query to a map, then build the table.
	 * For example, projectKey " P " is trimmed to "P" before the id lookup.
	 */
	@RequestMapping(value = "/getFilteredData")
    public ModelAndView getFilteredData(@RequestParam("projectKey") String projectKey, 
    		@RequestParam("filterName") String filterName, @RequestParam("tableName") String tableName, 
    		HttpServletRequest request, HttpSession session) throws Exception {
		
		preCheck(request);
		
		// Surrounding whitespace is removed before lookup, so a padded key or name still matches
		// the stored value.
		if(projectKey != null) { projectKey = projectKey.trim(); }
    	if(filterName != null) { filterName = filterName.trim(); }
    	if(tableName != null) { tableName = tableName.trim(); }

		security.getUserId();
		Long projectId = projectManager.getIdByProjectKey(projectKey);

		// An unknown project key raises INVALID_ARGS with the argument named, not
		// ENTITY_NOT_FOUND.
		if(projectId == null) {
			throw new RMsisException(ET.INVALID_ARGS, "project key");
		}
		// The table name is checked before the filter lookup because the lookup and the later
		// dispatch both depend on it.
		if(tableName == null || tableName.trim().equals("")) {
			throw new RMsisException(ET.INVALID_ARGS, "table name");
		}
		
	   	// A filter is identified by project, name and table together, so one name can stand for
	   	// different filters on different tables.
	   	NamedFilter nf = namedFilterManager.getByProjectIdAndName(projectId, filterName,tableName);
		
		if(nf == null) {
			
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Filter");
		}
		// A null public flag counts as private, so only filters explicitly marked public reach
		// Confluence.
		if(nf.getIsPublic() == null || !nf.getIsPublic()) {
			
			throw new RMsisException("Private filters are not allowed to display in Confluence.");
		}
    	
   	 	Filter f = nf.getFilter();
   	 	// The stored query string becomes a mutable map of criteria. The builders read keys from
   	 	// it, such as testRunId or the notLinkedWith- prefixed keys, and may add keys of their
   	 	// own.
   	 	Map filter = Util.convertToMap(f.getFilterQuery());

   	 	Project project = projectManager.get(projectId);
   	 	// The organization id comes from the session attribute "organizationId" and is passed
   	 	// through to the builders unchanged, null included.
   	 	Long orgId = (Long) session.getAttribute("organizationId");
   	 	
   		Map result = this.getFilteredContent(orgId, project, tableName, nf, filter, request);
   		
   		// This is added after building, so the client sees hasErrors only when every step above
   		// finished without throwing.
   		result.put("hasErrors", false);

    	return new ModelAndView().addObject("result", result);
    }
	
	/**
	 * Turns a resolved filter into a map holding "data" (the row maps) and "columns" (the header
	 * labels). Each branch receives the same empty resultColumns list and appends headers to it
	 * while it produces rows.
	 */
	private Map getFilteredContent(Long orgId, Project project, String tableName, NamedFilter nf, Map filterMap, HttpServletRequest request) throws Exception {
		
   		// The saved paging keys are set to null in place before any builder reads the map. They
   		// are not removed, so each key is still present with a null value.
   		if(filterMap != null) {
   			filterMap.put("startIndex", null);
   			filterMap.put("maxResults", null);
   		}
   		
   		List resultColumns = new ArrayList();
   		List resultRows = null;

   		ObjectMapper mapper = new ObjectMapper();
   		// Visible columns are stored as a JSON array string and parsed with Jackson into column
   		// ids such as "ID" or "REQ_TEXT". Builders check these ids to decide which headers to
   		// emit.
   		List <String> cols  = mapper.readValue(nf.getVisibleColumnsConf(), List.class);
   		// Dispatch compares the trimmed table name with the DT constants. A name matching none of
   		// them raises INVALID_ARGS even though a filter with that table name was found.
   		if (tableName.equals(DT.PLANNED_TABLE)) {
   			resultRows = this.getFilteredPlannedRequirements(orgId, project, filterMap, cols, resultColumns, request);
   		} else if (tableName.equals(DT.UNPLANNED_TABLE)) {
   			resultRows = this.getFilteredUnPlannedRequirements(orgId, project, filterMap, cols,  resultColumns, request);
   		} else if (tableName.equals(DT.RELEASES_TABLE)) {
   			resultRows = this.getFilteredReleases(project.getId(), filterMap, cols,  resultColumns);
   		} else if (tableName.equals(DT.TRACEABILITY_TABLE)) {
   			resultRows = this.getFilteredTraceability(orgId, project, filterMap,cols,  resultColumns, request);
   		} else if (tableName.equals(DT.REVERSE_TRACEABILITY_TABLE)) {
   			resultRows = this.getFilteredArtifacts(project, filterMap,cols,  resultColumns);
   		} else if (tableName.equals(DT.TEST_CASES_TABLE)) {
   			resultRows = this.getFilteredTestCases(orgId, project, filterMap, cols,  resultColumns, request);
   		} else if (tableName.equals(DT.TEST_RUNS_TABLE)) {
   			resultRows = this.getFilteredTestRunTestCases(orgId, project, filterMap, cols,  resultColumns, request);
   		} else {
   			throw new RMsisException(ET.INVALID_ARGS, "table name");
   		}
   		
   	 	// Row maps are keyed by header text, so the client can pick each cell by looking up the
   	 	// header listed in "columns".
   	 	Map result = new HashMap();
		result.put("data", resultRows);
		result.put("columns", resultColumns);
		
		return result;
	}

	/**
	 * The test run id is read from the filter map and its TestCycle is passed to the shared
	 * test-case builder. That is the only difference from getFilteredTestCases, which passes null
	 * in that position.
	 */
	private List getFilteredTestRunTestCases(Long orgId, Project project, Map filter,
			List<String> filteredColumns, List<String> resultColumns, HttpServletRequest request)
			throws Exception {
		
		Long testRunId = Util.getLong(filter.get("testRunId"));
		TestCycle tr = testCycleManager.get(testRunId);
		
		return testCaseController.getTestCasesMapByProjectId(orgId, project.getId(), tr, filter, null, filteredColumns, resultColumns, false, true, request);
	}

	private List getFilteredTestCases(Long orgId, Project project, Map filter,
			List<String> filteredColumns, List<String> resultColumns, HttpServletRequest request)
			throws Exception {
		
		return testCaseController.getTestCasesMapByProjectId(orgId, project.getId(), null, filter, null, filteredColumns, resultColumns, false, true, request);
	}

	/**
	 * Builds reverse-traceability rows, one per artifact, from artifact maps. Type, priority,
	 * status and user ids are resolved to names, and linked requirement and test-case keys are
	 * joined into text. Headers are chosen separately from the visible column ids.
	 */
	private List getFilteredArtifacts(Project project, Map filter,
			List<String> filteredColumns, List<String> resultColumns) throws Exception {
		List resultRows = null;
		
		Long projectId = project.getId();
		// Collects criteria whose key starts with "notLinkedWith-". substring(14) strips exactly
		// that 14-character prefix, so "notLinkedWith-REQUIREMENT" yields "REQUIREMENT".
		Iterator filterIterator = filter.entrySet().iterator();
		List notLinkedWith = new ArrayList();
		
		while (filterIterator.hasNext()) {
			Map.Entry pairs = (Map.Entry)filterIterator.next();
			String key = (String) pairs.getKey();
			if(key != null && key.startsWith("notLinkedWith-")) {
				notLinkedWith.add(key.substring(14));
			}
		}
		
		// The collected names go back into the same filter map under "notLinkedWith" after
		// iteration ends, and the controller query then reads them from there.
		filter.put("notLinkedWith", notLinkedWith);
		List artifactsMap = artifactController.getArtifactsMapByProjectId(projectId, filter);
		
		// The id-to-name maps are loaded once for the whole table, so each row resolves its names
		// by map lookup instead of a query. Users are limited to those returned for this project.
		Map statusHash = artifactStatusManager.getIdNameHash();
   		Map artifactTypeHash = artifactTypeManager.getIdNameHash();
   		Map artifactPriorityHash = artifactPriorityManager.getIdNameHash();
   		Map userHash = userManager.getUsersIdUsernameHashByProjectId(projectId);
   		
   		resultRows = new ArrayList();
   		
   		// The visible ids act as a set. Header order comes from the fixed sequence of checks
   		// below, not from the order the columns were saved in.
   		Map colExistence = new HashMap();
   		for (String filteredColumn : filteredColumns) {
   			colExistence.put(filteredColumn, true);
   		}
   		
   		if(colExistence.get("ID") != null) { resultColumns.add("Jira Reference"); }
   		if(colExistence.get("ARTIFACT_SUMMARY") != null) { resultColumns.add("Summary"); }
   		if(colExistence.get("ARTIFACT_TYPE") != null) { resultColumns.add("Artifact Type"); }
   		if(colExistence.get("ARTIFACT_PRIORITY") != null) { resultColumns.add("Priority"); }
   		if(colExistence.get("ARTIFACT_DUE_DATE") != null) { resultColumns.add("Due Date"); }
   		if(colExistence.get("ARTIFACT_ESTIMATED_EFFORT") != null) { resultColumns.add("Estimated Effort"); }
   		if(colExistence.get("ARTIFACT_REMAINING_EFFORT") != null) { resultColumns.add("Remaining Effort"); }
   		if(colExistence.get("ARTIFACT_ACTUAL_EFFORT") != null) { resultColumns.add("Actual Effort"); }
   		if(colExistence.get("ARTIFACT_ASSIGNEE") != null) { resultColumns.add("Assignee"); }
   		if(colExistence.get("ARTIFACT_REPORTER") != null) { resultColumns.add("Reporter"); }
   		if(colExistence.get("REQUIREMENT") != null) { resultColumns.add("Requirements"); }
   		if(colExistence.get("TESTCASE") != null) { resultColumns.add("Test Cases"); }
   		if(colExistence.get("ARTIFACT_STATUS") != null) { resultColumns.add("Status"); }
   		
   		// Every row gets every cell whatever the visible columns. Only the header list is
   		// filtered, and the client shows the cells named by those headers.
   		for (Map artifactMap : (List<Map>)artifactsMap){
   			Map resultRow = new HashMap();
   			
   			resultRow.put("Jira Reference", artifactMap.get("artifactKey"));
   			resultRow.put("Summary", artifactMap.get("summary"));
   			resultRow.put("Artifact Type", artifactTypeHash.get(artifactMap.get("artifactTypeId")));
   			resultRow.put("Priority", artifactPriorityHash.get(artifactMap.get("artifactPriorityId")));
   			// The due date is formatted with day, abbreviated month and four-digit year to match
   			// the release dates below.
   			resultRow.put("Due Date", Util.getFormattedDate(Util.getDate(artifactMap.get("dueDate")), "dd MMM yyyy"));
   			resultRow.put("Estimated Effort", artifactMap.get("estimatedEffort"));
   			resultRow.put("Actual Effort", artifactMap.get("actualEffort"));
   			resultRow.put("Remaining Effort", artifactMap.get("remainingEffort"));
   			resultRow.put("Assignee", userHash.get(artifactMap.get("assigneeId")));
   			resultRow.put("Reporter", userHash.get(artifactMap.get("reporterId")));
   			resultRow.put("Status", statusHash.get(artifactMap.get("artifactStatusId")));
   			
   			// Linked requirements are joined with ", " between entries, so two links give "A, B".
   			// With no list the cell is an empty string, not null.
   			List reqs = (List) artifactMap.get("requirements");
   			String reqsString = "";
			if(reqs != null) {
				
				for (int j = 0; j< reqs.size(); j++) {
					Map reqMap = (Map) reqs.get(j); 
					if(j>0) {
						reqsString += ", ";
					}
					reqsString += Util.getFullRequirementKeyByMap(reqMap);
		   		}
			}
			resultRow.put("Requirements", reqsString);
			
   			List tcs = (List) artifactMap.get("testcases");
			String tcsString = "";
			
			if(tcs != null) {
				
				for (int j = 0; j< tcs.size(); j++) {
					Map tcMap = (Map) tcs.get(j); 
					if(j>0) {
						tcsString += ", ";
					}
					tcsString += tcMap.get("fullKey");
		   		}
			}
			resultRow.put("Test Cases", tcsString);
			
			resultRows.add(resultRow);
   		}
   		
		
		return resultRows;
	}

	/**
	 * Builds traceability headers from the visible column ids and returns rows from
	 * getTraceabilityMapByProjectId, which applies its own permission check. Some headers are
	 * fixed and some come from data: one per non-deleted artifact type and one per enabled
	 * requirement custom field.
	 */
	private List getFilteredTraceability(Long orgId, Project project, Map filter,
			List<String> filteredColumns, List<String> resultColumns, HttpServletRequest request)
			throws Exception {
		List resultRows = null;
		List artifactTypeList = null;
		List customFieldList = null;
		
		// This is the same notLinkedWith- prefix collection used for artifacts. It has to run
		// before the row query so the query sees the "notLinkedWith" list.
		Iterator filterIterator = filter.entrySet().iterator();
		List notLinkedWith = new ArrayList();
		
		while (filterIterator.hasNext()) {
			Map.Entry pairs = (Map.Entry)filterIterator.next();
			String key = (String) pairs.getKey();
			if(key != null && key.startsWith("notLinkedWith-")) {
				notLinkedWith.add(key.substring(14));
			}
		}
		
		filter.put("notLinkedWith", notLinkedWith);
		
		// The effort and size units are used only in header labels. The basic-workflow flag
		// controls whether an Assignee header can appear.
		String effortUnit = configManager.getEffortUnit();
		String sizeUnit = configManager.getRequirementSizeUnit();
		boolean isBasicWorkflow = configManager.isBasicWorkflow(workflowManager);
		
		resultRows = this.getTraceabilityMapByProjectId(orgId, project, filter, request);
   		
   		Map colExistence = new HashMap();
   		for (String filteredColumn : filteredColumns) {
   			colExistence.put(filteredColumn, true);
   		}
   		
   		if(colExistence.get("ID") != null) { resultColumns.add("Id"); }
   		if(colExistence.get("REQ_TEXT") != null) { resultColumns.add("Requirement Summary"); }
		if(colExistence.get("REQ_DEPENDENCY") != null) { resultColumns.add("Depends On"); }
		if(colExistence.get("REQ_DEPENDENT") != null) { resultColumns.add("Dependents"); }
		if(colExistence.get("numberOfTestCases") != null) { resultColumns.add("Test Cases"); }
		
		artifactTypeList = artifactTypeManager.getAllExceptDeleted();
		// An artifact type column is keyed by the type's name, so a type named in the saved
		// columns adds a header with that same name.
		for (ArtifactType at : (List<ArtifactType>) artifactTypeList) {
			if(colExistence.get(at.getName()) != null) { resultColumns.add(at.getName()); }
		}
		
		if(colExistence.get("REQ_DESCRIPTION") != null) { resultColumns.add("Description"); }
		// Effort headers get a unit of "man " plus the configured effort unit. For example, a unit
		// of "days" passes "man days" to FieldName.addUnit.
		if(colExistence.get("REQ_EFFORT") != null) { resultColumns.add(FieldName.addUnit("Estimated Effort", "man "+ effortUnit)); }
		if(colExistence.get("REQ_ACTUAL_EFFORT") != null) { resultColumns.add(FieldName.addUnit("Actual Effort", "man "+ effortUnit)); }
		if(colExistence.get("REQ_SIZE") != null) { resultColumns.add(FieldName.addUnit("Size", sizeUnit)); }
		if(colExistence.get("REQUIREMENTSOURCE")!= null) { resultColumns.add("External Sources"); }
		if(colExistence.get("REQUIREMENT_USER_SOURCE")!= null) { resultColumns.add("Internal Sources"); }
		if(colExistence.get("REQ_BASELINES")!= null) { resultColumns.add("Baselines"); }
		if(colExistence.get("CATEGORY")!= null) { resultColumns.add("Categories"); }
		
		if(colExistence.get("REQ_PRIORITY")!= null) { resultColumns.add("Priority"); }
		if(colExistence.get("REQ_CRITICALITY") != null) { resultColumns.add("Criticality"); }
		if(colExistence.get("REQ_FEASIBILITY") != null) { resultColumns.add("Feasibility"); }
		if(colExistence.get("REQ_TECHNICAL_RISK") != null) { resultColumns.add("Technical Risk"); }
		
		if(colExistence.get("REQ_VOTE") != null) { resultColumns.add("Vote"); }
		if(colExistence.get("REQ_STATUS") != null) { resultColumns.add("Status"); }
		if(colExistence.get("RELEASE") != null) { resultColumns.add("Release Id"); }
		if(colExistence.get("PARENT_REQUIREMENT") != null) { resultColumns.add("Parent Requirement"); }
		// Under the basic workflow the Assignee header is left out even when it was saved as
		// visible.
		if(!isBasicWorkflow && colExistence.get("REQ_ASSIGNEE") != null) { resultColumns.add("Assignee"); }
		if(colExistence.get("REQ_REPORTER")!= null) { resultColumns.add("Reporter"); }
		if(colExistence.get("CREATED_AT")!= null) { resultColumns.add("Created On"); }
   		if(colExistence.get("UPDATED_AT")!= null) { resultColumns.add("Updated On"); }
   		if(colExistence.get("COMMENT")!= null) { resultColumns.add("Comments"); }
   		if(colExistence.get("REQ_CUSTOM_ID")!= null) { resultColumns.add("Custom Id"); }
   		
   		// Enabled custom fields are matched on the id-based name from Util.getCustomFieldName. The
   		// header added is the display name with its unit, so the saved column id and the shown
   		// label differ.
   		customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, project.getId(), "REQUIREMENT");
		for (CustomField cf : (List<CustomField>) customFieldList) {
	   		String cfName = Util.getCustomFieldName(cf.getId());
	   		if(colExistence.get(cfName)!= null) { resultColumns.add(Util.getCustomFieldNameWithUnit(cf)); }
		}
   		
		return resultRows;
	}

		
	/**
	 * Builds one row per release with name, description, effort figures, dates and status, then
	 * emits headers for the visible release columns. Each effort column id expands into three
	 * headers.
	 */
	public List getFilteredReleases(Long projectId,
			Map filter, List<String> filteredColumns,
			List<String> resultColumns) throws Exception{
		
		List resultRows = null;
		// The "man " prefix is built once. Row keys and headers both go through FieldName.addUnit
		// with this same string, so each header text equals a row key exactly.
		String effortUnit = "man "+ configManager.getEffortUnit();
		
		List releasesMap = releaseController.getReleaseListMap(projectId, filter);
	   	
   		resultRows = new ArrayList();
   		Map resultRow = null;
   		for (Map releaseMap : (List<Map>)releasesMap){
	   			
	   		resultRow = new HashMap();
	   			
	   		resultRow.put("Name", releaseMap.get("name"));
	   		resultRow.put("Description", releaseMap.get("description"));
	   		resultRow.put(FieldName.addUnit("Planned Requirements Effort", effortUnit), releaseMap.get("plannedEffort"));
	   		resultRow.put(FieldName.addUnit("Planned Artifacts Effort", effortUnit), releaseMap.get("artifactsPlannedEffort"));
	   		resultRow.put(FieldName.addUnit("Total Planned Effort", effortUnit), releaseMap.get("totalPlannedEffort"));
	   		resultRow.put(FieldName.addUnit("Actual Requirements Effort", effortUnit), releaseMap.get("actualEffort"));
	   		resultRow.put(FieldName.addUnit("Actual Artifacts Effort", effortUnit), releaseMap.get("artifactsActualEffort"));
	   		resultRow.put(FieldName.addUnit("Total Actual Effort", effortUnit), releaseMap.get("totalActualEffort"));
	   		resultRow.put("Planned Date", Util.getFormattedDate(Util.getDate(releaseMap.get("plannedDate")), "dd MMM yyyy"));
	   		resultRow.put("Actual Date", Util.getFormattedDate(Util.getDate(releaseMap.get("actualDate")), "dd MMM yyyy"));
	   			
	   		// A status cell is set only when the release carries a status map. Otherwise the key
	   		// is absent from the row rather than present with a null value.
	   		Map releaseStatus = (Map) releaseMap.get("releaseStatus"); 
	   		if(releaseStatus != null) { resultRow.put("Status", releaseStatus.get("name")); }
	   			
	   		resultRows.add(resultRow);
	   	}
   		
   		Map colExistence = new HashMap();
   		for (String filteredColumn : filteredColumns) {
   			colExistence.put(filteredColumn, true);
   		}

   		if(colExistence.get("RELEASE_NAME") != null) { resultColumns.add("Name"); }
   		if(colExistence.get("RELEASE_DESCRIPTION") != null) { resultColumns.add("Description"); }
		// One visible id adds three headers, requirements effort, artifacts effort and total,
		// matching the three row keys set above.
		if(colExistence.get("RELEASE_NESTED_PLANNED_EFFORT") != null) { 
			resultColumns.add(FieldName.addUnit("Planned Requirements Effort", effortUnit)); 
			resultColumns.add(FieldName.addUnit("Planned Artifacts Effort", effortUnit)); 
			resultColumns.add(FieldName.addUnit("Total Planned Effort", effortUnit)); 
		}
		if(colExistence.get("RELEASE_NESTED_ACTUAL_EFFORT") != null) { 
			resultColumns.add(FieldName.addUnit("Actual Requirements Effort", effortUnit)); 
			resultColumns.add(FieldName.addUnit("Actual Artifacts Effort", effortUnit)); 
			resultColumns.add(FieldName.addUnit("Total Actual Effort", effortUnit)); 
		}
		if(colExistence.get("RELEASE_PLANNED_DATE") != null) { resultColumns.add("Planned Date"); }
		if(colExistence.get("RELEASE_ACTUAL_DATE") != null) { resultColumns.add("Actual Date"); }
		if(colExistence.get("RELEASE_STATUS") != null) { resultColumns.add("Status"); }
		
   		return resultRows;
	}

	private List getFilteredUnPlannedRequirements(Long orgId, Project project, Map filter,
			List<String> filteredColumns, List<String> resultColumns, HttpServletRequest request)
			throws Exception {
   		// The requirement manager applies the filter to select unplanned requirements. The service
   		// controller then turns them into rows and appends headers using the visible columns and
   		// the rich-text summary setting.
   		List reqs = requirementManager.getUnPlannedRequirementListByProject(project, filter, true);
   		return serviceController.getUnPlannedRequirementListMapByProjectId(orgId, project.getId(), reqs, filteredColumns, resultColumns, false, true, configManager.isRequirementSummaryRte(), request);
	}

	private List getFilteredPlannedRequirements(Long orgId, Project project, Map filter,
			List<String> filteredColumns, List<String> resultColumns, HttpServletRequest request)
			throws Exception {
   		Long projectId = project.getId();
   		// Either view or edit permission on others' planned requirements allows the table.
   		// Otherwise the request fails with ACCESS_DENIED_PERMISSION.
   		if(security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") || security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")) {  	  	
   	   	
	   	// The filter drives a full-window query. Its page data is converted into a requirement
	   	// list plus custom ids, and both are passed together to the row builder.
	   	FullWindowProcessor fullWindowProcessor = requirementManager.getFullWindowProcessor(project, filter);
		
		RequirementsContainer exportRequirements =  exportParentChildConverter.getListOfRequirement(fullWindowProcessor.getPageData(),project);
   		List reqs = serviceController.getPlannedRequirementListMapByProjectId(orgId, project.getId(), exportRequirements.getRequirementList(), filteredColumns, resultColumns, false, true, configManager.isRequirementSummaryRte(), exportRequirements.getCustomIds(), request);
    
	    return reqs;
   		} else throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view planned requirements");
	}
	
	/**
	 * After preCheck, the lookup and the response shape are delegated entirely to
	 * ServiceController. A missing version is passed on as null.
	 */
	@RequestMapping("/getRequirementByKey")
    public ModelAndView getRequirementByKey(
    	@RequestParam(value = "requirementKey", required = true) String requirementKey,
    	@RequestParam(value = "version", required = false) Integer version,
    	HttpServletRequest request, HttpSession session
    ) throws RMsisException, IOException {
    	preCheck(request);
    	return serviceController.getRequirementByKey(requirementKey, version, request, session);
    }
	
	/**
	 * Creates a requirement owned by the caller in the project named by key and links it to the
	 * given wiki page. Spring already requires all four parameters by default, and the null check
	 * repeats that rule for projectKey, summary and pageId.
	 */
	@RequestMapping(value = "/createRequirement", method = RequestMethod.POST)
    public ModelAndView createRequirement(@RequestParam("projectKey") String projectKey,
        @RequestParam("summary") String summary,
        @RequestParam("description") String description,
        @RequestParam("pageId") Long pageId,
        HttpServletRequest request
    ) throws RMsisException {
    	log.debug("JIRA request to create requirement ...");
    	preCheck(request);
    	
    	if(projectKey == null || summary == null || pageId == null) {
    		throw new RMsisException(ET.INVALID_ARGS, null);
    	}
    	
    	HashMap result = new HashMap();
    	Long userId = security.getUserId();
    	Long projectId = projectManager.getIdByProjectKey(projectKey);
    	
    	// Here an unknown key raises ENTITY_NOT_FOUND, while getFilteredData raises INVALID_ARGS
    	// for the same case.
    	if(projectId == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "project");
		}

    	// Creation and the page link happen in one manager call with the current user as creator.
    	Requirement req = requirementManager.createRequirementAndLinkToPage(userId, projectId, summary, description, pageId);
    	
    	// The returned map follows the time-tracking configuration and the assignee full-name
    	// display setting.
    	result.put("requirement",  Util.getRequirementHashMap(req, configManager.getTimeTracking(), null, configManager.isDisplayAssigneeFullName()));
    	result.put("hasErrors", false);
    	
    	return new ModelAndView().addObject("result", result);
    }
	
	/**
	 * Returns compact maps for the requirements linked to any of the given page ids. Requirements
	 * in projects where the caller lacks view or edit permission on others' planned requirements
	 * are dropped from the list without an error.
	 */
	@RequestMapping("/getRequirementListByPageIds")
    public ModelAndView unlinkRequirementFromPage(
        @RequestParam("pageIds") List<Long> pageIds
    ) throws RMsisException {
    	log.debug("JIRA request to fetch requirements by pageIds ...");

    	// An empty or missing id list is rejected before any link lookup.
    	if(pageIds == null || pageIds.isEmpty()) {
    		throw new RMsisException(ET.INVALID_ARGS, null);
    	}
    	
    	HashMap result = new HashMap();
    	// Links are searched with REQUIREMENT as the entity type and CONFLUENCE_PAGE as the linked
    	// type, which gives requirement ids for the page ids.
    	List reqIds = entityLinkManager.getEntityIdsByLinkedEntityIds(pageIds, "REQUIREMENT", "CONFLUENCE_PAGE");
    	List reqs = requirementManager.get(reqIds);
    	List permittedReqs = new ArrayList();
    	for (Requirement req : (List<Requirement>) reqs) {
    		// Permission is checked per requirement against its own project, so one response can
    		// mix requirements from several projects.
    		if(security.hasPermission(req.getProjectId(), "VIEW_OTHERS_PLANNED_REQUIREMENT") || security.hasPermission(req.getProjectId(), "EDIT_OTHERS_PLANNED_REQUIREMENT")) {
    			permittedReqs.add(req);
    		}
    	}
    	
    	result.put("requirementList",  getSmallRequirementsHashMap(permittedReqs));
    	result.put("hasErrors", false);
    	
    	return new ModelAndView().addObject("result", result);
    }
	
	/**
	 * Removes the link between one requirement and one page. Edit permission on others' planned
	 * requirements in the requirement's project is required, and view permission alone is not
	 * enough.
	 */
	@RequestMapping(value = "/unlinkRequirementFromPage", method = RequestMethod.POST)
    public ModelAndView unlinkRequirementFromPage(@RequestParam("requirementId") Long requirementId,
        @RequestParam("pageId") Long pageId
    ) throws RMsisException {
    	log.debug("JIRA request to unlink requirement from confluence page ...");
    	
    	if(requirementId == null || pageId == null) {
    		throw new RMsisException(ET.INVALID_ARGS, null);
    	}
    	
    	HashMap result = new HashMap();
    	// The requirement is loaded first because its project id is needed for both the permission
    	// check and the link removal.
    	Requirement req = requirementManager.get(requirementId);
    	if(!security.hasPermission(req.getProjectId(), "EDIT_OTHERS_PLANNED_REQUIREMENT")) {
    		throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "unlink requirement");
    	}
		entityLinkManager.remove(req.getProjectId(), requirementId, "REQUIREMENT", pageId, "CONFLUENCE_PAGE", true, null);
		result.put("hasErrors", false);
		
		return new ModelAndView().addObject("result", result);
    }
	
	/**
	 * Builds the compact form used for page listings: the id fields added by
	 * Util.addRequirementIdMap, plus text and description.
	 */
	private Map getRequirementHashMap(Requirement req) {
		Map map = new HashMap();
		
		Util.addRequirementIdMap(req, map);
		
		map.put("text", req.getText());
		map.put("description", req.getDescription());
		
		return map;
	}

	/**
	 * Keeps the input order, one map per requirement.
	 */
	private List<Map> getSmallRequirementsHashMap(List<Requirement> reqs) {
		List listMap = new ArrayList();
		
		for (Requirement req: reqs) {
			listMap.add(getRequirementHashMap(req));
		}
		
		return listMap;
	}
	
	/**
	 * Maps the external server id to an internal organization id and returns that organization's
	 * projects as domain maps. An unknown server id raises an exception instead of returning an
	 * empty list.
	 */
	@RequestMapping("/getProjects")
    public ModelAndView getProjects(
        @RequestParam("serverId") String serverId
    ) throws RMsisException {
		
    	log.debug("JIRA request to fetch projects ...");

    	HashMap result = new HashMap();
    	
    	Long orgId = organizationManager.getInternalIdByExternalId(serverId);
    	
    	if(orgId != null) {
    		
    		result.put("projectList",  Util.getDomainHashMap((Collection) projectManager.getProjectsByOrgId(orgId, null, true)));
    		result.put("hasErrors", false);
    		return new ModelAndView().addObject("result", result);
    		
    	} else {
    		throw new RMsisException("Invalid JIRA server id..");
    	}
    }
	
	/**
	 * Produces traceability rows for the filtered planned requirements. Unlike the planned table,
	 * this requires VIEW_OTHERS_PLANNED_REQUIREMENT specifically and raises ACCESS_DENIED
	 * otherwise.
	 */
	private List<LinkedHashMap<String, Object>> getTraceabilityMapByProjectId(Long orgId,
			Project project, Map filter, HttpServletRequest request) throws Exception{
		
		Long projectId = project.getId();
		if(security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT")) {  	  	
		   	
		   	FullWindowProcessor fullWindowProcessor = requirementManager.getFullWindowProcessor(project, filter);
			
			RequirementsContainer exportRequirements =  exportParentChildConverter.getListOfRequirement(fullWindowProcessor.getPageData(),project);
			// The requirement list and its custom ids come from the same converted container, so
			// they describe the same set of requirements.
			return traceabilityController.getPlannedRequirementListMapByProjectId(orgId, projectId, exportRequirements.getRequirementList(), false, true, configManager.isRequirementSummaryRte(), exportRequirements.getCustomIds(), request);
		} else {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
	}

	/**
	 * Assembles a full map for each requirement. Artifacts, test cases, dependencies, attachments,
	 * release links and custom field values are batch-loaded once for all requirement ids, then
	 * read per requirement from the resulting maps.
	 */
	private List<Map> getRequirementsHashMap(List<Requirement> reqs) throws RMsisException{
		List listMap = new ArrayList();

		List reqIds = Util.getDomainIdList(reqs);
		Map map =  artifactManager.getRequirementIdArtifactsMapByRequirementIds(reqIds);
		Map tMap = testCaseManager.getRequirementIdTestCasesMapByRequirementIds(reqIds);
		 
		// The same set is passed to both the dependency and dependent lookups. If it is non-empty
		// afterwards, its ids are loaded as requirements in a single call.
		Set allDependencyIds = new HashSet();
		Map dependencyIdReqMap = new HashMap();
		MultiValueMap rdMap = requirementManager.getRequirementDependenciesMapByRequirementIds(reqIds, allDependencyIds);
		MultiValueMap drMap = requirementManager.getRequirementDependentsMapByRequirementIds(reqIds, allDependencyIds);
		
    	Map raMap = attachmentDao.getEntityIdAttachmentsMapByEntityIds(reqIds, "REQUIREMENT");
    	Map releaseMap = entityLinkManager.getEntityLinkedEntityIdMapByEntityIds(reqIds, "REQUIREMENT", "RELEASE");
    	
    	//Get Custom Field values
    	Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
    	
    	// The requirement load is skipped entirely when the set is empty.
    	if(!allDependencyIds.isEmpty()) {
    		List requirements = requirementManager.get(allDependencyIds);
			Requirement dependency;
			for (Iterator iterator = requirements.iterator(); iterator.hasNext();) {
	    		dependency = (Requirement)iterator.next();
	    		
	    		// Every loaded requirement is indexed by id. The dependsOn and dependents lists
	    		// below resolve their ids through this one map.
	    		dependencyIdReqMap.put(dependency.getId(), dependency);
	    	}
    	}

	   	Requirement req;
	   	Map requirementMap;
	   	List<Long> dependencyIds;
	   	List<Requirement> dependencies;
	   	
	   	List<Long> dependentIds;
		List<Requirement> dependents;
	   	
	   	MultiValueMap customFieldMap;
	   	
		for (Requirement requirement : reqs) {
			req = requirement;
			
			// Artifacts and test cases come from the batch maps and are null for a requirement
			// with none. The traceability controller receives them as they are.
			List as = (List) map.get(req.getId());
			List ts = (List) tMap.get(req.getId());
			requirementMap = traceabilityController.getRequirementHashMap(req, as, ts);
			
			dependencyIds = (List<Long>) rdMap.get(req.getId());
			// The "dependsOn" key is added only when the requirement has dependency ids, so it is
			// absent rather than empty when there are none.
			if(dependencyIds != null) {
				dependencies = new ArrayList();
				for (Long dependencyId: dependencyIds) {
					dependencies.add((Requirement) dependencyIdReqMap.get(dependencyId));
				}
				requirementMap.put("dependsOn", Util.getRequirementsLinkHashMap(dependencies));
			}

			dependentIds = (List<Long>) drMap.get(req.getId());
			if(dependentIds != null) {
				dependents = new ArrayList();
				for (Long dependentId: dependentIds) {
					dependents.add((Requirement) dependencyIdReqMap.get(dependentId));
				}
				requirementMap.put("dependents", Util.getRequirementsLinkHashMap(dependents));
			}
			
			//Set Requirement attachments into RequirementMap
			requirementMap.put("attachments", raMap.get(req.getId()));
			
			//set linked release to requirementMap
			requirementMap.put("projectReleaseId", releaseMap.get(req.getId()));

			// Custom field values are exposed through MultiValueMap.getMap() and added only when
			// the requirement has any.
			customFieldMap = (MultiValueMap) reqFieldMap.get(req.getId());
			if(customFieldMap != null){
				requirementMap.put("customFieldMap", customFieldMap.getMap());
			}
			
			listMap.add(requirementMap);
		}
		
		return listMap;
	}
}
