/*
 * Serves the traceability pages and their data endpoints for artifacts, which are items tied to a
 * project through entity links and known by an external id and key. Almost every handler checks
 * that the user has VIEW_TRACEABILITY or MANAGE_TRACEABILITY. It then maps a sub-project to its
 * parent with getArtifactProjectId, since artifact links live on the parent. It builds a filter
 * map from the request and passes that same map to artifactManager's count and list queries. Each
 * Artifact is flattened with toMap and given display values, linked requirements, test cases and
 * issue links. The linking endpoints go the other way: getLinkedEntities prepares the link
 * screens, and quickLinkToAritifact creates links from a comma-separated list of keys.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.annotation.SingleExec;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.TimeTrackingMode;
import com.bravevex.rmsis.helper.regex.CommaSeperatedEntityProcessor;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ArtifactTypeManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.webapp.event.EventSource;
import com.bravevex.webapp.event.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JREmptyDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller whose handlers share only the injected managers and the application
 * context. No per-request data is kept in fields, so each request builds its own result and filter
 * maps.
 */
@Controller
public class ArtifactController extends DefaultController implements ApplicationContextAware {
	/**
	 * Used by Util.publishEvent and Util.handleException, and to log each entity that fails to
	 * link in quickLinkToAritifact.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private RequirementManager requirementManager;
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private ProjectReleaseManager releaseManager;
	
	@Autowired
	private PriorityManager priorityManager;
	
	@Autowired
	private ArtifactTypeManager artifactTypeManager;
	
	@Autowired
	private ProjectArtifactTypeManager projectArtifactTypeManager;
	
	@Autowired
	private ArtifactStatusManager artifactStatusManager;
	
	@Autowired
	private ArtifactPriorityManager artifactPriorityManager;
	
	@Autowired
	private RequirementStatusManager requirementStatusManager;
	
	@Autowired
	private FeasibilityManager feasibilityManager;
	
	@Autowired
	private CriticalityManager criticalityManager;

	@Autowired
	private TechnicalRiskManager technicalRiskManager;
	
	@Autowired
	private SecurityHelper security;

	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private UserPreferenceManager userPreferenceManager;
	
	@Autowired
	private BaselineManager baselineManager;
	
	@Autowired
	private TestCaseStatusManager testCaseStatusManager;

	@Autowired
	private TestCaseManager testCaseManager;
	
	@Autowired
	private UserManager userManager;

	@Autowired
	private FilterManager filterManager;

	@Autowired
	private NamedFilterManager namedFilterManager;
	
	@Autowired
	private TableColumnDisplayManager tcdManager;
	
	@Autowired
	private OperationManager operationManager;	

	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;

	@Autowired
	private FieldTypeManager fieldTypeManager;

	@Autowired
	private FieldOptionManager fieldOptionManager;
	
	@Autowired
	private ConfigManager configManager;

	/**
	 * Looks up the issue links for a batch of external ids in one call. The result is a map keyed
	 * by external id, read by both the list endpoint and the export endpoint.
	 */
	@Autowired
	private JiraSync jiraSync;
	
	/**
	 * Filled in by setApplicationContext and passed to Util.publishEvent, which fires the
	 * traceability pre-load events.
	 */
	private ApplicationContext ctx;

	
	/**
	 * Spring calls this once, because the class implements ApplicationContextAware, before any
	 * handler can publish an event. If ctx were never set, every publishEvent call would receive
	 * null.
	 */
	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;		
	}
	
	/**
	 * Renders the artifactTable view. With a positive projectId it loads the option lists,
	 * custom-field JSON, filters and column settings for the traceability tables. Without one, the
	 * page gets only the project lists and the equations flag. On AccessDeniedException the user
	 * is sent to the requirements page instead.
	 */
	@RequestMapping("/artifacts")
	public ModelAndView artifacts(@RequestParam(value = "projectId", required = false) Long projectId,
			HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {
		Map result = new HashMap();
		Long orgId = (Long) session.getAttribute("organizationId");
		Long userId = security.getUserId();
		
		try {
			// A null, zero or negative projectId skips all table setup, so only the project lists
			// below are added to the model.
			if (projectId != null && projectId > 0) {
				Project project = projectManager.get(projectId);
				// Boolean.TRUE.equals treats a null isEnabled the same as false, so such a project
				// is also rejected as disabled.
				if (!Boolean.TRUE.equals(project.getIsEnabled())) {
					throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
				}
				// Artifact types are read for the parent project when one exists, because
				// artifacts are linked there. The releases, baselines, users and custom fields
				// below still use the sub-project's own id.
				Long artifactProjectId = projectId;
				if (project.getParentId() != null) {
					artifactProjectId = project.getParentId();
				}
				// Either permission is enough. AccessDeniedException is thrown here, rather than
				// RMsisException, so that the catch below redirects the user instead of recording
				// an error in the model.
				if (!security.hasPermission(projectId, "VIEW_TRACEABILITY")
						&& !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
					throw new AccessDeniedException("Access denied ...");
				}
	
				// The pre-load event is published, with result attached, before any of the lists
				// below are read. Moving it later would change what listeners see relative to the
				// data loaded.
				Util.publishEvent(projectId, ctx, "traceability table pre load event", EventType.TRACEABILITY_TABLE_PRE_LOAD, 
						EventSource.RMT, result, log);
				
				Util.updateLastUrl(userPreferenceManager, userId, request);
				result.put("artifactPriorityList", Util.getDomainHashMap(artifactPriorityManager.getAllExceptDeleted()));				
				result.put("baselineList", baselineManager.getBaselinesByProjectId(projectId));
				result.put("versionList", Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, true, null)));
				result.put("artifactTypeList",  Util.getDomainHashMap(projectArtifactTypeManager.getByProjectId(artifactProjectId)));
				result.put("artifactStatusList", Util.getDomainHashMap(artifactStatusManager.getAllExceptDeleted()));			
				result.put("userList", Util.getDomainHashMap(userManager.getActiveUsersByProjectId(projectId)));
				result.put("projectId", projectId);
				
				// The next three values go into the model as JSON strings written by Jackson, not
				// as maps.
				ObjectMapper mapper = new ObjectMapper();
				
				List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
				result.put("customFieldList", mapper.writeValueAsString(Util.getDomainHashMap(customFieldList)));
				result.put("fieldTypeHash", mapper.writeValueAsString(fieldTypeManager.getIdNameHash()));
				result.put("fieldIdOptionsHash", mapper.writeValueAsString(fieldOptionManager.getFieldIdOptionsHash()));
				
				// The two arrays differ only by RT_LINK_TC_TABLE. The link-test-case table is
				// passed in the first array but not the second.
				String[] tableNames = new String[]{DT.REVERSE_TRACEABILITY_TABLE, DT.RT_LINK_REQ_TABLE, DT.RT_LINK_TC_TABLE};
				String[] tcdTableNames = new String[]{DT.REVERSE_TRACEABILITY_TABLE, DT.RT_LINK_REQ_TABLE};
				// Custom columns are keyed by table name. The link-requirement table gets one
				// column per enabled requirement custom field, and the reverse table gets one
				// column per artifact type.
				Map customColumnsMap = new HashMap();			
				customColumnsMap.put(DT.RT_LINK_REQ_TABLE, DT.getCustomFieldColumnsMap(customFieldList));
				
				// full artifact type list
				List artifactTypes = artifactTypeManager.getAllArtifactsUsedInProjects();
				result.put("fullArtifactTypeList", Util.getDomainHashMap(artifactTypes));
				result.put("isAssigneeFullName", configManager.isDisplayAssigneeFullName());
				
				// one custom column per artifact type in the reverse traceability table
				List reverseTraceabiltyCustomColumns = new ArrayList();
				// Each artifact type name fills all three keys. For example, a type named Story
				// becomes {columnName: Story, id: Story, label: Story}. Two types with the same
				// name would therefore give two columns with the same id.
				for(ArtifactType artifactType : (List<ArtifactType>) artifactTypes) {
					Map columnMap = new HashMap();
					String name = artifactType.getName();
					
					columnMap.put("columnName", name);
					columnMap.put("id", name);
					columnMap.put("label", name);
					reverseTraceabiltyCustomColumns.add(columnMap);
				}
				customColumnsMap.put(DT.REVERSE_TRACEABILITY_TABLE, reverseTraceabiltyCustomColumns);
				
				Util.addFiltersAndTableColumnSettings(projectId, tableNames, tcdTableNames, result, filterManager, namedFilterManager, 
						tcdManager, customColumnsMap, null, security, false);
			}
			
			// This stays inside the try, so it is added whether or not projectId was given. A
			// failure here is handled by handleException like any other.
			result.put("viewableProjectList", Util.getProjectViewDomainHashMap(projectManager.getProjectsByPermission(userId, orgId, "VIEW_OTHERS_PLANNED_REQUIREMENT", null, true)));
		} catch (AccessDeniedException e) {
			// Returning null tells Spring MVC that the response has already been written by the
			// redirect, so no view is rendered.
			Util.sendToRequirementsPage(projectId, projectManager, request, response);			
			return null;			
		} catch (Exception e) {
			// Other failures are stored in result instead of being rethrown. Execution then
			// continues, so the page still renders with the project list below.
			Util.handleException(e, result, log);
		}
		
		// These two lines sit outside the try, so an exception from either one propagates to the
		// caller instead of being caught.
		result.put("projectList", Util.getProjectList(orgId, userId, null, true, projectManager));
		result.put("isRTEAllowEquations",configManager.isRTEAllowEquations());
		
		return new ModelAndView("artifactTable").addAllObjects(result);
	}
	
	/**
	 * Builds the row maps for one page of artifacts. Requirements, test cases and issue links are
	 * fetched in three batch calls before the loop, so the cost does not grow with one query per
	 * artifact. The permission check is repeated here because this method is public. Callers pass
	 * the already-remapped parent project id. A row with no entry in a batch map gets null for
	 * requirements and artifactLinkList.
	 */
	public List<Map> getArtifactsMapByProjectId(Long projectId, Map filter) throws Exception {
		if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}

		TimeTracking timeTracking = configManager.getTimeTracking();
		List artifactList = artifactManager.getArtifactsByProjectId(projectId, filter);
		List artifactListMap = new ArrayList();
		
		// Internal ids key the requirement and test-case maps, while external ids key the link
		// map. Both lists come from the same artifactList.
		List artifactIds = Util.getDomainIdList(artifactList);
		List externalIds = Util.getExternalIds((Collection) artifactList);
		
		
		Map artifactLinks = jiraSync.getIssueListLinks(externalIds);
		Map artifactIdRequirementsMap = requirementManager.getArtifactIdRequirementsMapByArtifactIds(artifactIds);
		Map artifactIdTestCasesMap = testCaseManager.getArtifactIdTestCasesMapByArtifactIds(artifactIds);
		boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
		
		for (Artifact artifact : (List<Artifact>) artifactList) {
			Map artifactMap = artifact.toMap();
			
			// With full-name display on and an assignee present, assigneeName is overwritten with
			// the User's first name. Otherwise whatever toMap stored under assigneeName is left
			// alone.
			if (isAssigneeFullName && artifactMap.get("assignee") != null) {
				artifactMap.put("assigneeName", ((User) artifactMap.get("assignee")).getFirstName());
			}
			
			// Removes the User object so the row carries only display values.
			artifactMap.remove("assignee");
			
			// Format estimatedEffort
			artifactMap.put("estimatedEffort", timeTracking.formatEffort(artifact.getEstimatedEffort(), TimeTrackingMode.PRETTY));

			// Format remaining effort
			artifactMap.put("remainingEffort", timeTracking.formatEffort(artifact.getRemainingEffort(), TimeTrackingMode.PRETTY));

			// Format actual effort
			artifactMap.put("actualEffort", timeTracking.formatEffort(artifact.getActualEffort(), TimeTrackingMode.PRETTY));

			// Looked up by internal artifact id. An artifact with no linked requirements gets null
			// here, not an empty list.
			artifactMap.put("requirements", artifactIdRequirementsMap.get(artifact.getId()));
			artifactMap.put("testcases", Util.getDomainHashMap((Collection) artifactIdTestCasesMap.get(artifact.getId())));
			// Issue links are keyed by external id, not by the internal id used on the two lines
			// above.
			artifactMap.put("artifactLinkList", artifactLinks.get(artifact.getExternalId()));
			artifactListMap.add(artifactMap);
		}
		
		return artifactListMap;
	}

	/**
	 * Data endpoint for the artifact table. It checks permission on the requested project,
	 * optionally fires the pre-load event, then switches to the parent project. It builds and
	 * saves the filter, counts and lists the matching artifacts, and adds option lists and a
	 * permission flag. Everything is returned under a single result key.
	 */
	@RequestMapping("/getArtifactsByProjectId")
	public ModelAndView getArtifactsByProjectId(HttpServletRequest request, HttpSession session, @RequestParam("projectId") Long projectId,
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults,
			@RequestParam(value = "assigneeIds", required = false) List<Long> assigneeIds,
			@RequestParam(value = "reporterIds", required = false) List<Long> reporterIds,
			@RequestParam(value = "artifactTypeIds", required = false) List<Long> artifactTypeIds,
			@RequestParam(value = "artifactStatusIds", required = false) List<Long> artifactStatusIds,
			@RequestParam(value = "artifactPriorityIds", required = false) List<Long> artifactPriorityIds,
			@RequestParam(value = "fixReleaseId", required = false) Long fixReleaseId, 
			@RequestParam(value = "tableName", required = false) String tableName, 
			@RequestParam(value = "search", required = false) String search, 
			@RequestParam(value = "reload", required = false) Boolean reload) throws Exception {
		Map result = new HashMap();

		if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}

		// The event is fired only when reload is true, and it uses the requested id before the
		// parent remap on the next line.
		if (reload != null && reload) {
			Util.publishEvent(projectId, ctx, "traceability table pre load event", EventType.TRACEABILITY_TABLE_PRE_LOAD, 
					EventSource.RMT, result, log);
		}

		// From here on projectId is the parent's id, if there is one. The saved filter, the
		// queries, the option lists and the manage_traceability flag all use that id.
		projectId = getArtifactProjectId(projectId);
		
		// Absent parameters are still stored with null values. The filter is shared by the count
		// query and the page query, so both see the same criteria.
		Map filter = new HashMap();
		filter.put("assigneeIds", assigneeIds);
		filter.put("reporterIds", reporterIds);
		filter.put("artifactTypeIds", artifactTypeIds);
		filter.put("artifactStatusIds", artifactStatusIds);
		filter.put("artifactPriorityIds", artifactPriorityIds);
		filter.put("fixReleaseId", fixReleaseId);
		filter.put("search", search);
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);

		// Sort settings are read from the request into the same filter, before the filter is
		// saved.
		Util.addSortingOptions(request, filter);
		
		// Each parameter starting with notLinkedWith- is kept under its own name and also merged
		// into one list. For example, notLinkedWith-a=REQUIREMENT and notLinkedWith-b=TESTCASE
		// give those two entries plus notLinkedWith=[REQUIREMENT, TESTCASE].
		List notLinkedWith = new ArrayList();
		Enumeration params = request.getParameterNames(); 
		while(params.hasMoreElements()){
			String param = (String) params.nextElement();
			if (param.startsWith("notLinkedWith-")) {
				notLinkedWith.addAll(Arrays.asList(request.getParameterValues(param)));
				filter.put(param, Arrays.asList(request.getParameterValues(param)));
			}
		}
		
		// The filter is saved before the combined notLinkedWith key is added, so the stored filter
		// holds only the per-parameter entries. Nothing is saved without a tableName.
		if (tableName != null) {
			filterManager.saveFilter(projectId, tableName, filter);
		}
		
		if (!notLinkedWith.isEmpty()) {
			filter.put("notLinkedWith", notLinkedWith);
		}
		
		// The total is computed with the same filter map that is then passed to the page query.
		result.put("totalRecords", artifactManager.getArtifactsCountByProjectId(projectId, filter));
		
		List artifactListMap = getArtifactsMapByProjectId(projectId, filter);
		result.put("artifactList", artifactListMap);
		
		result.put("priorityList", Util.getDomainHashMap(priorityManager.getAllOptions()));
		result.put("artifactTypeList", Util.getDomainHashMap(projectArtifactTypeManager.getByProjectId(projectId)));		
		result.put("artifactStatusList", Util.getDomainHashMap(artifactStatusManager.getAllExceptDeleted()));		
		result.put("criticalityList", Util.getDomainHashMap(criticalityManager.getAllOptions()));
		result.put("feasibilityList", Util.getDomainHashMap(feasibilityManager.getAllOptions()));
		result.put("technicalRiskList",  Util.getDomainHashMap(technicalRiskManager.getAllOptions()));
		result.put("requirementStatusList", Util.getDomainHashMap(requirementStatusManager.getRequirementStatusList(true)));
		result.put("releaseList", Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, null)));		
		result.put("testCaseStatusList", Util.getDomainHashMap(testCaseStatusManager.getAll()));
		result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));
		Map permissions = new HashMap();
		// Tells the client whether editing is allowed. The flag is checked against the parent
		// project id after the remap.
		permissions.put("manage_traceability", security.hasPermission(projectId, "MANAGE_TRACEABILITY"));
		result.put("permissions", permissions);
		
		// The model has no view name, so the view is chosen by Spring's default resolution.
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Builds a report model for the artifactReport view. It contains a file name and project name
	 * and a human-readable filterMap describing the active filters. It also carries rows where ids
	 * are replaced by names and each issue link gets a URL. The format defaults to pdf. The same
	 * filter keys are used as in the list endpoint, but nothing is saved and no event is fired.
	 */
	@SingleExec
	@RequestMapping("/getArtifactsByProjectIdExport")
	public ModelAndView getArtifactsByProjectIdExport(HttpSession session, HttpServletRequest request, 
			@RequestParam("projectId") Long projectId,
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults,
			@RequestParam(value = "assigneeIds", required = false) List<Long> assigneeIds,
			@RequestParam(value = "reporterIds", required = false) List<Long> reporterIds,
			@RequestParam(value = "artifactTypeIds", required = false) List<Long> artifactTypeIds,
			@RequestParam(value = "artifactStatusIds", required = false) List<Long> artifactStatusIds,
			@RequestParam(value = "artifactPriorityIds", required = false) List<Long> artifactPriorityIds,
			@RequestParam(value = "format", required = false) String format,
			@RequestParam(value = "fixReleaseId", required = false) Long fixReleaseId,
			@RequestParam(value = "search", required = false) String search
			) throws RMsisException, JiraSyncException {
		Map result = new HashMap();

		if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		// The file name uses the requested project's name with spaces changed to hyphens. For
		// example, project Alpha Beta becomes Alpha-Beta-artifacts- followed by the current date
		// in dd-MMM-yyyy form.
		String projectName = projectManager.getNameById(projectId);
		String fileName = projectName.replace(' ', '-') + "-artifacts-" + Util.getCurrentDate("dd-MMM-yyyy");
		result.put("fileName", fileName);
		result.put("project", projectName);

		Map filter = new HashMap();
		// A LinkedHashMap keeps the filter labels in the order they are added: Search Text,
		// Assignee, Reporter, Artifact Type, Artifact Priority, Artifact Status, Requirements,
		// Test Cases, Fix Version(s).
		Map filterMap = new LinkedHashMap();
		
		filter.put("assigneeIds", assigneeIds);
		filter.put("reporterIds", reporterIds);
		filter.put("artifactTypeIds", artifactTypeIds);
		filter.put("artifactStatusIds", artifactStatusIds);
		filter.put("artifactPriorityIds", artifactPriorityIds);
		filter.put("fixReleaseId", fixReleaseId);
		filter.put("search", search);
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);

		List notLinkedWith = new ArrayList();
		Enumeration params = request.getParameterNames(); 
		while (params.hasMoreElements()){
			String param = (String) params.nextElement();
			if (param.startsWith("notLinkedWith-")) {
				notLinkedWith.addAll(Arrays.asList(request.getParameterValues(param)));
				filter.put(param, Arrays.asList(request.getParameterValues(param)));
			}
		}

		if (!notLinkedWith.isEmpty()) {
			filter.put("notLinkedWith", notLinkedWith);
		}

		// Unlike the list endpoint, sort options are added after the notLinkedWith entries. Here
		// they only affect the queries, because this filter is never saved.
		Util.addSortingOptions(request, filter);

		// The project name above came from the requested id. The count and list queries below use
		// the parent project.
		projectId = getArtifactProjectId(projectId);

		Integer totalRecords = artifactManager.getArtifactsCountByProjectId(projectId, filter);
		
		// A null or empty search adds no label.
		if (search != null && !search.equals("")) {
			filterMap.put("Search Text", search);
		}
		
		boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
		List artifactList = artifactManager.getArtifactsByProjectId(projectId, filter);

		// These id-to-name maps serve twice: for the filter labels and for the artifactPriority,
		// artifactStatus and artifactType fields of each row.
		Map artifactPriorityHash = (Map) artifactPriorityManager.getIdNameHash();
		Map artifactStatusHash = (Map) artifactStatusManager.getIdNameHash();
		Map artifactTypeHash = (Map) artifactTypeManager.getIdNameHash();

		Map assigneeHash = userManager.getIdUserHashByIds(assigneeIds);			

		if (assigneeIds != null && !assigneeIds.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			User user = null;
			// Builds a comma-separated list of assignee labels and skips null ids. Id 0 and id -2
			// each get a fixed label. Any other id uses the user's first name when full-name
			// display is on, and the username otherwise. For example, [0, 7] gives the 0 label, a
			// comma, then user 7's name.
			for (Long id : assigneeIds) {
				if (id != null) {
					if (sb.length() > 0) {
						sb.append(", ");
					}

					// id is a Long, so comparing it with an int literal unboxes it and compares
					// the numbers, not the references.
					if (id == 0) {
						sb.append("???");
					} else if (id == -2) {
						sb.append("Non RMsis User");
					} else {
						user = (User) assigneeHash.get(id);
						if (user != null) {
							if (isAssigneeFullName) {
								sb.append(user.getFirstName());
							} else {
								sb.append(user.getUsername());
							}
						}
					}
				}
			}
			filterMap.put("Assignee", sb.toString());
		}

		// When -2 is among the reporter ids, its fixed label comes first. It is followed by a
		// comma only if more ids are present, and then come the usernames built by
		// Util.getValueStringByIdsAndMap.
		if (reporterIds != null && !reporterIds.isEmpty()) {
			String userString = "";
			if (reporterIds.contains(-2L)) {
				userString = "Non RMsis User";
				if (reporterIds.size() > 1) {
					userString += ", ";
				}
			}

			userString += Util.getValueStringByIdsAndMap(reporterIds, userManager.getIdUsernameHashByIds(reporterIds));

			filterMap.put("Reporter", userString);
		}

		if (artifactTypeIds != null && !artifactTypeIds.isEmpty()) {
			filterMap.put("Artifact Type", Util.getValueStringByIdsAndMap(artifactTypeIds, artifactTypeHash));
		}

		if (artifactPriorityIds != null && !artifactPriorityIds.isEmpty()) {
			filterMap.put("Artifact Priority", Util.getValueStringByIdsAndMap(artifactPriorityIds, artifactPriorityHash));
		}

		if (artifactStatusIds != null && !artifactStatusIds.isEmpty()) {
			filterMap.put("Artifact Status", Util.getValueStringByIdsAndMap(artifactStatusIds, artifactStatusHash));
		}

		// REQUIREMENT alone is labelled Linked, and LINKEDREQS alone is labelled Not Linked. When
		// both or neither are present, no Requirements label is added.
		if (!notLinkedWith.isEmpty()) {
			if (!notLinkedWith.contains("REQUIREMENT") || !notLinkedWith.contains("LINKEDREQS")) {
				if (notLinkedWith.contains("REQUIREMENT")) {
					filterMap.put("Requirements", "Linked");
				} else if (notLinkedWith.contains("LINKEDREQS")) {
					filterMap.put("Requirements", "Not Linked");
				}
			}

			// The same rule applies to test cases: TESTCASE alone gives Linked, LINKEDTCS alone
			// gives Not Linked, and both or neither add nothing.
			if (!notLinkedWith.contains("TESTCASE") || !notLinkedWith.contains("LINKEDTCS")) {
				if (notLinkedWith.contains("TESTCASE")) {
					filterMap.put("Test Cases", "Linked");
				} else if (notLinkedWith.contains("LINKEDTCS")) {
					filterMap.put("Test Cases", "Not Linked");
				}
			}
		}
		
		// Only a positive fix release id gets a label. A zero or negative id stays in the filter
		// but is not described.
		if (fixReleaseId != null) {
			if (fixReleaseId > 0) {
				filterMap.put("Fix Version(s)", releaseManager.getNameById(fixReleaseId));
			}
		}
		
		// This default is used only for the footer. The filter already passed null to the queries.
		if (startIndex == null) {
			startIndex = 0;
		}
		
		// The footer gets the starting offset, the size of the page actually returned and the full
		// count. For example, 0, 25 and 140 describe the first 25 of 140 artifacts.
		Util.addFilterFooter(result, filterMap, startIndex, artifactList.size(), totalRecords, "artifacts");
		
		result.put("filterMap", filterMap);
				
		List artifactListMap = new ArrayList();
		List artifactIds = Util.getDomainIdList(artifactList);
		Map artifactIdRequirementsMap = requirementManager.getArtifactIdRequirementsMapByArtifactIds(artifactIds);
		Map artifactIdTestCasesMap = testCaseManager.getArtifactIdTestCasesMapByArtifactIds(artifactIds);
		// Issue links are fetched once for all external ids on this page and are looked up per row
		// below.
		Map linksMap = jiraSync.getIssueListLinks(Util.getExternalIds((Collection) artifactList));
		
		for(Artifact a : (List<Artifact>) artifactList) {
			Map artifactMap = a.toMap();
			artifactMap.put("requirements", artifactIdRequirementsMap.get(a.getId()));
			artifactMap.put("testcases", Util.getDomainHashMap((Collection) artifactIdTestCasesMap.get(a.getId())));			
			// String concatenation turns a missing jiraBaseUrl session attribute into the text
			// null inside the URL.
			artifactMap.put("artifactUrl", session.getAttribute("jiraBaseUrl") + "/browse/" + a.getArtifactKey());
			artifactMap.put("artifactPriority", artifactPriorityHash.get(a.getArtifactPriorityId()));
			artifactMap.put("artifactStatus", artifactStatusHash.get(a.getArtifactStatusId()));
			
			// In the report, assignee is replaced by a display string: the first name when
			// full-name display is on and an assignee exists, otherwise the assigneeName value
			// from toMap.
			if (isAssigneeFullName && artifactMap.get("assignee") != null) {
				artifactMap.put("assignee", ((User) artifactMap.get("assignee")).getFirstName());
			} else {
				artifactMap.put("assignee", artifactMap.get("assigneeName"));
			}
			
			artifactMap.put("reporter", artifactMap.get("reporterName"));
			artifactMap.put("artifactType", artifactTypeHash.get(a.getArtifactTypeId()));
			// The link maps returned by jiraSync are changed in place to add a url. Every row gets
			// a links list, which is empty when the artifact has no links.
			List listOfLinks = (List) linksMap.get(a.getExternalId());
			if (listOfLinks != null && !listOfLinks.isEmpty()) {
				Iterator<Map> itr = listOfLinks.iterator();
				
				while (itr.hasNext()) {
					Map link = itr.next();
					link.put("url", session.getAttribute("jiraBaseUrl") + "/browse/" + link.get("key"));
				}
				artifactMap.put("links", listOfLinks);
			} else {
				artifactMap.put("links", new ArrayList());
			}
			artifactListMap.add(artifactMap);
		}

		result.put("artifactList", artifactListMap);
		result.put("jiraBaseUrl", session.getAttribute("jiraBaseUrl"));
		// A missing format falls back to pdf.
		if (format != null) {
			result.put("format", format);
		} else {
			result.put("format", "pdf");
		}
		
		// JREmptyDataSource with no arguments supplies a single record with no fields. The
		// artifact rows reach the report through artifactList in this model.
		result.put("reportDatasource", new JREmptyDataSource());
		// The organization name is read from a request attribute, not from the session.
		result.put("orgName", request.getAttribute("organization"));
		return new ModelAndView("artifactReport", result);
	}

	/**
	 * Builds the full map for one artifact: the assignee display name, efforts formatted in PRETTY
	 * mode, and its linked requirements. Unlike the list path, requirements are fetched per
	 * artifact through artifactManager and shaped by Util.getRequirementsLinkHashMap.
	 */
	private Map getRequirementsMap(Artifact a) throws RMsisException {
		boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
		Map artifactMap = a.toMap();
		
		if (isAssigneeFullName && artifactMap.get("assignee") != null) {
			artifactMap.put("assigneeName", ((User) artifactMap.get("assignee")).getFirstName());
		}
		
		artifactMap.remove("assignee");

		TimeTracking timeTracking = configManager.getTimeTracking();

		// Format estimatedEffort
		artifactMap.put("estimatedEffort", timeTracking.formatEffort(a.getEstimatedEffort(), TimeTrackingMode.PRETTY));

		// Format remaining effort
		artifactMap.put("remainingEffort", timeTracking.formatEffort(a.getRemainingEffort(), TimeTrackingMode.PRETTY));

		// Format actual effort
		artifactMap.put("actualEffort", timeTracking.formatEffort(a.getActualEffort(), TimeTrackingMode.PRETTY));

		List reqs = artifactManager.getRequirementsByArtifactId(a.getId());
		artifactMap.put("requirements", Util.getRequirementsLinkHashMap(reqs));
		return artifactMap;
	}
	
	/**
	 * Adds the artifact's test cases on top of getRequirementsMap. The two lookups are separate
	 * queries, one for each artifact.
	 */
	private Map getRequirementsAndTestCaseMap(Artifact a) throws RMsisException {
		Map artifactMap = getRequirementsMap(a);
		List tcs = testCaseManager.getTestCasesByArtifactId(a.getId());		
		artifactMap.put("testcases", Util.getDomainHashMap(tcs));
		
		return artifactMap;
	}
	
	/**
	 * Returns one artifact's map without linked entities. An artifact that is not linked to the
	 * project, or to its parent, is reported as ENTITY_NOT_FOUND. When the ORM reports that the
	 * object cannot be retrieved, the result has hasErrors false and isDeleted true. Other
	 * RMsisExceptions propagate to the caller.
	 */
	@RequestMapping("/getArtifact")
	public ModelAndView getArtifact(@RequestParam("projectId") Long projectId, @RequestParam("artifactId") Long artifactId) throws RMsisException {
		Map result = new HashMap();

		try {
			if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			Artifact artifact = null;
			// A null, zero or negative id in either parameter is treated as not found, before any
			// lookup is made.
			if (projectId == null || projectId <= 0 || artifactId == null || artifactId <= 0) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
			}

			Long artifactProjectId = getArtifactProjectId(projectId);

			// The link check runs before the artifact is loaded. An artifact id that belongs to
			// another project is therefore rejected even when the artifact exists.
			if (entityLinkManager.get(artifactProjectId, "PROJECT", artifactId, "ARTIFACT") == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
			}

			artifact = artifactManager.get(artifactId);

			boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
			
			if (artifact == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
			}

			// hasErrors is set only once every check has passed, so the client can tell success
			// from a thrown error.
			result.put("hasErrors", false);
			Map artifactMap = artifact.toMap();
			
			if (isAssigneeFullName && artifactMap.get("assignee") != null) {
				artifactMap.put("assigneeName", ((User) artifactMap.get("assignee")).getFirstName());
			}
			
			artifactMap.remove("assignee");
			
			result.put("artifact", artifactMap);
		} catch (ObjectRetrievalFailureException e) {
			result.put("hasErrors", false);
			result.put("isDeleted", true);
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Like getArtifact, but it adds linked requirements through getRequirementsMap. A missing
	 * project link is reported as isDeleted with hasErrors false, not thrown. A non-positive
	 * artifactId gives ID_CANNOT_BE_NULL_OR_ZERO.
	 */
	@RequestMapping("/getArtifactWithRequirements")
	public ModelAndView getArtifactWithRequirements(@RequestParam("projectId") Long projectId, @RequestParam("artifactId") Long artifactId)
			throws RMsisException {
		Map result = new HashMap();

		try {
			if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			if (artifactId == null || artifactId <= 0) {
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Artifact");
			}
			
			projectId = getArtifactProjectId(projectId);
			
			EntityLink el = entityLinkManager.get(projectId, "PROJECT", artifactId, "ARTIFACT");
			
			if (el != null) {
				Artifact artifact = artifactManager.get(artifactId);
				if (artifact == null) {
					throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
				}
	
				result.put("hasErrors", false);
				result.put("artifact", getRequirementsMap(artifact));
			} else {
				result.put("hasErrors", false);
				result.put("isDeleted", true);
			}
		} catch (ObjectRetrievalFailureException e) {
			result.put("hasErrors", false);
			result.put("isDeleted", true);
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Same as getArtifactWithRequirements, but it also includes test cases. The parent remap is
	 * done inline: the project is loaded before artifactId is validated, and its parentId replaces
	 * projectId when one is set.
	 */
	@RequestMapping("/getArtifactWithRequirementsAndTestCases")
	public ModelAndView getArtifactWithRequirementsAndTestCases(@RequestParam("projectId") Long projectId, @RequestParam("artifactId") Long artifactId)
			throws RMsisException {
		Map result = new HashMap();

		try {
			if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}

			Project project = projectManager.get(projectId);

			if (artifactId == null || artifactId <= 0) {
				throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Artifact");
			}
			
			if (project.getParentId() != null) {
				projectId = project.getParentId();
			}
			
			EntityLink el = entityLinkManager.get(projectId, "PROJECT", artifactId, "ARTIFACT");
			
			if (el != null) {
				Artifact artifact = artifactManager.get(artifactId);
				
				if (artifact == null) {
					throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
				}
	
				result.put("hasErrors", false);
				result.put("artifact", getRequirementsAndTestCaseMap(artifact));
			} else {
				result.put("hasErrors", false);
				result.put("isDeleted", true);
			}
		} catch (ObjectRetrievalFailureException e) {
			result.put("hasErrors", false);
			result.put("isDeleted", true);
		}

		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Returns a page of plain artifact rows without requirement or test-case lookups. The filter
	 * holds only type, status, priority, search and paging, and no sort options are read.
	 */
	@RequestMapping("/getArtifactsByProjectIdWithoutRequirement")
	public ModelAndView getArtifactsByProjectIdWithoutRequirement(@RequestParam("projectId") Long projectId, 
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults, 
			@RequestParam(value = "artifactTypeIds", required = false) List<Long> artifactTypeIds,
			@RequestParam(value = "artifactStatusIds", required = false) List<Long> artifactStatusIds,
			@RequestParam(value = "artifactPriorityIds", required = false) List<Long> artifactPriorityIds,
			@RequestParam(value = "search", required = false) String search) throws RMsisException {
		Map result = new HashMap();

		if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		projectId = getArtifactProjectId(projectId);
		
		Map filter = new HashMap();		
		filter.put("artifactTypeIds", artifactTypeIds);
		filter.put("artifactStatusIds", artifactStatusIds);
		filter.put("artifactPriorityIds", artifactPriorityIds);
		filter.put("search", search);
		filter.put("startIndex", startIndex);
		filter.put("maxResults", maxResults);

		result.put("totalRecords", artifactManager.getArtifactsCountByProjectId(projectId, filter));
		// get artifacts
		List artifactList = artifactManager.getArtifactsByProjectId(projectId, filter);
		List artifactListMap = new ArrayList();
		boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();
		
		for (int i = 0; i < artifactList.size(); i++) {
			Artifact obj = (Artifact) artifactList.get(i);
			Map artifactMap = obj.toMap();
			
			if (isAssigneeFullName && artifactMap.get("assignee") != null) {
				artifactMap.put("assigneeName", ((User) artifactMap.get("assignee")).getFirstName());
			}
			
			artifactMap.remove("assignee");
			artifactListMap.add(artifactMap);
		}

		result.put("artifactList", artifactListMap);

		return new ModelAndView().addObject("result", result);
	}

	// preference: 0 for unlinked artifacts, 1 for linked artifacts, 2 for artifacts not linked to any test case
	@RequestMapping("/getAllArtifactsByTestCaseId")
	public ModelAndView getAllArtifactsByTestCaseId(HttpServletRequest request, @RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long testCaseId,
			@RequestParam(value = "startIndex", required = false) Integer startIndex,
			@RequestParam(value = "results", required = false) Integer maxResults,
			@RequestParam(value = "artifactTypeIds", required = false) List<Long> artifactTypeIds,
			@RequestParam(value = "artifactStatusIds", required = false) List<Long> artifactStatusIds,
			@RequestParam(value = "artifactPriorityIds", required = false) List<Long> artifactPriorityIds, 
			@RequestParam(value = "preference", required = false) Integer preference, 
			@RequestParam(value = "search", required = false) String search, 
			@RequestParam(value = "tableName", required = false) String tableName, 
			@RequestParam(value = "reload", required = false) Boolean reload) throws Exception {

		// The returned rows carry only toMap values and the assignee display name. A null or
		// non-positive testCaseId, or an unknown test case, ends in an RMsisException.
		Map result = new HashMap();
		// The parent remap happens before the permission check here, so permission is checked on
		// the parent project.
		projectId = getArtifactProjectId(projectId);

		if (!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY")) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
		
		if (reload != null && reload) {
			Util.publishEvent(projectId, ctx, "traceability table pre load event", EventType.TRACEABILITY_TABLE_PRE_LOAD, 
					EventSource.RMT, result, log);
		}
		Map filter = new HashMap();
		Map saveFilterMap = new HashMap();

		if (testCaseId != null && 0 < testCaseId) {
			TestCase tc = testCaseManager.get(testCaseId);
			if (tc == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "TestCase");
			} else {
				List tcIds = new ArrayList();
				tcIds.add(tc.getId());
				List artifactIds = null;
				
				// These are the ids of artifacts linked to this test case. They serve as the in or
				// not-in list for preferences 0 and 1.
				artifactIds = entityLinkManager.getEntityIdsByLinkedEntityIds(tcIds, "ARTIFACT", "TESTCASE");
				// Preference 2 replaces the list with every artifact id that has any test-case
				// link. A null preference, or any value other than 0, 1 or 2, adds no restriction.
				if (preference != null) {
					if (preference == 0) {
						filter.put("not-in", artifactIds);
					} else if (1 == preference) {
						filter.put("in", artifactIds);
					} else if (2 == preference) {
						artifactIds = entityLinkManager.getEntityIds("ARTIFACT", "TESTCASE");
						filter.put("not-in", artifactIds);
					}
				}
				filter.put("artifactTypeIds", artifactTypeIds);
				filter.put("artifactStatusIds", artifactStatusIds);
				filter.put("artifactPriorityIds", artifactPriorityIds);
				filter.put("search", search);
				filter.put("startIndex", startIndex);
				filter.put("maxResults", maxResults);

				// Only the page size is stored for this table. The type, status, priority and
				// search criteria are not persisted.
				saveFilterMap.put("maxResults", maxResults);

				Util.addSortingOptions(request, filter);
				
				filterManager.saveFilter(projectId, tableName, saveFilterMap);
				result.put("totalRecords", artifactManager.getArtifactsCountByProjectId(projectId, filter));
				// get artifacts
				List artifactList = artifactManager.getArtifactsByProjectId(projectId, filter);
				List artifactListMap = new ArrayList();
				boolean isAssigneeFullName = configManager.isDisplayAssigneeFullName();

				for (int i = 0; i < artifactList.size(); i++) {
					Artifact obj = (Artifact) artifactList.get(i);
					Map artifactMap = obj.toMap();
					
					if (isAssigneeFullName && artifactMap.get("assignee") != null) {
						artifactMap.put("assigneeName", ((User) artifactMap.get("assignee")).getFirstName());
					}
					
					artifactMap.remove("assignee");
					artifactListMap.add(artifactMap);
				}

				result.put("artifactList", artifactListMap);
			}
		} else {
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO, "Test Case");
		}

		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Prepares the model for a link screen. It resolves an external issue id to the internal
	 * artifact, then to the project that owns that link. It checks that the project is enabled and
	 * the entity type is supported, then checks a view permission for that type plus
	 * MANAGE_TRACEABILITY. It returns the artifact, the baselines and the ids already linked. All
	 * checks use operationManager with an explicit user id.
	 */
	private Map<String, Object> getLinkedEntities(String issueId, String entityType, HttpSession session) throws RMsisException {
		
		if (issueId == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Issue Id");
		}
		
		Long userId = security.getUserId();
		Long orgId = (Long) session.getAttribute("organizationId");
		
		if (userId == null || orgId == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "User/Organization");
		}
		
		// issueId is the external id. An artifact that has not been imported yields null, which is
		// reported as not found.
		Long artifactId = artifactManager.getInternalIdByExternalId(issueId);
		
		if(artifactId == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
		}
		
		// The project is taken from the artifact's PROJECT link, so callers never supply a project
		// id.
		Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(artifactId, "PROJECT", "ARTIFACT");
				
		if (projectId == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
		}
		
		Project project = projectManager.get(projectId);
		
		if (!Boolean.TRUE.equals(project.getIsEnabled())) {
			throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
		}
		
		// The entity type is checked before any permission, so an unsupported type fails with
		// ENTITY_NAME_NOT_SUPPORTED whatever the user's rights.
		if (!entityType.equals("REQUIREMENT") && !entityType.equals("TESTCASE")) {
			throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, entityType);
		}
		
		if (entityType.equals("REQUIREMENT")) {
			if (!operationManager.hasPermission(projectId, userId, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT)) {
				throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view planned requirements");
			}
		} else if (entityType.equals("TESTCASE")) {
			if (!operationManager.hasPermission(projectId, userId, Permission.VIEW_TEST_CASE)) {
				throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "view test cases");
			}
		}
		
		// This applies to both entity types, on top of the type-specific view permission checked
		// above.
		if (!operationManager.hasPermission(projectId, userId, Permission.MANAGE_TRACEABILITY)) {
			throw new RMsisException(ET.ACCESS_DENIED_PERMISSION, "manage traceability");
		}
				
		Map result = new HashMap();
		result.put("projectId", projectId);
		result.put("artifact", artifactManager.get(artifactId));
		result.put("baselineList", baselineManager.getBaselinesByProjectId(projectId));
		// A one-element list, because the link lookups take lists of ids.
		List ids = new ArrayList();
		ids.add(artifactId);
		
		if (entityType.equals("REQUIREMENT")) {
			result.put("entityName", "Requirement");
			// Requirement links have the requirement as the entity and the artifact as the linked
			// side, matching how quickLinkToAritifact creates them. The test-case lookup below
			// uses the reverse order.
			result.put("requirementIds", entityLinkManager.getEntityIdsByLinkedEntityIds(ids, "REQUIREMENT", "ARTIFACT"));
			result.put("priorityList", priorityManager.getAllOptions());
			result.put("criticalityList", criticalityManager.getAllOptions());
			result.put("feasibilityList", feasibilityManager.getAllOptions());
			result.put("plannedRequirementStatusList", requirementStatusManager.getRequirementStatusList(true));
			result.put("releaseList", Util.getDomainHashMap(releaseManager.getReleaseListByProjectId(projectId, false, null)));			
			result.put("viewableProjectList", Util.getProjectViewDomainHashMap(projectManager.getProjectsByPermission(userId, orgId, "VIEW_OTHERS_PLANNED_REQUIREMENT", null, true)));
		} else {
			result.put("entityName", "Testcase");
			result.put("testcaseIds", entityLinkManager.getLinkedEntityIdsByEntityIds("ARTIFACT", "TESTCASE", ids));
		}
		
		return result;
	}
	
	/**
	 * Adds requirement custom-field JSON and the filter and column settings for the
	 * link-requirement table. The same one-element array is passed for both table-name arguments.
	 */
	@RequestMapping("linkRequirements")
	public ModelAndView linkRequirements(HttpSession session, @RequestParam("issueId") String issueId) throws Exception {
		
		Map result = getLinkedEntities(issueId, "REQUIREMENT", session);
		Long orgId = (Long) session.getAttribute("organizationId");		
		Long projectId = Util.getLong(result.get("projectId"));
		
		ObjectMapper mapper = new ObjectMapper();
		
		List customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
		result.put("customFieldList", mapper.writeValueAsString(Util.getDomainHashMap(customFieldList)));
		result.put("fieldTypeHash", mapper.writeValueAsString(fieldTypeManager.getIdNameHash()));
		result.put("fieldIdOptionsHash", mapper.writeValueAsString(fieldOptionManager.getFieldIdOptionsHash()));
		
		String[] tableNames = new String[]{DT.RT_LINK_REQ_TABLE};			
		Map customColumnsMap = new HashMap();			
		customColumnsMap.put(DT.RT_LINK_REQ_TABLE, DT.getCustomFieldColumnsMap(customFieldList));
		
		Util.addFiltersAndTableColumnSettings(projectId, tableNames, tableNames, result, filterManager, namedFilterManager, 
				tcdManager, customColumnsMap, null, security, false);

		return new ModelAndView("linkEntities").addAllObjects(result);
	}

	/**
	 * Uses the getLinkedEntities model as it is, with no custom fields or table settings.
	 */
	@RequestMapping("linkTestcases")
	public ModelAndView linkTestcases(HttpSession session, @RequestParam("issueId") String issueId) throws RMsisException {
		return new ModelAndView("linkEntities").addAllObjects(getLinkedEntities(issueId, "TESTCASE", session));
	}
	
	/**
	 * Turns a comma-separated value into test cases or requirements and links each one to the
	 * artifact. Failures and foreign test cases are collected as warnings, not thrown. type must
	 * be exactly testcase or requirement.
	 */
	@RequestMapping("quickLinkToArtifact")
	public ModelAndView quickLinkToAritifact(@RequestParam(value = "projectId", required = true) Long projectId,
			@RequestParam(value = "artifactId", required = true) Long artifactId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "value", required = false) String value) throws RMsisException {
		
		Map result = new HashMap();
		result.put("hasErrors", false);
		
		// Only a null or negative id is rejected here. Zero passes on to the lookups below.
		if (projectId == null || 0 > projectId) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Project");
		}

		if (artifactId == null || 0 > artifactId) {
			throw new RMsisException(ET.INVALID_ARGS, "Artifact Id");
		}

		Project project = projectManager.get(projectId);
		Artifact artifact = artifactManager.get(artifactId);			
		StringBuilder warnings = new StringBuilder();
		
		if (artifact == null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Artifact");
		}

		// The project is loaded before this check, and the disabled check comes only after the
		// artifact null check.
		if (!Boolean.TRUE.equals(project.getIsEnabled())) {
			throw new RMsisException(ET.DISABLED_PROJECT_ACCESSED, project.getName());
		}

		if (!security.hasPermission(projectId, Permission.MANAGE_TRACEABILITY)) {
			throw new RMsisException(ET.ACCESS_DENIED, null);
		}
				
		// A blank value throws, unlike an unknown type, which is reported through hasErrors.
		if (value == null || value.trim().equals("")) {
			throw new RMsisException("Invalid values provided for linking");
		}
			
		List ids = new ArrayList();
		
		// Only test cases are checked against the project. The key prefix before the first hyphen
		// must equal the project key, so ABC-12 is linked only when projectKey is ABC.
		// Requirements get no such check.
		if ("testcase".equals(type)) {
			CommaSeperatedEntityProcessor cmp = new CommaSeperatedEntityProcessor(testCaseManager);				
			List testCases = cmp.process(value);
			
			for (Iterator iterator = testCases.iterator(); iterator.hasNext();) {	
				TestCase testCase = (TestCase) iterator.next();
				String key = testCase.getKey();		
				String[] split = key.split("-");
				
				if (project.getProjectKey().equals(split[0])) {
					try {
						// Each item has its own try. A failure adds a warning and skips that id,
						// and the remaining items are still processed.
						entityLinkManager.createIfNotExists(projectId, artifact.getId(), "ARTIFACT", testCase.getId(), "TESTCASE", true, null);
						ids.add(testCase.getId());
					} catch (Exception e) {
						String fullTestCaseKey = Util.getFullTestCaseKey(testCase);
						log.error("Not able to link Testcase: " + fullTestCaseKey, e);
						addWarningToWarnings(warnings, fullTestCaseKey + ": " + e.getMessage());
					}
				} else {
					addWarningToWarnings(warnings, Util.getFullTestCaseKey(testCase) + ": different project test case");
				}
			}
		} else if ("requirement".equals(type)) {
			CommaSeperatedEntityProcessor cmp = new CommaSeperatedEntityProcessor(requirementManager);				
			List requirements = cmp.process(value);
			
			for (Iterator iterator = requirements.iterator(); iterator.hasNext();) {	
				Requirement requirement = (Requirement) iterator.next();
				try {
					// The requirement is the entity and the artifact is the linked side, the
					// reverse of the test-case call above.
					entityLinkManager.createIfNotExists(projectId, requirement.getId(), "REQUIREMENT", artifact.getId(), "ARTIFACT", true, null);
					ids.add(requirement.getId());
				} catch (Exception e) {
					String fullRequirementKey = Util.getFullRequirementKey(requirement);
					log.error("Not able to link Requirement " + fullRequirementKey, e);
					addWarningToWarnings(warnings, fullRequirementKey + ": " + e.getMessage());
				}
			}
		} else {
			// With an unknown type, ids and warnings both stay empty. The check below then
			// replaces this error text with Nothing linked, while hasErrors stays true.
			result.put("hasErrors", true);
			result.put("error", "Trying to link invalid type");
		}
		
		// hasErrors is set only when nothing was linked and no warnings were raised. A partial
		// success returns hasErrors false along with warnings.
		if (ids.isEmpty() && warnings.length() == 0) {
			result.put("hasErrors", true);
			result.put("error", "Nothing linked");
		}
		
		if (warnings.length() > 0) {
			result.put("hasWarnings", true);
			result.put("warnings", warnings.toString());
		}
		// Holds the ids for which createIfNotExists returned without throwing, in input order.
		result.put("ids", ids);
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Adds a comma and newline only between entries. For example, appending A and then B gives
	 * A,\nB with no trailing separator.
	 */
	private void addWarningToWarnings(StringBuilder sb, String warning) {
		if (sb.length() > 0) {
			sb.append(",\n");
		} 
		
		sb.append(warning);
	}

	/** a sub-project's artifacts are linked to its parent project */
	private Long getArtifactProjectId(Long projectId) throws RMsisException {
		// Only one level is followed. Project 12 with parent 4 gives 4, and project 4 with no
		// parent gives 4. A parent's own parent is never consulted.
		Project project = projectManager.get(projectId);
		return project.getParentId() != null ? project.getParentId() : projectId;
	}
}
