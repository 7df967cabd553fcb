/*
 * Serves the configuration screens and the endpoints that read and change application-wide and
 * per-project settings. The three page handlers (config, applicationConfiguration,
 * projectConfiguration) collect values from the injected managers into one map that becomes the
 * view model, and record the visited URL and last project in the user's preferences. The setter
 * endpoints either redirect back to a page or return a map under the key "result", and several of
 * them first check the "isAdmin" request attribute or a project permission through SecurityHelper.
 * Settings are written through ConfigManager.updateIfNotExists under a stored name with an
 * optional description. Dropdown option calls are routed by table name to one of four weightage
 * managers through getManagerByTableName.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.scheduler.JiraPeriodicResetScheduler;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.constants.UnitConstants;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.StatusComputeRule;
import com.bravevex.rmsis.model.WeightageEntity;
import com.bravevex.rmsis.util.MailUtility;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.CustomIdConfigManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.StatusComputeRuleManager;
import com.bravevex.service.StatusComputeRuleTestStepStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WeightageEntityManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.webapp.event.DomainEvent;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the configuration pages and their endpoints; raw collections from the managers
 * are passed straight into the model, hence the suppressed rawtypes and unchecked warnings.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Controller
public class ConfigurationController extends DefaultController implements ApplicationContextAware {

	// Passed to Util.handleException so that caught errors are logged under this controller's
	// class.
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired private SecurityHelper security;
	@Autowired	private ConfigManager configManager;
	@Autowired private LicenseManager licenseManager;
	@Autowired	private UserPreferenceManager userPreferenceManager;
	@Autowired	private FieldTypeManager fieldTypeManager;
	@Autowired private WorkflowManager workflowManager;
	@Autowired private PriorityManager priorityManager;
	@Autowired private CriticalityManager criticalityManager;
	@Autowired private FeasibilityManager feasibilityManager;
	@Autowired private TechnicalRiskManager technicalRiskManager;
	@Autowired private ProjectArtifactTypeManager projectArtifactTypeManager;
	@Autowired	private ServletContext servletContext;
	@Autowired private ProjectManager projectManager;
	@Autowired private RoleManager roleManager;
	@Autowired private FilterManager filterManager;
	@Autowired private NamedFilterManager namedFilterManager;
	@Autowired private UserManager userManager;
	@Autowired private StatusComputeRuleManager statusComputeRuleManager;
	@Autowired private TestCaseStatusManager testCaseStatusManager;
	@Autowired private StatusComputeRuleTestStepStatusManager statusComputeRuleTestStepStatusManager;
	@Autowired private CustomIdConfigManager customIdConfigManager;
	@Autowired private JiraPeriodicResetScheduler jiraPeriodicResetScheduler;
	
	// Set once by Spring through setApplicationContext before requests are served;
	// projectConfiguration uses it to publish a DomainEvent.
	private ApplicationContext ctx;
	
	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	
	// Builds the "config" view model: the license map when one exists, the system code and a debug
	// flag taken from the stored log level. Any exception is handed to Util.handleException, which
	// records it in the same result map, so the view still renders with whatever was gathered
	// before the failure.
	@RequestMapping("/config")
    public ModelAndView config(HttpServletRequest request) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			Long userId = security.getUserId();
			String systemCode = Util.getSystemCode(request);
			
			LicenseKey licenseKey = licenseManager.getLicenseMap(systemCode);
			// The "license" key is left out entirely when no license key exists for this system
			// code, so the view must handle its absence.
			if(licenseKey != null) {
				result.put("license", licenseKey.getLicenseMap());
			}
			
			Util.updateLastUrl(userPreferenceManager, userId, request);
			
			// The stored preference is converted with Util.getLong. When a project id is found it
			// is exposed as a request attribute so the page can keep the last project selected.
			Long lastProjectId = Util.getLong(userPreferenceManager.getValue(userId, "LAST_PROJECT_ID"));
			if (lastProjectId != null) {
				request.setAttribute("projectId", lastProjectId);
			}
			
			result.put("systemCode", systemCode);
			Boolean isDebugOn = false;
			String level = configManager.getValueByName(SimpleConstants.LOG_LEVEL);
			// Level.toLevel returns ERROR when the stored value is missing or unrecognised. In
			// log4j a smaller int means more verbose output, so the check is true for DEBUG and
			// TRACE. For example, "INFO" gives 20000, which is above DEBUG_INT (10000), so debug
			// stays false, while "TRACE" gives 5000, so debug becomes true.
			if(Level.toLevel(level, Level.ERROR).toInt() <= Level.DEBUG_INT) {
				isDebugOn = true;
			}
			result.put("debugMode", isDebugOn);
		}catch(Exception e) {
			Util.handleException(e, result, log);
		}
		
		return new ModelAndView("config").addAllObjects(result);
	}
	
	// Builds the "appConfig" view from global flags, unit choices, and the org-scoped project,
	// role and user lists. Nothing here is caught, so any manager exception propagates to the
	// caller. The organization id comes from the session attribute "organizationId".
	@RequestMapping("/applicationConfiguration")
    public ModelAndView applicationConfiguration(HttpServletRequest request, HttpSession session) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long orgId = (Long)session.getAttribute("organizationId");
		
		result.put("fieldTypeList", Util.getDomainHashMap(fieldTypeManager.getAll()));
		
		Util.updateLastUrl(userPreferenceManager, userId, request);
		
		Long lastProjectId = Util.getLong(userPreferenceManager.getValue(userId, "LAST_PROJECT_ID"));
		if (lastProjectId != null) {
			request.setAttribute("projectId", lastProjectId);
		}
		
		result.put("csvColumnSeperator", configManager.getCSVColumnSeperator());
		result.put("basicWF", configManager.isBasicWorkflow(workflowManager));
		result.put("removeCRLFFromCSV", configManager.isRemoveCRLFFromCSV());
		result.put("retainRichTextOutputInCSV", configManager.isRetainRichTextOutputInCSV());
		// Each flag is paired with a description constant so the page can show help text next to
		// the toggle. setConfiguration stores several of these same descriptions with the values.
		result.put("retainRichTextOutputInCSVDesc", SimpleConstants.RETAIN_RICH_TEXT_OUTPUT_IN_CSV_DESC);
		result.put("isRequirementStateChangeEvents", configManager.isRequirementStateChangeEvents());
		result.put("requirementStateChangeEventsDesc", SimpleConstants.REQUIREMENT_STATE_CHANGE_EVENTS_DESC);
		result.put("isRequirementAttributeChangeEvents", configManager.isRequirementAttributeChangeEvents());
		result.put("requirementAttributeChangeEventsDesc", SimpleConstants.REQUIREMENT_ATTRIBUTE_CHANGE_EVENTS_DESC);
		result.put("isTestCaseStateChangeEvents", configManager.isTestCaseStateChangeEvents());
		result.put("testCaseStateChangeEventsDesc", SimpleConstants.TESTCASE_STATE_CHANGE_EVENTS_DESC);
		result.put("isTestCaseAttributeChangeEvents", configManager.isTestCaseAttributeChangeEvents());
		result.put("testCaseAttributeChangeEventsDesc", SimpleConstants.TESTCASE_ATTRIBUTE_CHANGE_EVENTS_DESC);
		result.put("isValidMailConnection", MailUtility.isValidMailConnection(servletContext));
		result.put("isActiveDefaultNewUser", configManager.isActiveDefaultNewUser());
		result.put("activeDefaultNewUserDesc", SimpleConstants.ACTIVE_DEFAULT_NEW_USER_DESC);
		result.put("automaticallySyncJiraVersions", configManager.isAutomaticallySyncJiraVersions());
		result.put("automaticallySyncJiraVersionsDesc", SimpleConstants.AUTOMATICALLY_SYNC_JIRA_VERSIONS_DESC); 
		result.put("exportedJiraArtifactType", configManager.getExportedJiraArtifactType());
		result.put("exportedJiraArtifactPrefix", configManager.getExportedJiraArtifactPrefix());
		result.put("isExportedJiraArtifactsInMultipleProjects", configManager.isExportedJiraArtifactsInMultipleProjects());
		result.put("isExportedJiraArtifactsInMultipleProjectsDesc", SimpleConstants.EXPORT_REQS_TO_JIRA_ARTIFACTS_IN_MULTIPLE_PROJECTS_DESC);
		
		result.put("artifactTypeList", projectArtifactTypeManager.getAllArtifactTypesIncludingRequirement());
		
		result.put("effortUnit", configManager.getEffortUnitConstant());
		result.put("sizeUnit", configManager.getRequirementSizeUnitConstant());
		result.put("reqSizeUnitList", UnitConstants.getRequirementSizeUnitList());
		result.put("reqEffortUnitList", UnitConstants.getRequirementEffortUnitList());
		
		// Only projects of the session's organization are listed. The same orgId also scopes the
		// assignable roles, the default role and the active users below.
		result.put("projectList", Util.getDomainHashMap((Collection) projectManager.getProjectsByOrgId(orgId, null, true)));

		result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
		
		result.put("roleList", Util.getDomainHashMap((Collection) roleManager.getDefaultAssignableRoles(orgId)));
		result.put("defaultUserRoleId", configManager.getDefaultRoleIdForNewUser(orgId));
		result.put("isEnableBaselineDeletion", configManager.isEnableBaselineDeletion());

		result.put("isDisplayAssigneeFullName", configManager.isDisplayAssigneeFullName());
		result.put("isDisplayCommentFullName", configManager.isDisplayCommentFullName());
		result.put("uncommitRequirement", configManager.isUncommitRequirementEnabled());
		result.put("uncommitRequirementDesc", "Allow uncommit of latest version of requirement.");
		result.put("uncommitTestCase", configManager.isUncommitTestCaseEnabled());
		result.put("uncommitTestCaseDesc", "Allow uncommit of latest version of test case.");
		result.put("uncommitTestRun", configManager.isUncommitTestRunEnabled());
		result.put("uncommitTestRunDesc", "Allow uncommit of test run.");

		result.put("fallbackUserId", configManager.getFallbackUser());

		result.put("activeUserList", Util.getDomainHashMap(userManager.getActiveUsersByOrganizationId(orgId, null)));
		result.put("isDisableAutoSync", configManager.isDisableAutoSync());
		result.put("isDisableNewProject", configManager.isDisableNewProject());
		result.put("isTestCaseStateAutoCompute", configManager.isTestCaseStateAutoCompute());
		result.put("isRequirementSummaryRTE", configManager.isRequirementSummaryRte());
		result.put("isTestCaseSearchTestSteps", configManager.isTestCaseSearchTestSteps());
		result.put("isRTEAllowEquations", configManager.isRTEAllowEquations());
		result.put("jiraResetSyncCron", configManager.getJiraResetSyncCron());
		
		// A missing setting counts as enabled. Only null or exactly "true" yields true, so "TRUE"
		// or "false" both give false. setAutomaticIssueLinkingWithRequirement writes this value as
		// Boolean.toString, which produces lowercase "true" or "false".
		String autoIssuLinking = configManager.getValueByName(SimpleConstants.AUTO_ISSUE_LINKING_WITH_REQUIREMENT);
		if(autoIssuLinking == null || autoIssuLinking.equals("true")) {
			result.put("autoRequirementIssueLinking", true);
		}else {
			result.put("autoRequirementIssueLinking", false);
		}
		// These two lists are parallel and must keep the same order: position 3 pairs the label
		// "Technical Risk" with the key "technicalrisk".
		result.put("dropdownNames", Arrays.asList("Priority", "Criticality", "Feasibility", "Technical Risk"));
		result.put("dropdownShortNames", Arrays.asList("priority", "criticality", "feasibility", "technicalrisk"));
		return new ModelAndView("appConfig").addAllObjects(result);
	}
	
	// Loads the project configuration page. When projectId is absent or not positive, only
	// hasErrors and the project list are set. Errors from the disabled check, the permission check
	// or the managers are caught and recorded, and the project list is still added after the catch
	// so the project selector always renders.
	@RequestMapping(value={"/projectConfiguration"})
    public ModelAndView projectConfiguration(HttpServletRequest request, HttpSession session, 
    		@RequestParam(value = "projectId", required = false) Long projectId) throws IOException, RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		Long userId = security.getUserId();
		Long orgId = (Long)session.getAttribute("organizationId");
		
		try {
			Util.updateLastUrl(userPreferenceManager, userId, request);
			
			if (projectId != null && projectId > 0) {
				Project project = projectManager.get(projectId);
				// A null enabled flag is treated the same as disabled, and the project's name goes
				// into the error.
				if(project.getIsEnabled() == null || !project.getIsEnabled()) {
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				// projectId is put into the model before the permission check, so it is still in
				// the model when access is denied.
				result.put("projectId", projectId);
				if(!security.hasPermission(projectId, Permission.MANAGE_PROJECT_CONFIGURATION)) {
					throw new RMsisException(ET.ACCESS_DENIED, null);
				}
				
				// The pre-load event is published to the application context before the role, user
				// and table-setting data below is read, so listeners for this event type act on
				// the project before the page data is gathered.
				String preDesc = "manage project user table pre load event";
				Long preEventType = EventType.MANAGE_PROJECT_USERS_TABLE_PRE_LOAD;
				DomainEvent preEvent = new DomainEvent(projectId, preEventType, EventSource.RMT, preDesc);
				ctx.publishEvent(preEvent);
				
				List<Role> roles = roleManager.getRolesByResourceType("PROJECT", orgId);
				List<Role> newRoles = new ArrayList<Role>();
				// Admin and Manager are excluded by exact, case-sensitive name comparison. A role
				// named "admin" would still be listed.
				for(Role role : roles) {
					if(role.getName().equals("Admin") || role.getName().equals("Manager")) continue;
					newRoles.add(role);
				}
				
				result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
				result.put("userList", Util.getDomainHashMap(userManager.getActiveUsersByOrganizationId(orgId, null)));
				result.put("roleList", Util.getDomainHashMap((Collection) newRoles));
				// This permission is checked by its string name, and the boolean lets the page
				// decide whether to offer user management.
				result.put("manage_project_users", security.hasPermission(projectId, "MANAGE_PROJECT_USERS"));
				result.put("fieldTypeList", Util.getDomainHashMap(fieldTypeManager.getAll()));
				result.put("customIdConfig", customIdConfigManager.getConfigByProject(projectId));
				
				// Filters and column settings are loaded only for the project-users table, keyed
				// by this project.
				String[] tableNames = new String[]{DT.MANAGE_PROJECT_USERS_TABLE};
				Util.addFiltersAndTableColumnSettings(projectId, tableNames, null, result, filterManager, namedFilterManager, null, security);
			}
			result.put("hasErrors", false);
		}catch(Exception e) {
			Util.handleException(e, result, log);
		}
		result.put("projectList", Util.getProjectList(orgId, userId, null, true, projectManager));
		return new ModelAndView("projectConfig").addAllObjects(result);
	}
	
	// Migrates to the basic or the full workflow and then returns to the application configuration
	// page. Only an admin, as given by the "isAdmin" request attribute, may trigger the migration.
	@RequestMapping(value={"/setWorkflow"})
    public ModelAndView setWorkflow(HttpServletRequest request,  @RequestParam("basic") Boolean basicWF) throws RMsisException {
		if(basicWF != null) {
			Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
			if(!isAdmin) throw new RMsisException(ET.ACCESS_DENIED, null);
			workflowManager.migrateWorkflow(basicWF);
		}
		
		return new ModelAndView("redirect:/applicationConfiguration.html");
	}
	
	// Overload of config that switches the log level between DEBUG and ERROR only. The new level
	// is saved so the config page can read it back, and it is also applied to the running logger
	// at once.
	@RequestMapping(value={"/debugMode"})
    public ModelAndView config(HttpServletRequest request, @RequestParam("debug") Boolean debug) {
		String level = "ERROR";
		if(debug != null && debug.booleanValue()) {
			level = "DEBUG";
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		
	    try {
	    	Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
	    	// The level here can only be "ERROR" or "DEBUG", both of which are in this list. The
	    	// whitelist keeps the logger from receiving any other value.
	    	String[] validLevels = {"trace", "debug", "info", "warn", "error", "fatal"};
	    	List validList = Arrays.asList(validLevels);
	    	if(!validList.contains(level.toLowerCase())) {
	    		throw new RMsisException(ET.INVALID_ENTITY, "log level");
	    	}
	    	// The admin check runs after the level validation, so an invalid level reports
	    	// INVALID_ENTITY even for a non-admin.
	    	if(!isAdmin) {
	    		throw new RMsisException(ET.ACCESS_DENIED, null);
	    	}
	    	// The level is stored in upper case, which is the form config() passes to
	    	// Level.toLevel. Util.setRMsisLoggerLevel then applies it to the running logger
	    	// without waiting for a reload.
	    	configManager.updateIfNotExists(SimpleConstants.LOG_LEVEL, SimpleConstants.LOG_LEVEL_DESC, level.toUpperCase());
	    	Util.setRMsisLoggerLevel(level);
	    	result.put("hasErrors", false);
	    	result.put("info", "Log level set to "+level.toUpperCase());
	    }catch(Exception e) {
	    	Util.handleException(e, result, log);
	    }
	    
	    return new ModelAndView("redirect:/config.html");
	}
	
	// Stores the automatic issue-linking flag as the string "true" or "false".
	// applicationConfiguration treats only "true", or no stored value, as enabled.
	@RequestMapping(value={"/setAutomaticIssueLinkingWithRequirement"})
    public ModelAndView setAutomaticIssueLinkingWithRequirement(HttpServletRequest request,  @RequestParam("value") Boolean value) throws RMsisException {
		if(value != null) {
			Boolean isAdmin = (Boolean)request.getAttribute("isAdmin");
			if(!isAdmin) throw new RMsisException(ET.ACCESS_DENIED, null);
			
			configManager.updateIfNotExists(SimpleConstants.AUTO_ISSUE_LINKING_WITH_REQUIREMENT, SimpleConstants.AUTO_ISSUE_LINKING_WITH_REQUIREMENT_DESC, value.toString());
		}
		
		return new ModelAndView("redirect:/applicationConfiguration.html");
	}
	
	// Returns one page of options for a weightage dropdown. startIndex and results are optional
	// and go into the filter map as given, possibly null. The same filter map is passed to both
	// getOptions and getOptionsCount.
	@RequestMapping("/apis/getDropdownOptions")
	public ModelAndView getDropdownOptions(@RequestParam(value="tableName") String tableName,
			@RequestParam(value="startIndex", required=false) Integer startIndex,
			@RequestParam(value="results", required=false) Integer maxResults) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);
		
		// An unsupported table name makes getManagerByTableName throw before any query runs.
		WeightageEntityManager wm = getManagerByTableName(tableName);
		List options = wm.getOptions(filter);
		
		result.put("hasErrors", false);
		result.put("optionList", Util.getDomainHashMap(options));
		result.put("totalRecords", wm.getOptionsCount(filter));
		return new ModelAndView().addObject("result", result);
	}
	
	// Marks one option as the default for the given table. Util.getBoolean with default false
	// means a missing "isAdmin" attribute is refused. When the manager returns null, the response
	// has hasErrors true and no option.
	@RequestMapping("/apis/setDefaultDropdownOption")
	public ModelAndView setDefaultDropdownOption(HttpServletRequest request, @RequestParam(value="tableName") String tableName,
			@RequestParam(value="optionId") Long optionId) throws RMsisException {
		if(!Util.getBoolean(request.getAttribute("isAdmin"), false)) throw new RMsisException(ET.ACCESS_DENIED, null);
		Map<String, Object> result = new HashMap<String, Object>();
		WeightageEntityManager wm = getManagerByTableName(tableName);
		WeightageEntity we = (WeightageEntity)wm.setDefaultOptionId(optionId);
		if(we != null) {
			result.put("option", we.toMap());
			result.put("hasErrors", false);
		}else {
			result.put("hasErrors", true);
		}
		return new ModelAndView().addObject("result", result);
	}
	
	// Overload of getDropdownOptions mapped to the save-or-update path. optionId is required,
	// while name, weight and isDefault are optional and passed on unchanged. The saved option
	// comes back as a map.
	@RequestMapping("/apis/saveOrUpdateDropdownOption")
	public ModelAndView getDropdownOptions(HttpServletRequest request, @RequestParam(value="tableName") String tableName,
			@RequestParam(value="optionId") Long optionId,
			@RequestParam(value="name", required=false) String name,
			@RequestParam(value="weight", required=false) Integer weight,
			@RequestParam(value="isDefault", required=false) Boolean isDefault) throws RMsisException {
		if(!Util.getBoolean(request.getAttribute("isAdmin"), false)) throw new RMsisException(ET.ACCESS_DENIED, null);
		Map<String, Object> result = new HashMap<String, Object>();
		WeightageEntityManager wm = getManagerByTableName(tableName);
		WeightageEntity we = (WeightageEntity)wm.saveOrUpdateOptionAttribute(optionId, name, weight, isDefault);
		result.put("option", we.toMap());
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	// Deletes several options of one table. optionMap is an optional JSON object string, and
	// confirm defaults to false when absent. The manager's own result map is returned unchanged.
	@RequestMapping("/apis/deleteDropdownOptions")
	public ModelAndView deleteDropdownOptions(HttpServletRequest request, @RequestParam(value="tableName") String tableName,
			@RequestParam(value="optionIds") List<Long> optionIds,
			@RequestParam(value="optionMap", required=false) String optionMapStr,
			@RequestParam(value="confirm", required=false) Boolean confirm) throws Exception {
		if(!Util.getBoolean(request.getAttribute("isAdmin"), false)) throw new RMsisException(ET.ACCESS_DENIED, null);
		WeightageEntityManager wm = getManagerByTableName(tableName);
		
		Map optionMap = null;
		// A null, empty or whitespace-only optionMap is left null rather than parsed.
		if (optionMapStr != null && !optionMapStr.trim().equals("")) {
			ObjectMapper mapper = new ObjectMapper();
			// Malformed JSON makes Jackson throw, and the exception leaves the method through its
			// throws Exception clause.
			optionMap = mapper.readValue(optionMapStr, Map.class);
		}
		
		if (confirm == null) confirm = false;
		
		Map result = wm.deleteOptions(optionIds, optionMap, confirm);
		return new ModelAndView().addObject("result", result);
	}
	
	// Maps a table name, compared exactly with the DT constants, to the priority, criticality,
	// feasibility or technical-risk manager. Any other name throws "Table not supported". The
	// dropdown endpoints in this controller rely on it to pick their manager.
	public WeightageEntityManager getManagerByTableName(String tableName) throws RMsisException {
		WeightageEntityManager wm;
		if(tableName.equals(DT.PRIORITY_TABLE)) {
			wm = priorityManager;
		}else if(tableName.equals(DT.CRITICALITY_TABLE)) {
			wm = criticalityManager;
		}else if(tableName.equals(DT.FEASIBILITY_TABLE)) {
			wm = feasibilityManager;
		}else if(tableName.equals(DT.TECHNICAL_RISK_TABLE)) {
			wm = technicalRiskManager;
		}else {
			throw new RMsisException("Table not supported");
		}
		return wm;
	}
	
	// Stores the remove-CRLF flag as "true" or "false". It writes the same stored name as
	// setConfiguration with config "remove-crlf-csv".
	@RequestMapping("/apis/setCRLFOptionForCSV")
	public ModelAndView setCRLFOptionForCSV(@RequestParam(value="isChecked") boolean isChecked) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		configManager.updateIfNotExists(SimpleConstants.REMOVE_CRLF_FROM_CSV, SimpleConstants.REMOVE_CRLF_FROM_CSV_DESC, isChecked+"");
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	// Maps a UI setting key to its stored config name and saves the value as given. An unknown key
	// leaves name null and is rejected with INVALID_CONFIG. Only the first seven keys also supply
	// a description; all others are saved with a null description.
	@RequestMapping("/apis/setConfiguration")
	public ModelAndView setConfiguration(@RequestParam(value="config") String config, @RequestParam(value="value") String value) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		String name = null;
		String description = null;
		if(config.equals("remove-crlf-csv")) {
			name = SimpleConstants.REMOVE_CRLF_FROM_CSV;
			description = SimpleConstants.REMOVE_CRLF_FROM_CSV_DESC;
		}else if(config.equals("retain-rich-text-output-in-csv")) {
			name = SimpleConstants.RETAIN_RICH_TEXT_OUTPUT_IN_CSV;
			description = SimpleConstants.RETAIN_RICH_TEXT_OUTPUT_IN_CSV_DESC;
		}else if(config.equals("req-state-change-events")) {
			name = SimpleConstants.REQUIREMENT_STATE_CHANGE_EVENTS;
			description = SimpleConstants.REQUIREMENT_STATE_CHANGE_EVENTS_DESC;
		}else if(config.equals("req-attr-change-events")) {
			name = SimpleConstants.REQUIREMENT_ATTRIBUTE_CHANGE_EVENTS;
			description = SimpleConstants.REQUIREMENT_ATTRIBUTE_CHANGE_EVENTS_DESC;
		}else if(config.equals("tc-state-change-events")) {
			name = SimpleConstants.TESTCASE_STATE_CHANGE_EVENTS;
			description = SimpleConstants.TESTCASE_STATE_CHANGE_EVENTS_DESC;
		}else if(config.equals("tc-attr-change-events")) {
			name = SimpleConstants.TESTCASE_ATTRIBUTE_CHANGE_EVENTS;
			description = SimpleConstants.TESTCASE_ATTRIBUTE_CHANGE_EVENTS_DESC;
		}else if(config.equals("is-active-default-new-user")) {
			name = SimpleConstants.IS_ACTIVE_DEFAULT_NEW_USER;
			description = SimpleConstants.ACTIVE_DEFAULT_NEW_USER_DESC;
		}else if(config.equals("exported-artifact-type")) {
			// From here on, description stays null. Several of the later keys use literal stored
			// names instead of SimpleConstants.
			name = SimpleConstants.EXPORTED_JIRA_ARTIFACT_TYPE;
		}else if(config.equals("automatically-sync-jira-versions")) {
			name = SimpleConstants.AUTOMATICALLY_SYNC_JIRA_VERSIONS;
		}else if(config.equals("requirement-effort-unit")) {
			name = SimpleConstants.EFFORT_UNIT_CONFIG;
		}else if(config.equals("requirement-size-unit")) {
			name = SimpleConstants.REQ_SIZE_UNIT_CONFIG;
		}else if(config.equals("exported-jira-artifact-prefix")) {
			name = SimpleConstants.EXPORTED_JIRA_ARTIFACT_PREFIX;
		}else if(config.equals("jira-artifact-multiple-project")) {
			name = SimpleConstants.EXPORT_REQS_TO_JIRA_ARTIFACTS_IN_MULTIPLE_PROJECTS;
		}else if(config.equals("default-user-role")) {
			name = "DEFAULT_ROLE_FOR_NEW_USER";
		}else if(config.equals("enable-baseline-deletion")) {
			name = "IS_ENABLE_BASELINE_DELETION";
		}else if(config.equals("csv-column-seperator")) {
			name = SimpleConstants.CSV_FILE_COLUMN_SEPERATOR;
		}else if(config.equals("uncommit-requirement")) {
			name = "UNCOMMIT_REQUIREMENT";
		}else if(config.equals("uncommit-testcase")) {
			name = "UNCOMMIT_TESTCASE";
		}else if(config.equals("uncommit-testrun")) {
			name = "UNCOMMIT_TESTRUN";
		}else if(config.equals("enable-assignee-fullname")) {
			name = "DISPLAY_ASSIGNEE_FULLNAME";
		}else if(config.equals("fallback-user")) {
			name = "FALLBACK_USER";
		}else if(config.equals("disable-auto-sync")) {
			name = "DISABLE_AUTO_SYNC";
		}else if(config.equals("disable-new-project")) {
			name = "DISABLE_NEW_PROJECT";
		}else if(config.equals("enable-comment-fullname")) {
			name = "DISPLAY_COMMENT_FULLNAME";
		}else if(config.equals("tc-state-auto-compute")) {
			name = "TESTCASE_STATE_AUTO_COMPUTE";
		}else if(config.equals("enable-rt-summary")) {
			name = "REQUIREMENT_SUMMARY_RTE";
		}else if(config.equals("tc-search-test-step")) {
			name = "TESTCASE_SEARCH_TEST_STEPS";
		}else if(config.equals("rte-allow-equations")) {
			name = "RTE_ALLOW_EQUATIONS";
		}else if(config.equals("jira-reset-sync-cron")) {
			name = "JIRA_RESET_SYNC_CRON";
		}
		
		if(name == null) {
			throw new RMsisException(ET.INVALID_CONFIG,  null);
		}
		
		// The scheduler is reset with the new cron value before anything is saved. If reset
		// throws, the wrapped RMsisException stops the method and the stored cron value is left
		// unchanged.
		if("JIRA_RESET_SYNC_CRON".equals(name)) {
			try {
				jiraPeriodicResetScheduler.reset(value);
			}catch(Exception e) {
				throw new RMsisException("Error resetting Jira sync cron value", e);
			}
		}
		
		configManager.updateIfNotExists(name, description, value);
		
		// After any of the four event toggles changes, MailUtility.checkAndConfigure is called on
		// the servlet context so mail handling reflects the new setting.
		if(config.equals("req-state-change-events") ||  config.equals("req-attr-change-events")
				|| config.equals("tc-state-change-events") || config.equals("tc-attr-change-events")) {
			MailUtility.checkAndConfigure(servletContext);
		}
		
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	// Lists the status compute rules for a project; projectId may be null and is passed on as is.
	// totalRecords is just the list size, and create, edit and delete are each reported as
	// permitted.
	@RequestMapping("/apis/getStatusComputeRules")
	public ModelAndView getStatusComputeRules(@RequestParam(value="projectId", required=false) Long projectId) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		
		List<Map> ruleListMap = statusComputeRuleManager.getRuleListMap(projectId, null);
		result.put("ruleList", ruleListMap);
		result.put("totalRecords", ruleListMap.size());
		Map<String, Boolean> permissions = new HashMap<String, Boolean>();
		permissions.put("create", true);
		permissions.put("edit", true);
		permissions.put("delete", true);
		result.put("permissions", permissions);
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	// Creates or updates one rule after checking MANAGE_PROJECT_CONFIGURATION on the given
	// project. The optional fields and prevRuleId go to the manager unchanged, and the saved rule
	// is returned as a map.
	@RequestMapping("/apis/saveOrUpdateStatusComputeRule")
	public ModelAndView saveOrUpdateStatusComputeRule(@RequestParam("ruleId") Long ruleId, 
			@RequestParam("projectId") Long projectId,
			@RequestParam(value="anyAll", required=false) String anyAll,
			@RequestParam(value="testCaseStatusId", required=false) Long testCaseStatusId,
			@RequestParam(value="isEnabled", required=false) Boolean isEnabled,
			@RequestParam(value = "prevRuleId", required = false) Long prevRuleId) throws RMsisException {
		if(!security.hasPermission(projectId, Permission.MANAGE_PROJECT_CONFIGURATION)) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		StatusComputeRule scr = statusComputeRuleManager.saveOrUpdateRule(ruleId, projectId, anyAll, testCaseStatusId, isEnabled, prevRuleId);
		result.put("rule", statusComputeRuleManager.getRuleMap(scr, null));
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	// Deletes the listed rules of a project, but only if the caller holds
	// MANAGE_PROJECT_CONFIGURATION on that project.
	@RequestMapping("/apis/deleteStatusComputeRules")
	public ModelAndView deleteStatusComputeRules(@RequestParam("ruleIds") List<Long> ruleIds, 
			@RequestParam("projectId") Long projectId) throws RMsisException {
		if(!security.hasPermission(projectId, Permission.MANAGE_PROJECT_CONFIGURATION)) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		statusComputeRuleManager.deleteStatusComputeRules(projectId, ruleIds);
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	// The rule is loaded before the test step status is linked to it. That same instance is then
	// turned into a map for the response.
	@RequestMapping("/apis/addTestStepStatusToRuleId")
	public ModelAndView addTestStepStatusToRuleId(@RequestParam("ruleId") Long ruleId, @RequestParam("testStepStatusId") Long testStepStatusId) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		StatusComputeRule scr = statusComputeRuleManager.get(ruleId);
		statusComputeRuleTestStepStatusManager.addTestStepStatusToRuleId(ruleId, testStepStatusId);
		result.put("rule", statusComputeRuleManager.getRuleMap(scr, null));
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping("/apis/removeTestStepStatusFromRuleId")
	public ModelAndView removeTestStepStatusFromRuleId(@RequestParam("ruleId") Long ruleId, @RequestParam("testStepStatusId") Long testStepStatusId) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		StatusComputeRule scr = statusComputeRuleManager.get(ruleId);
		// The rule manager is handed to the removal call along with the rule and status ids.
		statusComputeRuleTestStepStatusManager.removeTestStepStatusFromRuleId(ruleId, testStepStatusId, statusComputeRuleManager);
		result.put("rule", statusComputeRuleManager.getRuleMap(scr, null));
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	// Updates a project's requirement custom-id configuration. The checks run in order: a positive
	// projectId, then a non-empty config, then the MANAGE_PROJECT_CONFIGURATION permission. Only
	// after all three pass is customIdConfigManager.update called.
	@RequestMapping("/apis/configRequirementCustomId")
	public ModelAndView configRequirementCustomId(@RequestParam(value="projectId", required=false) Long projectId, 
			@RequestParam(value="config", required=false) String config) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		if(projectId == null || projectId <= 0) throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "project");
		if(config == null || config.isEmpty()) throw new RMsisException("Config cannot be left blank", null);
		if(!security.hasPermission(projectId, Permission.MANAGE_PROJECT_CONFIGURATION)) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		customIdConfigManager.update(projectId, config);
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
}
