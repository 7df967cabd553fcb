/*
 * Serves the HTTP endpoints under /jira/ that a Jira-side caller uses. They push issue data into
 * RMsis artifacts, delete artifacts and their links, report installation, user status, version and
 * licence support state, and return the requirements and test cases linked to an issue. Most
 * handlers report their outcome in a "result" map holding "hasErrors" plus "info" or "error", and
 * do not let exceptions escape. Both lookup endpoints go through one private helper. It finds the
 * caller from a servlet-context attribute named by the "key" parameter, then the project and
 * artifact for the issue, then fills the map for each requested entity type.
 */
package com.bravevex.jira.controller;

import com.bravevex.ApplicationProperties;
import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.util.ResultCode;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.webapp.controller.DefaultController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/jira/*")
public class JiraBravevexServiceController  extends DefaultController{
	@Autowired
    EntityLinkManager entityLinkManager;
	@Autowired
    OrganizationManager organizationManager;
	@Autowired
	ArtifactManager artifactManager;
	@Autowired
	UserManager userManager;
	@Autowired
	OperationManager operationManager;
	@Autowired
	TestCaseManager testCaseManager;
	/**
	 * Supplies the "rmsisHome" init parameter and holds, under the caller's "key", the principal
	 * of an authenticated user.
	 */
	@Autowired
	ServletContext context;
	@Autowired
	ProjectManager projectManager;
	@Autowired
	SecurityHelper security;
	@Autowired
	LicenseManager licenseManager;
	/**
	 * Its startup date is reported so a caller can tell whether RMsis has restarted.
	 */
	@Autowired
	ApplicationContext applicationContext;
	
	
	

	@RequestMapping(value={"/createOrUpdateArtifact"})
	public ModelAndView createOrUpdateArtifact(@RequestParam("id") Long id,
			@RequestParam("summary") String summary,
			@RequestParam("issuetypeid") Long issueTypeId,
			@RequestParam("projectid") Long jiraProjectId,
			
			@RequestParam(value="issuekey", required = false) String issueKey,
			@RequestParam(value="priorityid", required = false) String priorityId,
			@RequestParam(value="assignee", required = false) String assignee,
			@RequestParam(value="reporter", required = false) String reporter,
			@RequestParam(value="statusid", required = false) String statusId,
			@RequestParam(value="duedate", required = false) Long dueDate,
			@RequestParam(value="estimatedeffort", required = false) Long estimatedEffort,
			@RequestParam(value="remainingeffort", required = false) Long remainingEffort,
			@RequestParam(value="actualeffort", required = false) Long actualEffort,
			@RequestParam(value="fixversionids", required = false) String fixVersionIds,
			@RequestParam(value="createdAt", required = false) Long createdAt,
			@RequestParam(value="updatedAt", required = false) Long updatedAt
			) throws Exception{
		
		// Returned under "result" on every path: "hasErrors" false with "info" on success, or true
		// with the exception message under "error".
		HashMap result = new HashMap();
		try{
			
			// Every parameter is put under its request name, so absent optional parameters appear
			// as null entries; only "fixversionids" is omitted when not sent.
			Map issue = new HashMap();
			
			issue.put("id", id);
			issue.put("issuekey", issueKey);
			issue.put("issuetypeid", issueTypeId);
			issue.put("priorityid", priorityId);
			
			
			issue.put("assignee", assignee);
			issue.put("reporter", reporter);
			issue.put("summary", summary);
			issue.put("statusid", statusId);
			issue.put("projectid", jiraProjectId);
			issue.put("duedate", dueDate);
			
			issue.put("estimatedeffort", estimatedEffort);
			issue.put("remainingeffort", remainingEffort);
			issue.put("actualeffort", actualEffort);
			
			issue.put("createdAt", createdAt);
			issue.put("updatedAt", updatedAt);
			
			
			// The raw fix-version string is converted by Util.convertToList before it is stored,
			// so the manager receives a list under "fixversionids".
			if(fixVersionIds != null) {
				List fixVersionList = Util.convertToList(fixVersionIds);
				issue.put("fixversionids", fixVersionList);
			}

			// Whether this creates a new artifact or updates an existing one is decided inside the
			// manager, which is why the success message names both.
			artifactManager.createByExternalEntityMapIfNotExists(issue);

		
			result.put("hasErrors", false);
			result.put("info", "Artifact successfully created/updated");
			
		}catch(Exception e) {
			e.printStackTrace();
			result.put("hasErrors", true);
			result.put("error", e.getMessage());
		}
		
		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping(value={"/deleteArtifact"})
	public ModelAndView deleteArtifact(@RequestParam("id") String id, @RequestParam("serverId") String serverId) throws Exception {
		
		HashMap result = new HashMap();
		try{
			// The organization is only checked for existence as proof that this Jira server is
			// linked; it is not used afterwards.
			Organization organization = organizationManager.getByExternalId(serverId);
			if(organization == null) {
				throw new Exception("Jira Linking not found.");
			}
			Artifact artifact = artifactManager.getByExternalId(id);
			if(artifact == null) {
				throw new Exception("Artifact not found.");
			}
			
			// Links where the artifact is the linked entity and links where it is the owning
			// entity are both removed before the artifact itself.
			entityLinkManager.removeByLinkedEntityId("ARTIFACT", artifact.getId());
			entityLinkManager.removeByEntityId("ARTIFACT", artifact.getId());
			artifactManager.remove(artifact);
			
			
			result.put("hasErrors", false);
			result.put("info", "Issue successfully deleted.");
		}catch(Exception e) {
			e.printStackTrace();
			result.put("hasErrors", true);
			result.put("error", e.getMessage());
		}
		
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping(value={"/isRMInstalled"})
	public ModelAndView isRMInstalled() {
		
		// Answers true on every call and puts "installed" directly on the model, not inside a
		// "result" map.
		return new ModelAndView().addObject("installed", true);
	}
	
	/**
	 * Returns the status of the user.
	 * 
	 * @param userKey the key of the user
	 * @return a model whose result holds "userstatus", either "active" or "inactive"
	 */
	@RequestMapping(value="/isRMsisAccessibleToUser")
	public ModelAndView isRMsisAccessibleToUser(@RequestParam(value="userkey") String userKey) {
		Map result = new HashMap();
		
		User user = userManager.getActiveInactiveUserByUserKey(userKey);
		String status = "active";
		
		// An unknown user (null) is reported as "active"; only an explicit INACTIVE status yields
		// "inactive".
		if(user != null && user.getStatus().equals(UserStatus.INACTIVE)){
			status = "inactive";
		}
		
		result.put("userstatus", status);
		
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping(value="/getRMsisConfiguration")
	public ModelAndView getRMsisConfiguration(HttpServletRequest request){
		Map result = new HashMap();
		result.put("installed", true);
		result.put("version", ApplicationProperties.appVersion);
		result.put("buildNumber", ApplicationProperties.buildNumber);
		result.put("releaseDate", ApplicationProperties.releaseDate);
		
		// ServletContext.getInitParameter gives null when the parameter is not configured.
		result.put("rmsisHome", context.getInitParameter("rmsisHome"));
		// the plugin drops its cached sign-in cookies when RMsis has started since
		result.put(SimpleConstants.STARTUP_TIME, applicationContext.getStartupDate());
		// The system code derived from the request selects which licence key is checked for
		// expired support.
		String systemCode = Util.getSystemCode(request);
		LicenseKey licenseKey = licenseManager.getLicenseMap(systemCode);
		result.put("isSupportExpired", licenseKey.hasSupportTimeExpired());
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Resolves the caller, project and artifact for a Jira issue and lists the linked requirements
	 * and/or test cases named in entityTypes. Missing input, an unknown server, user, project or
	 * artifact throw RMsisException. An unauthenticated caller or a disabled project instead
	 * returns a result with "hasErrors" true.
	 */
	private ModelAndView getLinkedEntitiesByIssueId(String serverId, String key, String issueId, List<String> entityTypes, String issueKey) throws RMsisException, UsernameNotFoundException{
		Map result = new HashMap();
		// Starts as success; only the unauthenticated and disabled-project branches flip it, since
		// the other failures throw.
		result.put("hasErrors", false);
		
		if(serverId == null){
			throw new RMsisException(ET.INTERNAL_ERROR, "Server Id cannot be null");
		}
		
		// A missing attribute means the caller is not authenticated; that branch sets "info" and
		// "errorcode" 1 rather than "error".
		String principal =  (String)context.getAttribute(key);
		if(principal != null){
			if(issueId != null){
				Organization organization = organizationManager.getByExternalId(serverId);
				if(organization == null){
					throw new RMsisException("Invalid server id.");
				}
				
				User user = userManager.loadUserByUsername(principal);
				// Only users whose status is ACTIVE or INACTIVE pass; any other status is rejected
				// like a missing user.
				if(user == null || (!user.getStatus().equals(UserStatus.ACTIVE) && !user.getStatus().equals(UserStatus.INACTIVE))) {
					throw new RMsisException("User not found in RMsis.");
				}
				
				Long userId = user.getId();
				
				// The project key is the text before the first hyphen, e.g. "ABC-12" gives "ABC";
				// with no hyphen, or one at index 0 as in "-5", the whole key is used.
				int indexToSplit = issueKey.indexOf("-");
				String projectKey = null;
				
				if(indexToSplit > 0){
					projectKey = issueKey.substring(0, indexToSplit);
				}else{
					projectKey = issueKey;
				}
				
				Long projectId = projectManager.getIdByProjectKey(projectKey);
				
				Long artifactId = artifactManager.getInternalIdByExternalId(issueId);
				
				// When the key prefix matches no project but the issue is known as an artifact,
				// the project is found through its PROJECT-to-ARTIFACT link instead.
				if(projectId == null && artifactId != null){
					projectId = entityLinkManager.getEntityIdByLinkedEntityId(artifactId, "PROJECT", "ARTIFACT");
				}
				
				if (projectId == null) {
					throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
				}
				
				Project project = projectManager.get(projectId);
				
				// A null isEnabled counts as disabled and produces the error result with
				// ResultCode.PROJECT_NOT_ENABLED_IN_RMSIS.
				if(project.getIsEnabled() != null && project.getIsEnabled()){
					
					// The artifact is required only once the project is known to be enabled.
					if(artifactId == null){
						throw new RMsisException("Artifact not found.");
					}else{
						
						if(entityTypes.contains("REQUIREMENT")) {
							List<Map> reqsMap = new ArrayList();
							List<Requirement> reqs = artifactManager.getRequirementsByArtifactId(artifactId);
							for(Requirement req:reqs){
								Map<String, Object> reqMap = new HashMap();
								
								// Util.addRequirementIdMap fills the identifier entries; "status"
								// is added only when the requirement has one.
								Util.addRequirementIdMap(req, reqMap);
								reqMap.put("summary", req.getText());
								RequirementStatus status = req.getRequirementStatus();
								if(status != null){
									reqMap.put("status", status.getName());
								}
								reqMap.put("createdAt", req.getCreatedAt());
								reqMap.put("updatedAt", req.getUpdatedAt());
								
								reqsMap.add(reqMap);
							}
							
							result.put("requirements", reqsMap);
							// The requirement and test-case link flags both test the same
							// MANAGE_TRACEABILITY permission on this project.
							result.put("linkRequirementPermission", operationManager.hasPermission(projectId, userId, Permission.MANAGE_TRACEABILITY));
						}
						
						if(entityTypes.contains("TESTCASE")) {
							List<Map> tcsMap = new ArrayList();
							List<TestCase> tcs = testCaseManager.getTestCasesByArtifactId(artifactId);
							for(TestCase tc: tcs){
								tcsMap.add(Util.getTestCaseIdMap(tc));
							}
							result.put("testCases", tcsMap);
							result.put("linkTestcasePermission", operationManager.hasPermission(projectId, userId, Permission.MANAGE_TRACEABILITY));
						}
					}
					
				}else{
					result.put("hasErrors", true);
					result.put("error", RMsisException.generateMessage(ET.DISABLED_PROJECT_ACCESSED, project.getName()));
					result.put("errorCode", ResultCode.PROJECT_NOT_ENABLED_IN_RMSIS);
				}
			}else{
				throw new RMsisException(ET.INTERNAL_ERROR, "Issue Id cannot be null");
			}
		}else{
			result.put("hasErrors", true);
			result.put("info", "User not authenticated.");
			result.put("errorcode", 1);
		}
		return new ModelAndView().addObject("result", result);
	}
	
	@RequestMapping(value={"/getRequirementsByIssueId"})
	public ModelAndView getRequirementsByIssueId(@RequestParam("serverId") String serverId, @RequestParam("key") String key,
						@RequestParam("issueId") String issueId, @RequestParam("issueKey") String issueKey) {
		// Asks the helper for requirements only, so the result has no "testCases" or
		// "linkTestcasePermission".
		List types = new ArrayList();
		types.add("REQUIREMENT");
		Map result = new HashMap();
		try{
			return getLinkedEntitiesByIssueId(serverId, key, issueId, types, issueKey);
		}catch(RMsisException e){
			log.debug(e.getMessage(), e);
			result.put("hasErrors", true);
			result.put("error", e.getMessage());
			
			return new ModelAndView().addObject("result", result);
		}
	}
	
	@RequestMapping(value={"/getLinkedEntitiesByIssueId"})
	public ModelAndView getLinkedEntitiesByIssueId(@RequestParam("serverId") String serverId, @RequestParam("key") String key,
						@RequestParam("issueId") String issueId, @RequestParam("issueKey") String issueKey) {
		
		List types = new ArrayList();
		types.add("REQUIREMENT");
		types.add("TESTCASE");
		
		Map result = new HashMap();
		
		try{
			return getLinkedEntitiesByIssueId(serverId, key, issueId, types, issueKey);
		}catch(Exception e) {
			log.debug(e.getMessage(), e);
			result.put("hasErrors", true);
			result.put("error", e.getMessage());
			
			return new ModelAndView().addObject("result", result);
		}
		
	}
}
