/*
 * Imports requirements from a CSV upload into one project's planned or unplanned table and checks
 * each row before the import runs. The constructor reads the project key and builds the regular
 * expression that requirement keys must match. init then loads the lookup data: option lists go
 * into targetFieldValueMap, label-to-id maps go into targetFieldHash, and custom field settings
 * are added. The validation steps share state and must run in order. preValidateFieldMapping loads
 * the existing requirements that rows refer to, which validateField and getRequirement need.
 * postValidateFieldMapping records column indices, which postValidateFieldValueMapping needs to
 * check workflow transitions and assignees. importData passes this importer to
 * RequirementManager.importMap.
 */
package com.bravevex.rmsis.importer;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.MultiKeyMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * Extends CSVImporter, which supplies fieldConf, fields, targetFieldValueMap, targetFieldHash,
 * reverseFieldMapping, sourceFields and sourceTargetValueMap; this class fills them with
 * requirement-specific data.
 */
public class RequirementImporter extends CSVImporter implements Importer, Serializable {
	private ProjectReleaseManager releaseManager;
	private TechnicalRiskManager technicalRiskManager;
	private PriorityManager priorityManager;
	private CriticalityManager criticalityManager;
	private FeasibilityManager feasibilityManager;
	private RequirementStatusManager requirementStatusManager;
	private CategoryManager categoryManager;
	private RequirementManager requirementManager;
	private FieldTypeManager fieldTypeManager;
	private FieldOptionManager fieldOptionManager;
	private ConfigManager configManager;
	private WorkflowManager workflowManager;
	private UserManager userManager;
	private WorkflowTransitionManager workflowTransitionManager;
	private ProjectCustomFieldManager projectCustomFieldManager;
	/**
	 * Set in setTargetFieldValueHashAndValues from the table name; it chooses the status list, the
	 * default status, the transition map and whether releases and assignees are offered.
	 */
	public boolean isPlanned;
	/**
	 * Assigned only when isPlanned is true, so on the unplanned table it keeps its default of
	 * false.
	 */
	public boolean isBasicWF;

	/**
	 * Maps a source status id to the list of status ids it may move to under workflow wfId;
	 * postValidateFieldValueMapping reads it.
	 */
	public MultiValueMap<Long, Long> transitionMap = null;
	public Map<Long, String> fieldTypeHash = null;
	public List<CustomField> cfs = null;

	/**
	 * Ids of the existing requirements found by preValidateFieldMapping through ID or external id;
	 * cleared at the start of each call.
	 */
	public List<Long> reqIds = new ArrayList<Long>();

	SecurityHelper security;
	Long projectId;
	Long orgId;
	Long wfId;
	Long defaultStatusId;

	String projectKey;
	String patternString = null;
	Pattern pattern = null;
	/**
	 * Line numbers (row index plus 2) whose non-blank ID cell does not fully match the key
	 * pattern; validateField reports these.
	 */
	List<Integer> invalidIdRows = new ArrayList<Integer>();
	/**
	 * Two-part key of unique id and sequential version, mapped to the existing Requirement loaded
	 * in preValidateFieldMapping.
	 */
	MultiKeyMap uniqueIdVersionRequirementMap = new MultiKeyMap();
	/**
	 * Index into sourceFields of the column mapped to ID, or -1 when ID is unmapped; the two
	 * fields below use the same -1 convention.
	 */
	int reqIdIndex = -1;
	int assigneeIdIndex = -1;
	int statusIdIndex = -1;
	String effortUnit = null;
	String sizeUnit = null;
	
	public RequirementImporter(Long orgId, Long projectId, 
			String tableName, MultipartFile mFile, 
			ProjectManager projectManager,
			RequirementManager requirementManager,
			ProjectReleaseManager releaseManager,
			TechnicalRiskManager technicalRiskManager,
			PriorityManager priorityManager,
			CriticalityManager criticalityManager,
			FeasibilityManager feasibilityManager,
			RequirementStatusManager requirementStatusManager,
			CategoryManager categoryManager, 
			ProjectCustomFieldManager projectCustomFieldManager, 
			FieldTypeManager fieldTypeManager,
			FieldOptionManager fieldOptionManager,
			WorkflowManager workflowManager,
			ConfigManager configManager, 
			UserManager userManager,
			WorkflowTransitionManager workflowTransitionManager,
			SecurityHelper security) throws RMsisException {
		// The column separator comes from configuration, so the file is split by the same
		// character the configuration defines.
		super(mFile, tableName, configManager.getCSVColumnSeperatorChar());

		this.orgId = orgId;
		this.projectId = projectId;
		// Fetches the project only to get its key; the key becomes part of the requirement key
		// pattern below.
		this.projectKey = projectManager.get(projectId).getProjectKey();
		this.requirementManager = requirementManager;
		this.releaseManager = releaseManager;
		this.technicalRiskManager = technicalRiskManager;
		this.priorityManager = priorityManager;
		this.criticalityManager = criticalityManager;
		this.feasibilityManager = feasibilityManager;
		this.requirementStatusManager = requirementStatusManager;
		this.categoryManager = categoryManager;
		this.fieldTypeManager = fieldTypeManager;
		this.fieldOptionManager = fieldOptionManager;
		this.configManager = configManager;
		this.workflowManager = workflowManager;
		this.userManager = userManager;
		this.workflowTransitionManager = workflowTransitionManager;
		this.projectCustomFieldManager = projectCustomFieldManager;
		this.security = security;

		// requirement keys look like <projectKey>-R<uniqueId>{<version>}
		patternString = new StringBuilder("^").append(projectKey).append("-R(\\d+)\\s*\\{(\\d+)\\}").toString();
		pattern = Pattern.compile(patternString);
		
		this.effortUnit = configManager.getEffortUnit();
		this.sizeUnit = configManager.getRequirementSizeUnit();
	}

	@Override
	public void init() throws RMsisException {
		// Target values and assignee and release configuration are loaded first, then custom
		// fields are added to fieldConf; the unit suffixes below edit whatever fields fieldConf
		// holds after both steps.
		this.setTargetFieldValueHashAndValues();
		this.addCustomFieldConf();
		
		GenericImporterField effortField = fieldConf.get("REQ_EFFORT");
		GenericImporterField actualEffortField = fieldConf.get("REQ_ACTUAL_EFFORT");
		GenericImporterField sizeField = fieldConf.get("REQ_SIZE");
		
		if(effortField != null) {
			// Appends the effort unit to the display name; for example, "Effort" with unit "hours"
			// becomes "Effort (man hours)". A null unit is appended as the text "null".
			effortField.setFieldName(new StringBuilder(String.valueOf(effortField.getFieldName())).append(" (man ").append(this.effortUnit).append(")").toString());
		}
		if(actualEffortField != null) {
			actualEffortField.setFieldName(new StringBuilder(String.valueOf(actualEffortField.getFieldName())).append(" (man ").append(this.effortUnit).append(")").toString());
		}

		if(sizeField != null) {
			sizeField.setFieldName(new StringBuilder(String.valueOf(sizeField.getFieldName())).append(" (").append(this.sizeUnit).append(")").toString());
		}
	}

	/**
	 * Loads the project's enabled requirement custom fields and all field options, then passes
	 * both to the superclass overload together with the user's local and global custom field
	 * permissions.
	 */
	private void addCustomFieldConf() throws RMsisException {
		cfs = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(
				orgId, projectId, "REQUIREMENT");

		fieldTypeHash = fieldTypeManager.getIdNameHash();
		List<FieldOption> fos = fieldOptionManager.getAll();

		boolean manageLocalCustomFieldsPermission = security.hasPermission(
				projectId, Permission.MANAGE_PROJECT_CUSTOM_FIELDS);
		boolean manageGlobalCustomFieldsPermission = security.hasOrgPermission(
				orgId, Permission.MANAGE_GLOBAL_CUSTOM_FIELDS);

		// Options are turned into a domain hash map and then into an option hierarchy before they
		// are passed on; cfs and fieldTypeHash stay on public fields for later use.
		this.addCustomFieldConf(
				"",
				cfs,
				fieldTypeHash,
				Util.makeFieldOptionHierarchy(
						Util.getDomainHashMap((Collection)fos), null),
				manageLocalCustomFieldsPermission,
				manageGlobalCustomFieldsPermission);

	}

	@SuppressWarnings("unchecked")
	private void setTargetFieldValueHashAndValues() throws RMsisException {
		// Only targetFieldValueMap is cleared here; the targetFieldHash entries below are replaced
		// key by key through put.
		targetFieldValueMap.clear();
		isPlanned = tableName.equals(DT.PLANNED_TABLE);
		// Rows that do not refer to an existing requirement are checked against this status as
		// their starting point in postValidateFieldValueMapping.
		this.defaultStatusId = requirementStatusManager.getDefaultRequirementStatusId(isPlanned);
		
		if(isPlanned)
		{
			this.isBasicWF = configManager.isBasicWorkflow(workflowManager);
			// Assignee is offered as a target field only for planned requirements under a
			// non-basic workflow, and only users with the edit-allocated-planned permission are
			// offered.
			if(!this.isBasicWF) {
				List<User> assigneeList = userManager
						.getUsersByProjectIdAndPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT);

				Map<String, Long> assigneeHash = new HashMap<String, Long>();
				// getReMappedDomainHashMap returns the option list and fills assigneeHash, which
				// later turns a resolved assignee label into a user id.
				targetFieldValueMap.put("REQ_ASSIGNEE", Util.getReMappedDomainHashMap((Collection)assigneeList, "username", "label", assigneeHash));
				targetFieldHash.put("REQ_ASSIGNEE", assigneeHash);
				
				GenericImporterField gif = new GenericImporterField("REQ_ASSIGNEE", "Assignee", SimpleConstants.SINGLE_SELECT_LIST_FIELD, null, null);
				fieldConf.put("REQ_ASSIGNEE", gif);
				this.fields.add(gif);
			}
			
			Map<String, Long> releaseHash = new HashMap<String, Long>();
			// Releases are offered only on the planned table; their names become labels and
			// releaseHash maps each label to an id.
			List<Map> releaseListMap = Util.getReMappedDomainHashMap((Collection)releaseManager.getReleaseListByProjectId(projectId, false, null), "name", "label", releaseHash);
			targetFieldValueMap.put("RELEASE", releaseListMap);
			targetFieldHash.put("RELEASE", releaseHash);
		}

		// The workflow id is read from configuration as a string and turned into a Long before the
		// transition map is loaded for it.
		wfId = Util.getLong(configManager
				.getValueByName(SimpleConstants.WORKFLOW_ID));

		transitionMap = workflowTransitionManager.getWorkflowTransitionMap(
				wfId, isPlanned);

		Map<String, Long> priorityHash = new HashMap<String, Long>();
		Map<String, Long> criticalityHash = new HashMap<String, Long>();
		Map<String, Long> feasibilityHash = new HashMap<String, Long>();
		Map<String, Long> technicalRiskHash = new HashMap<String, Long>();

		// Each option set is remapped from "name" to "label", and its hash is filled with
		// label-to-id pairs; the list and the hash are stored under the same target field id.
		List<Map> priorityListMap = Util
				.getReMappedDomainHashMap((Collection)priorityManager
						.getAllOptions(), "name", "label", priorityHash);
		List<Map> criticalityListMap = Util.getReMappedDomainHashMap(
				(Collection)criticalityManager.getAllOptions(), "name",
				"label", criticalityHash);
		List<Map> feasibilityListMap = Util.getReMappedDomainHashMap(
				(Collection)feasibilityManager.getAllOptions(), "name",
				"label", feasibilityHash);
		List<Map> technicalRiskListMap = Util.getReMappedDomainHashMap(
				(Collection)technicalRiskManager.getAllOptions(), "name",
				"label", technicalRiskHash);

		targetFieldValueMap.put("REQ_PRIORITY", priorityListMap);
		targetFieldValueMap.put("REQ_CRITICALITY", criticalityListMap);
		targetFieldValueMap.put("REQ_FEASIBILITY", feasibilityListMap);
		targetFieldValueMap.put("REQ_TECHNICAL_RISK", technicalRiskListMap);

		targetFieldHash.put("REQ_PRIORITY", priorityHash);
		targetFieldHash.put("REQ_CRITICALITY", criticalityHash);
		targetFieldHash.put("REQ_FEASIBILITY", feasibilityHash);
		targetFieldHash.put("REQ_TECHNICAL_RISK", technicalRiskHash);

		Map<String, Long> statusHash = new HashMap<String, Long>();
		Map<String, Long> categoryHash = new HashMap<String, Long>();
		Map<String, Long> reporterHash = new HashMap<String, Long>();

		
		// The status list depends on isPlanned, so planned and unplanned imports offer different
		// statuses.
		List<Map> statusListMap = Util
				.getReMappedDomainHashMap((Collection)requirementStatusManager
						.getRequirementStatusList(isPlanned), "name", "label",
						statusHash);
		List<Map> categoryListMap = Util.getReMappedDomainHashMap(
				(Collection)categoryManager.getCategoryListByProjectId(projectId),
				"name", "label", categoryHash);
		// Reporters are matched against every user of the project by username, with no permission
		// filter as is applied to assignees.
		List<Map> reporterListMap = Util.getReMappedDomainHashMap(
				(Collection)userManager.getUsersByProjectId(projectId), "username",
				"label", reporterHash);

		targetFieldValueMap.put("REQ_STATUS", statusListMap);
		targetFieldValueMap.put("CATEGORY", categoryListMap);
		targetFieldValueMap.put("REQ_REPORTER", reporterListMap);

		targetFieldHash.put("REQ_STATUS", statusHash);
		targetFieldHash.put("CATEGORY", categoryHash);
		targetFieldHash.put("REQ_REPORTER", reporterHash);

	}

	public Long getProjectId() {
		return projectId;
	}

	public void importData() throws RMsisException {
		// importMap gets this importer, so it can read reqIds, fieldConf and getRequirement from
		// the state built during validation.
		requirementManager.importMap(this);
	}

	public List<String> getInternalFields() {
		// A fixed list of twelve target field ids; it does not include ID, REQ_EXTERNAL_ID,
		// REQ_ASSIGNEE or REQ_REPORTER.
		String[] internalFields = { "REQ_TEXT", "REQ_DESCRIPTION", "REQ_EFFORT", "REQ_ACTUAL_EFFORT",
				"REQ_SIZE", "RELEASE", "REQ_PRIORITY",
				"REQ_CRITICALITY", "REQ_TECHNICAL_RISK", "REQ_STATUS",
				"REQ_FEASIBILITY", "CATEGORY" };
		return Arrays.asList(internalFields);
	}
	
	@Override
	public void basicFieldMappingValidation() {
		Map<String, List<String>> map = reverseFieldMapping.getMap();
		// When nothing is mapped yet, no error is raised.
		if(map.isEmpty()) return;
		
		GenericImporterField id = fieldConf.get("ID");
		GenericImporterField externalId = fieldConf.get("REQ_EXTERNAL_ID");
		// ID and external id are the two ways to find an existing requirement, so mapping both is
		// rejected.
		if(map.get("ID") != null && map.get("REQ_EXTERNAL_ID") != null) {
			this.hasErrors = true;
			this.error = new StringBuilder("Only one attribute is allowed to map from \"").append(id.getFieldName()).append("\" and \"").append(externalId.getFieldName()).append("\"").toString();
		} else if(map.get("ID") == null && map.get("REQ_TEXT") == null && map.get("REQ_EXTERNAL_ID") == null) {
			GenericImporterField summary = fieldConf.get("REQ_TEXT");
			this.hasErrors = true;
			this.error = new StringBuilder("Target attribute \"").append(summary.getFieldName()).append("\" must be mapped if target attribute \"").append(id.getFieldName()).append("\" or target attribute \"").append(externalId.getFieldName()).append("\" is not mapped to any source attribute.").toString();
		}
	}

	@Override
	public void preValidateFieldMapping(List<List<String>> rows) throws RMsisException{
		//find out which source field is mapped to ID i.e. Requirement Id
		this.reqIdIndex = this.reqExternalIdIndex = -1;
		if(reverseFieldMapping.containsKey("ID")) {
			// Only the first source column mapped to ID is used; indexOf returns -1 if that column
			// name is not in sourceFields.
			reqIdIndex = sourceFields.indexOf(reverseFieldMapping.get("ID").get(0));
		}
		if(reverseFieldMapping.containsKey("REQ_EXTERNAL_ID")) {
			reqExternalIdIndex = sourceFields.indexOf(reverseFieldMapping.get("REQ_EXTERNAL_ID").get(0));
		}
		
		// The three collections are cleared so that results from an earlier mapping do not carry
		// over.
		this.invalidIdRows.clear();
		this.uniqueIdVersionRequirementMap.clear();
		this.reqIds.clear();
		
		reverseFieldMapping.get("ID");
		Set<Long> uniqueIds = new HashSet<Long>();
		Set<String> externalIds = new HashSet<String>();
		
		if(reqIdIndex > -1 || reqExternalIdIndex > -1) {
			// ID takes precedence over external id when choosing the column to scan;
			// basicFieldMappingValidation reports an error when both are mapped.
			int index = reqIdIndex;
			if(index == -1) {
				index = this.reqExternalIdIndex;
			}

			if(index >= 0) {
				int count = rows.size();
				for(int i = 0; i < count; i++) {
					List<String> row = rows.get(i);
					// Blank rows are skipped, and so are short rows and blank cells, so neither
					// kind is checked or recorded.
					if(this.isBlankRow(row)) continue;
					if(index < row.size() && Util.isNotNullOrBlank(row.get(index))) {
						if(reqIdIndex > -1) {
							String reqKey = row.get(index).trim();
							// matches requires the whole trimmed cell to fit the pattern, so
							// "ABC-R12{3}x" is recorded as an invalid row here.
							if(reqKey.matches(patternString)) {
								Matcher matcher = pattern.matcher(reqKey);
								if (matcher.find()) {
									String uniqueId = matcher.group(1);
									uniqueIds.add(Util.getLong(uniqueId));
								}
							} else {
								this.invalidIdRows.add(i + 2);
							}
						} else {
							// With only an external id mapped, the trimmed cell values are
							// collected as-is, with no format check.
							externalIds.add(row.get(index).trim());
						}
					}
				}
			}
			
			if(!uniqueIds.isEmpty()) {
				// One batch query loads every referenced requirement; keys with no match are
				// simply absent from the map, and validateField reports them as not found.
				List<Requirement> reqs = requirementManager.getByUniqueIdsStateless(projectId, uniqueIds);
				for (Requirement req : reqs) {
					this.reqIds.add(req.getId());
					this.uniqueIdVersionRequirementMap.put(req.getUniqueId(), req.getSequentialVersion(), req);
				}
			}
			
			if(!externalIds.isEmpty()) {
				// If the result holds several requirements with the same external id, the HashMap
				// keeps the last one.
				List<Requirement> requirements = requirementManager.getNewVersionByExternalIds(projectId, externalIds);
				for(Requirement requirement: requirements) {
					this.reqIds.add(requirement.getId());
					this.externalIdRequirementMap.put(requirement.getExternalId(), requirement);
				}
			}
		}
	}
	
	public void postValidateFieldMapping() {
		// Assignee and status indices are set only here, so postValidateFieldValueMapping relies
		// on this method having run first.
		reqIdIndex = assigneeIdIndex = statusIdIndex = reqExternalIdIndex = -1;
		if(reverseFieldMapping.containsKey("ID")) {
			reqIdIndex = sourceFields.indexOf(reverseFieldMapping.get("ID").get(0));
		}
		if(reverseFieldMapping.containsKey("REQ_EXTERNAL_ID")) {
			reqExternalIdIndex = sourceFields.indexOf(reverseFieldMapping.get("REQ_EXTERNAL_ID").get(0));
		}
		if(reverseFieldMapping.containsKey("REQ_ASSIGNEE")) {
			assigneeIdIndex = sourceFields.indexOf(reverseFieldMapping.get("REQ_ASSIGNEE").get(0));
		}
		if(reverseFieldMapping.containsKey("REQ_STATUS")) {
			statusIdIndex = sourceFields.indexOf(reverseFieldMapping.get("REQ_STATUS").get(0));
		}
	}
	
	/**
	 * Returns null for a blank key, a key that does not match, or a unique id and version pair
	 * that was not loaded. Because find only anchors at the start, trailing text after the closing
	 * brace is ignored.
	 */
	public Requirement getRequirementByRequirementKey(String reqKey) {

		if (Util.isNotNullOrBlank(reqKey)) {
			Matcher matcher = this.getRequirementMatcher(reqKey);
			if (matcher.find()) {
				Long uniqueId = Util.getLong(matcher.group(1));
				Integer version = Util.getInteger(matcher.group(2));
				// Both parts must match: with only version 3 of R12 loaded, "ABC-R12{2}" returns
				// null.
				return (Requirement)uniqueIdVersionRequirementMap.get(uniqueId, version);
			}
		}

		return null;
	}
	
	public Matcher getRequirementMatcher(String reqKey) {
		return pattern.matcher(reqKey);
	}
	
	@Override
	public boolean validateField(int lineNo, String sourceFieldName, GenericImporterField gif, String value, List<String> row) {
		// Only the ID field gets checks here; every other field passes this method.
		if(gif.getId().equals("ID")) {
			// Rows whose ID failed the pattern in preValidateFieldMapping are reported before any
			// lookup is tried.
			if(invalidIdRows.contains(lineNo)){
				this.addErrorLog(lineNo, sourceFieldName, gif, value, "Invalid Requirement Id");
				return false;
			}
			if(Util.isNotNullOrBlank(value)) {
				Requirement req = this.getRequirementByRequirementKey(value);
				if(req == null) {
					this.addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("Requirement with Id \"").append(value).append("\" not found.").toString());
					return false;
				}
				// A key found in the other table is rejected, so planned and unplanned
				// requirements cannot be updated through the wrong import.
				if(!req.getIsPlanned().equals(isPlanned)) {
					String str = (isPlanned?"a planned":"an unplanned");
					this.addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("Requirement with Id \"").append(value).append("\" is not ").append(str).append(" requirement.").toString());
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public void postValidateFieldValueMapping() throws RMsisException{		
		// Rows are extracted again here instead of taking them as a parameter, as
		// preValidateFieldMapping does.
		List<List<String>> rows = extractRows();
		
		if(statusIdIndex > -1) {
			List<String> sfs = reverseFieldMapping.get("REQ_STATUS");
			String sourceFieldName = sfs.get(0);
			GenericImporterField gif = fieldConf.get("REQ_STATUS");
			
			int count = rows.size();
			for (int i = 0; i < count; i++) {
				List<String> row = rows.get(i);
				int lineNo = i + 2;
				Requirement req = null;
				// When both indices are set, the external id lookup runs second and replaces the
				// result of the ID lookup.
				if(reqIdIndex > -1 && reqIdIndex < row.size()) {
					String reqKey = row.get(reqIdIndex);
					req = this.getRequirementByRequirementKey(reqKey);
				}
				
				if(reqExternalIdIndex > -1 && reqExternalIdIndex < row.size()) {
					req = getRequirementByExternalId(row.get(reqExternalIdIndex).trim());
				}
				Long sourceStatusId;
				
				// An existing requirement moves from its current status; a new row starts from the
				// default status for this table.
				if(req != null) {
					sourceStatusId = req.getRequirementStatusId();
				} else {
					sourceStatusId = this.defaultStatusId;
				}
				
				// Missing or blank status cells use the NULL_OR_BLANK_VALUE key, so the user's
				// value mapping for blanks still applies.
				String ts = ImporterConstants.NULL_OR_BLANK_VALUE;
				if(statusIdIndex < row.size()) {
					ts = row.get(statusIdIndex).trim();
					if(!Util.isNotNullOrBlank(ts)) {
						ts = ImporterConstants.NULL_OR_BLANK_VALUE;
					}
				}
				
				// Two steps: the source cell value maps to a target label through the user's value
				// mapping, then the label maps to a status id.
				String targetStatus = this.sourceTargetValueMap.get("REQ_STATUS").get(ts);
				Map<String,Long> statusHash = this.targetFieldHash.get("REQ_STATUS");
				Long targetStatusId = statusHash.get(targetStatus);
				
				// Rows that keep the same status, or whose status does not resolve on either side,
				// need no transition check.
				if(sourceStatusId == null || targetStatusId == null || sourceStatusId.equals(targetStatusId)) {
					continue;
				}
				// A source status with no entry in the transition map allows no move, so the else
				// branch logs an error.
				List<Long> validTransitions = transitionMap.get(sourceStatusId);
				
				if(validTransitions != null && validTransitions.contains(targetStatusId)) {
					if(this.isPlanned) {
						//check for assignee id
						Long assigneeId = null;
						// When assignee is mapped, the row's value decides it even if it is blank;
						// otherwise the existing requirement's assignee is used.
						if(assigneeIdIndex > -1) {
							String assigneeIdStr = ImporterConstants.NULL_OR_BLANK_VALUE;
							if(assigneeIdIndex < row.size()) {
								assigneeIdStr = row.get(assigneeIdIndex).trim();
								if(!Util.isNotNullOrBlank(assigneeIdStr)) {
									assigneeIdStr = ImporterConstants.NULL_OR_BLANK_VALUE;
								}
							}
							
							// The assignee value mapping exists only when an assignee mapping was
							// set up, which setTargetFieldValueHashAndValues allows only on the
							// planned table under a non-basic workflow.
							if(this.sourceTargetValueMap.get("REQ_ASSIGNEE") != null) {
								assigneeIdStr = this.sourceTargetValueMap.get("REQ_ASSIGNEE").get(assigneeIdStr);
								assigneeId = this.targetFieldHash.get("REQ_ASSIGNEE").get(assigneeIdStr);
							}
						} else if(req != null) {
							assigneeId = req.getAssigneeId();
						}
						// A transition into assigned, review or approved with no assignee is
						// logged as an error; other target statuses need no assignee.
						if(assigneeId == null) {
							List<String> mustAssigneeStatus = new ArrayList<String>();
							mustAssigneeStatus.add(SC.RPT_ASSIGNED);
							mustAssigneeStatus.add(SC.RPT_REVIEW);
							mustAssigneeStatus.add(SC.RPT_APPROVED);
							if(targetStatus != null && mustAssigneeStatus.contains(targetStatus)) {
								this.addErrorLog(
										lineNo, 
										sourceFieldName, 
										gif, 
										ts,
										new StringBuilder("Requirement must be assigned to someone, if status is \"").append(SC.RPT_ASSIGNED).append("\", \"").append(SC.RPT_REVIEW).append("\" or \"").append(SC.RPT_APPROVED).append("\"").toString());
							}
						}
						
					}	
				} else {
					this.addErrorLog(
							lineNo, 
							sourceFieldName, 
							gif, 
							ts,
							"Workflow transition not defined for this operation.");
				}
			}
		}
	}
	
	private Requirement getRequirementByExternalId(String externalId) {
		if(Util.isNotNullOrBlank(externalId)) {
			return externalIdRequirementMap.get(externalId);
		}
		return null;
	}
	private int reqExternalIdIndex = -1;
	Map<String, Requirement> externalIdRequirementMap = new HashMap<String, Requirement>();
	/**
	 * The row map is keyed by target field id; an ID mapping takes precedence over external id,
	 * and null is returned when neither is mapped.
	 */
	public Requirement getRequirement(Map<String, Object> row) {
		if(reqIdIndex > -1) {
			return this.getRequirementByRequirementKey((String)row.get("ID"));
		}
		
		if(reqExternalIdIndex > -1) {
			return this.getRequirementByExternalId((String)row.get("REQ_EXTERNAL_ID"));
		}
		
		return null;
	}
}
