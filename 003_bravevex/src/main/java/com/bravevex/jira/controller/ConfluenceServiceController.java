/*
 * Serves RMsis data to a Confluence plugin under the /confluence/ path. Both endpoints first run
 * preCheck, which checks the license, version compatibility between this application and the
 * calling plugin, and that the logged-in user is active. getFilteredData resolves a saved public
 * named filter for a project and table. getFilteredContent then picks a per-table builder that
 * turns lists from the other web controllers and managers into flat rows keyed by display heading,
 * and fills a shared list with the headings the filter marks visible. getRequirementByKey hands
 * off to ServiceController once the checks pass.
 */
package com.bravevex.jira.controller;

import com.bravevex.ApplicationProperties;
import com.bravevex.FieldName;
import com.bravevex.SecurityHelper;
import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ArtifactTypeManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.UserManager;
import com.bravevex.webapp.controller.ArtifactController;
import com.bravevex.webapp.controller.DefaultController;
import com.bravevex.webapp.controller.ReleaseController;
import com.bravevex.webapp.controller.ServiceController;
import com.bravevex.webapp.controller.TestCaseController;
import com.bravevex.webapp.controller.TestRunController;
import com.bravevex.webapp.controller.TraceabilityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Method-level paths such as /getFilteredData are resolved under this /confluence/ prefix.
 */
@Controller 
@RequestMapping("/confluence/*") 
public class ConfluenceServiceController extends DefaultController  {
	
	/**
	 * Other web controllers are injected so this class can reuse their list-building and lookup
	 * methods and reshape their output for Confluence.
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
	TestRunController testRunController;
	
	@Autowired
	RequirementFieldManager requirementFieldManager;

	@Autowired
	ConfigManager configManager;
	
	@Autowired
	ProjectReleaseManager releaseManager;

	@Autowired
	TechnicalRiskManager technicalRiskManager;
	
	@Autowired
	PriorityManager priorityManager;
	
	@Autowired
	CriticalityManager criticalityManager;
	
	@Autowired
	FeasibilityManager feasibilityManager;
	
	@Autowired
	RequirementStatusManager requirementStatusManager;
	
	@Autowired
	RequirementManager requirementManager;
    
	@Autowired
	CategoryManager categoryManager;
	
	@Autowired
	SecurityHelper security;
	
	@Autowired
	EntityLinkManager entityLinkManager;

	@Autowired
	ProjectManager projectManager;
	
	@Autowired
	NamedFilterManager namedFilterManager;
	
	@Autowired
	CustomFieldManager customFieldManager;
	
	@Autowired
	FieldTypeManager fieldTypeManager;
	
	@Autowired
	FieldOptionManager fieldOptionManager;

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
	
	protected final Log log = LogFactory.getLog(getClass());
    
	/**
	 * Throws unless the request passes each gate in turn: valid license (error 104), license with
	 * Confluence support (130), compatible versions (131, carrying this application's version),
	 * and an active user. Returns normally only when all four hold.
	 */
	private void preCheck(HttpServletRequest request) throws RMsisException{
		String systemCode = Util.getSystemCode(request);
		LicenseKey licenseKey = licenseManager.getLicenseMap(systemCode);
		Map licenseMap = licenseKey.getLicenseMap();
		Boolean isValidLicense = Util.getBoolean(licenseMap.get("isLicenseValid"));
		Boolean hasConfluenceSupport = Util.getBoolean(licenseMap.get("hasConfluenceSupport"));
		
		// A missing flag (null) fails the same way as false, so a license map without these keys
		// rejects the call.
		if (isValidLicense == null || !isValidLicense){
			throw new RMsisException(104, null);
		}
		else if(hasConfluenceSupport == null || !hasConfluenceSupport){
			throw new RMsisException(130, null);
		}
		// The plugin sends its own version and the RMsis range it supports, while this side holds
		// the plugin range it supports.
		String rmsisVersion = ApplicationProperties.appVersion;
		String supportedConfluencePluginMinVersion = ApplicationProperties.supportedConfluencePluginMinVersion;
		String supportedConfluencePluginMaxVersion = ApplicationProperties.supportedConfluencePluginMaxVersion;
		
		String confluencePluginVersion = request.getParameter("pluginVersion");
		String supportedRMsisMinVersion = request.getParameter("rmsisStartVersion");
		String supportedRMsisMaxVersion = request.getParameter("rmsisEndVersion");
		
		// Compatible if either side vouches. Either the plugin version lies within this
		// application's supported plugin range, or this application's version lies within the
		// range the plugin declares. Each bound is tested as Util.compareVersion(larger, smaller,
		// true) == 1. With no pluginVersion only the second test can pass, and if both rmsis range
		// parameters are also absent the call fails with 131.
		if ((confluencePluginVersion != null && Util.compareVersion(confluencePluginVersion, supportedConfluencePluginMinVersion, true) == 1 && 
				Util.compareVersion(supportedConfluencePluginMaxVersion, confluencePluginVersion, true) == 1) || (supportedRMsisMinVersion != null && 
						supportedRMsisMaxVersion != null && Util.compareVersion(rmsisVersion, supportedRMsisMinVersion, true) == 1 && 
						Util.compareVersion(supportedRMsisMaxVersion, rmsisVersion, true) == 1)){
			// User status is checked only after the versions match. The principal is cast to
			// UserDetails, so the security context must hold an authenticated user of that type.
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			String username = ((UserDetails)auth.getPrincipal()).getUsername();
			
			// This lookup can return inactive users, which is why the status is tested next and
			// rejected with a readable message.
			User user = userManager.getActiveInactiveUserByUsername(username); 
			if (!user.getStatus().equals(UserStatus.ACTIVE))
				throw new RMsisException("User is not activated in RMsis. Please contact to your administrator.");
		}
		else{
			throw new RMsisException(131, ApplicationProperties.appVersion);
		}
	}
	
	/**
	 * Returns the rows of a saved filter for display in Confluence. The model holds one "result"
	 * map with data, columns and hasErrors=false. Failures surface as RMsisException rather than
	 * as a result with hasErrors true.
	 */
	@RequestMapping(value="/getFilteredData")
	public ModelAndView getFilteredData(@RequestParam("projectKey") String projectKey, @RequestParam("filterName") String filterName, 
			@RequestParam("tableName") String tableName, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException, RMsisException, Exception {
		preCheck(request);
		
		// Parameters are trimmed before any lookup, so a key sent with surrounding spaces still
		// matches.
		if (projectKey != null)
			projectKey = projectKey.trim();
		if (filterName != null)
			filterName = filterName.trim();
		if (tableName != null)
			tableName = tableName.trim();
		
		Long userId = security.getUserId();
		// An unknown project key resolves to null here and is reported as an invalid argument.
		Long projectId = projectManager.getIdByProjectKey(projectKey);
		if(null == projectId)
        	throw new RMsisException(ET.INVALID_ARGS, "project key");
		
		// A blank table name is rejected before the filter lookup, since the table decides both
		// the lookup and the builder used later.
		if(tableName == null || tableName.trim().equals(""))
			throw new RMsisException(ET.INVALID_ARGS, "table name");
		
		// A filter is found by project, name and table together. No match ends the request with
		// ENTITY_NOT_FOUND.
		NamedFilter nf = namedFilterManager.getByProjectIdAndName(projectId, filterName.trim(), tableName);
		if (null == nf)
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Filter");
		// Only filters flagged public are served. A null flag counts as private and falls to the
		// else branch.
		if (nf.getIsPublic() != null && nf.getIsPublic()){
			Filter f = nf.getFilter();
			
			if(false == nf.getIsPublic() && !f.getUserId().equals(userId))
	    		throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view current filter");
			
			// The stored query text becomes a map that the table builders both read from and write
			// into.
			Map filter = Util.convertToMap(f.getFilterQuery());
			
			Project project = (Project)projectManager.get(projectId);
			
			// The organisation id comes from the HTTP session, not the request, and is passed on
			// to the requirement and test builders. If the session lacks the attribute, null is
			// passed.
			Long orgId = (Long) session.getAttribute("organizationId");
			
			Map result = getFilteredContent(orgId, project, userId, tableName, nf, filter);
			// hasErrors is added after building so the caller finds it next to data and columns.
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}
		else{
			throw new RMsisException("Private filters are not allowed to display in Confluence.");
		}
	}
	
	/**
	 * Dispatches on the table name to one builder per table. Each builder returns the row list and
	 * receives resultColumns, which starts empty here, for the display headings. The two are
	 * returned as "data" and "columns". Any other table name is rejected as INVALID_ARGS.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getFilteredContent(Long orgId, Project project, Long userId, String tableName, NamedFilter nf, Map filterMap) throws Exception{

		// Paging keys in the saved query are overwritten with null so a stored page position is
		// not handed to the builders.
		if(filterMap != null){
			filterMap.put("startIndex",null);
			filterMap.put("maxResults", null);
		}
		List<String> resultColumns = new ArrayList<String>();
		
		List resultRows = null;
		
		ObjectMapper mapper = new ObjectMapper();
		// The visible-column setting is stored as JSON text. Jackson reads it into a list of
		// column codes such as "ID" that the builders test against.
		List<String> cols = (List)mapper.readValue(nf.getVisibleColumnsConf(), List.class);
		
		if (tableName.equals(DT.PLANNED_TABLE)){
			resultRows = getFilteredPlannedRequirements(orgId, project, userId, filterMap, cols, resultColumns);
		}
		else if (tableName.equals(DT.UNPLANNED_TABLE)){
			resultRows = getFilteredUnPlannedRequirements(orgId, project, userId, filterMap, cols, resultColumns);
		}
		else if (tableName.equals(DT.RELEASES_TABLE)){
			resultRows = getFilteredReleases(project.getId(), filterMap, cols, resultColumns);
		}
		else if (tableName.equals(DT.TRACEABILITY_TABLE)){
			resultRows = getFilteredTraceability(project, filterMap, cols, resultColumns);
		}
		else if (tableName.equals(DT.REVERSE_TRACEABILITY_TABLE)){
			resultRows = getFilteredArtifacts(project, filterMap, cols, resultColumns);
		}
		else if (tableName.equals(DT.TEST_CASES_TABLE)){
			resultRows = getFilteredTestCases(orgId, project, filterMap, cols, resultColumns);
		}
		else if (tableName.equals(DT.TEST_RUNS_TABLE)){
			resultRows = getFilteredTestRunTestCases(orgId, project, filterMap, cols, resultColumns);
		}
		else{
			throw new RMsisException(ET.INVALID_ARGS, "table name");
		}
		
		Map result = new HashMap();
		result.put("data", resultRows);
		
		result.put("columns", resultColumns);
		
		return result;
	}
	
	public List getFilteredTestRunTestCases(Long orgId, Project project, Map filter, List<String> filteredColumns, List<String> resultColumns) throws Exception{
		// The test run is named by the filter's testRunId entry. Its TestCycle is loaded and
		// passed to TestRunController together with the filter and both column lists.
		Long testRunId = Util.getLong(filter.get("testRunId"));
		
		TestCycle tr = (TestCycle) testCycleManager.get(testRunId);
		return testRunController.getTestCasesMapByTestRunId(orgId, project.getId(), tr, filter, filteredColumns, resultColumns, null);		
	}
	
	public List getFilteredTestCases(Long orgId, Project project, Map filter, List<String> filteredColumns, List<String> resultColumns) throws Exception{
		// Hands the project id, filter and both column lists straight to TestCaseController.
		return testCaseController.getTestCasesMapByProjectId(orgId, project.getId(), (Map)filter, null, (List<String>)filteredColumns, (List<String>)resultColumns, null);		
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getFilteredArtifacts(Project project, Map filter, List<String> filteredColumns, List<String> resultColumns) throws Exception{
		Long projectId = project.getId();
		
    	Iterator filterIterator = filter.entrySet().iterator();
    	List<String> notLinkedWith = new ArrayList<String>(); 
    	
    	// collect the suffixes of all "notLinkedWith-" filter keys
    	while(filterIterator.hasNext()){
			Map.Entry pairs = (Map.Entry) filterIterator.next();
			String key = (String) pairs.getKey();
			// 14 is the length of "notLinkedWith-", so a key "notLinkedWith-Bug" adds "Bug".
			if(key != null && key.startsWith("notLinkedWith-"))
				notLinkedWith.add(key.substring(14));
    	}
    	
    	// The collected list is written back into the caller's filter map under notLinkedWith, so
    	// that map stays changed for the rest of the request.
    	filter.put("notLinkedWith", notLinkedWith);
    	
		List<Map> artifactsMap = artifactController.getArtifactsMapByProjectId(projectId, filter);
		// Id-to-name hashes turn the numeric ids on each artifact into display text. The user hash
		// covers only users of this project.
		Map<Long,String> statusHash = artifactStatusManager.getIdNameHash();
		Map<Long,String> artifactTypeHash = artifactTypeManager.getIdNameHash();
		Map<Long, String> artifactPriorityHash = artifactPriorityManager.getIdNameHash();
    	Map<Long, String> userHash = userManager.getUsersIdUsernameHashByProjectId(projectId);
    	
		List<Map> resultRows = new ArrayList<Map>();
		
		Map<String,Boolean> colExistence = new HashMap<String,Boolean>();
    	
		// Acts as a set of visible codes. Values are always true, so a non-null get means the
		// column is visible.
		for(int i=0; i < filteredColumns.size(); i++){
			colExistence.put(filteredColumns.get(i), true);
		}
		
		// Headings are appended in this fixed order, whatever order the saved columns have.
		if(colExistence.get("ID") != null)
			resultColumns.add("Jira Reference");
		
		if(colExistence.get("ARTIFACT_SUMMARY") != null)
			resultColumns.add("Summary");
		
		if(colExistence.get("ARTIFACT_TYPE") != null)
			resultColumns.add("Artifact Type");
		
		if(colExistence.get("ARTIFACT_PRIORITY") != null)
			resultColumns.add("Priority");
		
		if(colExistence.get("ARTIFACT_DUE_DATE") != null)
			resultColumns.add("Due Date");
		
		if(colExistence.get("ARTIFACT_ASSIGNEE") != null)
			resultColumns.add("Assignee");
		
		if(colExistence.get("ARTIFACT_REPORTER") != null)
			resultColumns.add("Reporter");
		
		if(colExistence.get("REQUIREMENT") != null)
			resultColumns.add("Requirements");
		
		if(colExistence.get("TESTCASE") != null)
			resultColumns.add("Test Cases");
		
		if(colExistence.get("ARTIFACT_STATUS") != null)
			resultColumns.add("Status");
		
		// Every row gets every heading, visible or not. Only resultColumns narrows which headings
		// are listed.
		for(int i=0; i < artifactsMap.size(); i++){
			Map artifactMap = (Map) artifactsMap.get(i);
			Map resultRow = new HashMap();
			resultRow.put("Jira Reference", artifactMap.get("artifactKey"));
			resultRow.put("Summary", artifactMap.get("summary"));
			resultRow.put("Artifact Type", artifactTypeHash.get(artifactMap.get("artifactTypeId")));
			resultRow.put("Priority", artifactPriorityHash.get(artifactMap.get("artifactPriorityId")));
			// The raw due date is parsed and reformatted as day, short month name and four-digit
			// year.
			resultRow.put("Due Date", Util.getFormattedDate(Util.getDate(artifactMap.get("dueDate")), "dd MMM yyyy"));
			resultRow.put("Assignee", userHash.get(artifactMap.get("assigneeId")));
			resultRow.put("Reporter", userHash.get(artifactMap.get("reporterId")));
			resultRow.put("Status", statusHash.get(artifactMap.get("artifactStatusId")));
			
			List<Map> reqs = (List<Map>)artifactMap.get("requirements");
			String reqsString = "";
			// Keys are joined with ", ": two linked requirements give "K1, K2", and none or a null
			// list gives an empty string.
			if(reqs != null){
				for(int j=0; j < reqs.size(); j++){
					Map reqMap = reqs.get(j);

					if(j > 0){
						reqsString = reqsString + ", ";
					}

					reqsString = reqsString + Util.getFullRequirementKeyByMap(reqMap);
				}
			}                                    
			resultRow.put("Requirements", reqsString);
			
			List<Map> tcs = (List<Map>)artifactMap.get("testcases");
			String tcsString = "";
			if(tcs != null){
				for(int j=0; j < tcs.size(); j++){
					Map tcMap = tcs.get(j);

					if(j > 0){
						tcsString = tcsString + ", ";
					}

					// Test cases already carry a full key in their map, while requirement keys are
					// assembled from the map by Util.
					tcsString = tcsString + tcMap.get("fullKey");
				}
			}
			
			resultRow.put("Test Cases", tcsString);
			resultRows.add(resultRow);
		}
		
		return resultRows;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getFilteredTraceability(Project project, Map filter, List<String> filteredColumns, List<String> resultColumns) throws Exception{		
    	Iterator filterIterator = filter.entrySet().iterator();
    	List<String> notLinkedWith = new ArrayList<String>(); 
    	
    	// collect the suffixes of all "notLinkedWith-" filter keys
    	while(filterIterator.hasNext()){
			Map.Entry pairs = (Map.Entry) filterIterator.next();
			String key = (String) pairs.getKey();
			if(key != null && key.startsWith("notLinkedWith-"))
				notLinkedWith.add(key.substring(14));
    	}
    	
    	// As in getFilteredArtifacts, this list is stored back into the shared filter map before
    	// the traceability query reads it.
    	filter.put("notLinkedWith", notLinkedWith);
    	
		List<Map> reqsMap = traceabilityController.getTraceabilityMapByProjectId(project, filter);
		
		List<Map> resultRows = new ArrayList<Map>();
		
		Map<String,Boolean> colExistence = new HashMap<String,Boolean>();
    	
		for(int i=0; i < filteredColumns.size(); i++){
			colExistence.put(filteredColumns.get(i), true);
		}
		
		if(colExistence.get("ID") != null)
			resultColumns.add("Id");
		
		if(colExistence.get("REQ_TEXT") != null)
			resultColumns.add("Requirement Summary");
		
		if(colExistence.get("numberOfTestCases") != null)
			resultColumns.add("Test Case");
		
		// Non-deleted artifact types become extra columns. A type is listed only if its name is
		// among the visible codes, and listed types follow the order this call returns them in.
		List<ArtifactType> artifactTypeList = artifactTypeManager.getAllExceptDeleted();

		Map<Long, String> artifactTypeHash = new HashMap<Long, String>();
		 
		for(int i=0; i < artifactTypeList.size(); i++){
			ArtifactType at = (ArtifactType)artifactTypeList.get(i);
			
			if(colExistence.get(at.getName()) != null)
				resultColumns.add(at.getName());

			// Every non-deleted type id is mapped to its name, visible or not, for reading each
			// requirement's artifactMap.
			artifactTypeHash.put(at.getId(), at.getName());
		}
		 
		for(int i=0; i < reqsMap.size(); i++){
			Map reqMap = (Map) reqsMap.get(i);
			Map resultRow = new HashMap();
			resultRow.put("Id", Util.getFullRequirementKeyByMap(reqMap));
			resultRow.put("Requirement Summary", reqMap.get("text"));

			List<Map> tcs = (List<Map>)reqMap.get("testCases");
			String tcsString = "";
			if(tcs != null){
				for(int j=0; j < tcs.size(); j++){
					Map tcMap = tcs.get(j);

					if(j > 0){
						tcsString = tcsString + ", ";
					}

					tcsString = tcsString + tcMap.get("fullKey");
				}
			}

			resultRow.put("Test Case", tcsString);
			
			// Each type column is first set to an empty string, so a requirement with no artifacts
			// of a type still has that key.
			for(int j=0; j < artifactTypeList.size(); j++){
				resultRow.put(artifactTypeList.get(j).getName(), "");
			}

			// artifactMap is keyed by artifact type id. Each value holds an "artifacts" list whose
			// keys are joined and stored under the type's name, replacing the empty default.
			Map artifactMap = (Map)reqMap.get("artifactMap");
			if(artifactMap != null){

				Iterator it = artifactMap.entrySet().iterator();

				while (it.hasNext()) {
					Map.Entry pairs = (Map.Entry)it.next();
					Long artifactTypeId = (Long)pairs.getKey();
					Map map = (Map)pairs.getValue();
					
					if(map != null){
						List artifacts = (List) map.get("artifacts");
						String artifactString = "";
						for(int j=0; j < artifacts.size(); j++){
							Map aMap = (Map) artifacts.get(j);
							if(j > 0){
								artifactString = artifactString + ", ";
							}
							artifactString = artifactString + aMap.get("artifactKey");
						}
						resultRow.put(artifactTypeHash.get(artifactTypeId), artifactString);
					}
				}
			}

			resultRows.add(resultRow);
		}
		
		return resultRows;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getFilteredReleases(Long projectId, Map filter, List<String> filteredColumns, List<String> resultColumns) throws Exception{
   	 	// Effort headings carry a unit built from the configured effort unit. The same string
   	 	// feeds both row keys and headings, so they match.
   	 	String effortUnit = "man " + configManager.getEffortUnit();

		List<Map> releasesMap = releaseController.getReleaseListMap(projectId, filter);
		
		List<Map> resultRows = new ArrayList<Map>();
		
		for(int i=0; i < releasesMap.size(); i++){
			Map releaseMap = (Map) releasesMap.get(i);
			Map resultRow = new HashMap();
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
			
			 // Status is set only when the release has a status map. Otherwise the row has no
			 // Status key at all.
			 Map releaseStatus = (Map)releaseMap.get("releaseStatus");
			 if ( releaseStatus != null ) {
				 resultRow.put("Status", releaseStatus.get("name"));
			 }
			 
			 resultRows.add(resultRow);
		}
		
		Map<String,Boolean> colExistence = new HashMap<String,Boolean>();
    	
		for(int i=0; i < filteredColumns.size(); i++){
			colExistence.put(filteredColumns.get(i), true);
		}
		 
		if (colExistence.get("RELEASE_NAME") != null)
			resultColumns.add("Name");
		
		if (colExistence.get("RELEASE_DESCRIPTION") != null)
			resultColumns.add("Description");
		
		// One saved column code expands into three headings: requirements effort, artifacts effort
		// and total.
		if (colExistence.get("RELEASE_NESTED_PLANNED_EFFORT") != null){
			resultColumns.add(FieldName.addUnit("Planned Requirements Effort", effortUnit));
			resultColumns.add(FieldName.addUnit("Planned Artifacts Effort", effortUnit));
			resultColumns.add(FieldName.addUnit("Total Planned Effort", effortUnit));
		}
		
		if (colExistence.get("RELEASE_NESTED_ACTUAL_EFFORT") != null){
			resultColumns.add(FieldName.addUnit("Actual Requirements Effort", effortUnit));
			resultColumns.add(FieldName.addUnit("Actual Artifacts Effort", effortUnit));
			resultColumns.add(FieldName.addUnit("Total Actual Effort", effortUnit));
		}
		
		if (colExistence.get("RELEASE_PLANNED_DATE") != null)
			resultColumns.add("Planned Date");
		
		if (colExistence.get("RELEASE_ACTUAL_DATE") != null)
			resultColumns.add("Actual Date");
		
		if (colExistence.get("RELEASE_STATUS") != null)
			resultColumns.add("Status");
		
		return resultRows;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getFilteredUnPlannedRequirements(Long orgId, Project project, Long userId, Map filter, List<String> filteredColumns, List<String> resultColumns) throws Exception{
		List<Requirement> reqs = requirementManager.getUnPlannedRequirementListByProject(project, filter, true);
		return (List) serviceController.getUnPlannedRequirementListMapByProjectId(orgId, project.getId(), reqs, filteredColumns, resultColumns, null);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getFilteredPlannedRequirements(Long orgId, Project project, Long userId, Map filter, List<String> filteredColumns, List<String> resultColumns) throws Exception{
		Long projectId = project.getId();
		// Planned requirements need either the view or the edit permission for others' planned
		// requirements in this project. Without either, access is denied before any query runs.
		if(!security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT") && !security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT"))
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view planned requirements");
		
		Map modelMap = new HashMap();
		// The ordered list goes to ServiceController, which shapes rows and headings from the
		// visible column codes.
		List<Requirement> requirements = requirementManager.getPlannedOrderedRequirementListByProject(project, filter);
		return (List)serviceController.getPlannedRequirementListMapByProjectId(orgId, projectId, requirements, filteredColumns, resultColumns, null);
	}
	
	@RequestMapping(value="/getRequirementByKey")
	public ModelAndView getRequirementByKey(@RequestParam(value = "requirementKey", required = true) 
								String requirementKey,
								@RequestParam(value = "version", required = false) Integer version,
								HttpServletRequest request, HttpServletResponse response, HttpSession session) throws RMsisException, IOException {
		preCheck(request);
		return serviceController.getRequirementByKey(requirementKey, version, request, response, session);
	}
}
