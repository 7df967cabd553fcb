/*
 * Imports test cases and their test steps for one project from an uploaded CSV file, on top of the
 * shared CSV importer base class. The constructor builds a pattern for test case keys from the
 * project key. init loads category choices and custom field settings. basicFieldMappingValidation
 * checks which target attributes are mapped. preValidateFieldMapping scans the rows, loads the
 * test cases and steps they refer to into lookup maps, and must run before getTestCase or
 * validateField, because it sets the column indexes those read. importData hands the whole
 * importer to the test case manager.
 */
package com.bravevex.rmsis.importer;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseManager;

import java.io.Serializable;
import java.util.ArrayList;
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

public class TestCaseImporter extends CSVImporter implements Importer, Serializable {
	/**
	 * Ids of existing test cases matched by key or external id; cleared and refilled by each
	 * preValidateFieldMapping call.
	 */
	public Set<Long> tcIds = new HashSet<Long>();
	/**
	 * Step ids read from the TS_ID column, kept as a list so repeats stay; taken only from rows
	 * whose test case key or external id is non-blank.
	 */
	public List<Long> tctsIds = new ArrayList<Long>();
	
	public Map<Long, String> fieldTypeHash = null;
	public List<CustomField> cfs = null;
	public List<CustomField> tsCFs = null;
	
	Long orgId;
	Long projectId;
	String projectKey;
	
	String patternString = null;
    Pattern pattern = null;
    
    List<Integer> invalidIdRows = new ArrayList<Integer>();
	
	/**
	 * Maps (unique id, version) to the existing test case, so a key picks one exact version.
	 */
	MultiKeyMap uniqueIdVersionTestCaseMap = new MultiKeyMap();
	/**
	 * Maps external id to the existing test case.
	 */
	Map<String,TestCase> externalIdTestCaseMap = new HashMap<String,TestCase>();
	/**
	 * Maps (test case id, step id) to an existing step.
	 */
	MultiKeyMap tcIdtctsIdTestCaseTestStepMap = new MultiKeyMap();
	
	/**
	 * Source column positions of the ID, TC_EXTERNAL_ID and TS_ID targets, or -1 when unmapped;
	 * set in preValidateFieldMapping.
	 */
	int tcIdIndex = -1;
	int tcExternalIdIndex = -1;
	int tsIdIndex = -1;
	
	private TestCaseManager testCaseManager;
	
	private TestCaseCategoryManager testCaseCategoryManager;
	
	private ProjectCustomFieldManager projectCustomFieldManager;
	
	private FieldTypeManager fieldTypeManager;
	
	private FieldOptionManager fieldOptionManager;
	
	private SecurityHelper security;
	
	/**
	 * Target ids that count as step fields; empty until init runs, so hasTestStepsMapped returns
	 * false before that.
	 */
	private List<String> testStepFieldNames = new ArrayList<String>();

	public TestCaseImporter(Long orgId, Long projectId,
			String tableName, MultipartFile mFile,
			ProjectManager projectManager,
			TestCaseManager testCaseManager,
			TestCaseCategoryManager testCaseCategoryManager,
			ProjectCustomFieldManager projectCustomFieldManager,
			FieldTypeManager fieldTypeManager,
			FieldOptionManager fieldOptionManager,
			SecurityHelper security, 
			ConfigManager configManager) 
			throws RMsisException {
		super(mFile, tableName, configManager.getCSVColumnSeperatorChar());
		this.orgId = orgId;
		this.projectId = projectId;
		this.projectKey = projectManager.get(projectId).getProjectKey();
		// Test case key: <projectKey>-T<uniqueId> {<version>}
		patternString = "^" + projectKey + "-T(\\d+)\\s*\\{(\\d+)\\}";
		pattern = Pattern.compile(patternString);
		this.testCaseManager = testCaseManager;
		this.testCaseCategoryManager = testCaseCategoryManager;
		this.projectCustomFieldManager = projectCustomFieldManager;
		this.fieldTypeManager = fieldTypeManager;
		this.fieldOptionManager = fieldOptionManager;
		this.security = security;
	}
	
	@Override
	public void init() throws RMsisException {
		// Categories are set up first, then custom fields; the custom field step also fills
		// testStepFieldNames.
		this.setTargetFieldValueHashAndValues();
		this.addCustomFieldConf();
	}
	
	private void setTargetFieldValueHashAndValues() throws RMsisException {
		Map<String,Long> categoryHash = new HashMap<String,Long>();
		// Categories are remapped with the "name" and "label" keys; categoryHash is passed in and
		// stored next to the list under TC_CATEGORY.
		List<Map> categoryListMap = Util.getReMappedDomainHashMap((Collection)this.testCaseCategoryManager.getTestCaseCategoryListByProjectId(this.projectId), "name", "label", categoryHash);
		this.targetFieldValueMap.put("TC_CATEGORY", categoryListMap);
		this.targetFieldHash.put("TC_CATEGORY", categoryHash);
	}
	
	public Long getProjectId(){
		return this.projectId;
	}

	@Override
	public void importData() throws RMsisException {
		// The manager gets the importer itself, so the maps and id sets filled during validation
		// go with it.
		this.testCaseManager.importMap(this);
	}

	@Override
	public void basicFieldMappingValidation() {
		// Keys are target attribute ids, values the source columns mapped to them.
		Map<String, List<String>> map = this.reverseFieldMapping.getMap();
		
		if(!map.isEmpty()) {
			GenericImporterField id = this.fieldConf.get("ID");
			GenericImporterField externalId = this.fieldConf.get("TC_EXTERNAL_ID");
			GenericImporterField tsId = this.fieldConf.get("TS_ID");
			
			// ID and TC_EXTERNAL_ID both identify an existing test case, so only one of them may
			// be mapped.
			if((map.get("ID") != null) && (map.get("TC_EXTERNAL_ID") != null)) {
				this.hasErrors = true;
				this.error = new StringBuilder("Only one attribute is allowed to map from \"").append(id.getFieldName()).append("\" and \"").append(externalId.getFieldName()).append("\"").toString();
			} else if(map.get("ID") == null && map.get("TC_NAME") == null && map.get("TC_EXTERNAL_ID") == null) {
				GenericImporterField summary = this.fieldConf.get("TC_NAME");
				this.hasErrors = true;
				this.error = new StringBuilder("Target attribute \"").append(summary.getFieldName()).append("\" must be mapped if target attribute \"").append(id.getFieldName()).append("\" or target attribute \"").append(externalId.getFieldName()).append("\" is not mapped to any source attribute.").toString();
			}

			// Reads testStepFieldNames, so init must have run.
			boolean hasTestStepsMapped = this.hasTestStepsMapped();
			
			if(hasTestStepsMapped) {
				// Some step field is mapped but neither TS_ID nor TS_ACTION; the else branch
				// reports that TS_ACTION is needed.
				if(this.reverseFieldMapping.containsKey("TS_ID") || this.reverseFieldMapping.containsKey("TS_ACTION")) {
					// A step id can only be looked up within a known test case, so TS_ID needs ID
					// or TC_EXTERNAL_ID.
					if((map.get("TS_ID") != null) && (map.get("ID") == null) && (map.get("TC_EXTERNAL_ID") == null)) {
						this.hasErrors = true;
						// Messages build up with "<br/>" between them, so an earlier mapping error
						// is kept.
						if(this.error == null) {
							this.error = "";
						} else {
							this.error += "<br/>";
						}
						this.error += new StringBuilder("If target attribute \"").append(id.getFieldName()).append("\" or \"").append(externalId.getFieldName()).append("\" is not mapped, then target attribute \"").append(tsId.getFieldName()).append("\" cannnot be mapped to any source attribute.").toString();
					}
				} else {
					GenericImporterField action = this.fieldConf.get("TS_ACTION");
					this.hasErrors = true;
					
					if(this.error == null) {
						this.error = "";
					} else {
						this.error += "<br/>";
					}
					this.error += new StringBuilder("Target attribute \"").append(action.getFieldName()).append("\" must be mapped if target attribute \"").append(tsId.getFieldName()).append("\" is not mapped to any source attribute.").toString();
				}
			}
		}
	}	
	
	@Override
	public void preValidateFieldMapping(List<List<String>> rows) throws RMsisException {
		tcIdIndex = -1;
		tcExternalIdIndex = -1;
		tsIdIndex = -1;
		
		if(this.reverseFieldMapping.containsKey("ID")) {
			// Only the first source column mapped to each target is used; indexOf gives -1 if that
			// column is absent.
			tcIdIndex = this.sourceFields.indexOf((String)this.reverseFieldMapping.get("ID").get(0));
		}
		if(this.reverseFieldMapping.containsKey("TC_EXTERNAL_ID")) {
			tcExternalIdIndex = this.sourceFields.indexOf((String)this.reverseFieldMapping.get("TC_EXTERNAL_ID").get(0));
		}
		if(this.reverseFieldMapping.containsKey("TS_ID")) {
			tsIdIndex = this.sourceFields.indexOf((String)this.reverseFieldMapping.get("TS_ID").get(0));
		}
		
		// State from an earlier call is cleared so that repeated validation does not mix results.
		invalidIdRows.clear();
		
		uniqueIdVersionTestCaseMap.clear();
		tcIdtctsIdTestCaseTestStepMap.clear();
		
		tcIds.clear();
		tctsIds.clear();
		
		Set<Long> uniqueIds = new HashSet<Long>();
		Set<String> externalIds = new HashSet<String>();
		
		if(tcIdIndex > -1 || tcExternalIdIndex > -1) {
			String uniqueId;
			// The ID column wins; TC_EXTERNAL_ID is scanned only when ID is unmapped.
			int index = tcIdIndex;
			
			if(index == -1) {
				index = tcExternalIdIndex;
			}
			
			if(index >= 0) {
				Matcher matcher = null;
				int count = rows.size();
				List<String> row;
				
				for(int i=0; i<count; i++) {
					row = rows.get(i);
					
					if(!isBlankRow(row)) {
						if((index < row.size()) && Util.isNotNullOrBlank((String)row.get(index))) {
							if(tcIdIndex > -1) {
								String tcKey = row.get(index).trim();
								
								// matches needs the whole cell to fit, so "ABC-T12 {3}x" is
								// recorded as invalid even though find alone would accept it.
								if(tcKey.matches(this.patternString)) {
									matcher = pattern.matcher(tcKey);
									
									if(matcher.find()) {
										// Only the unique id is collected here; the version is
										// applied later through the (unique id, version) map.
										uniqueId = matcher.group(1);
										uniqueIds.add(Util.getLong(uniqueId));
									}
								} else {
									// line number in the file: 1-based, after the header row
									invalidIdRows.add(i+2);
								}
							} else {
								externalIds.add(row.get(index).trim());
							}
							// TS_ID is read only on rows with a non-blank identifier and only if
							// its column exists in the row.
							if(tsIdIndex > -1 && tsIdIndex < row.size() && Util.isNotNullOrBlank((String)row.get(tsIdIndex))) {
								this.tctsIds.add(Util.getLong(row.get(tsIdIndex).trim()));
							}
						}
					}
				}
			}
			
			if(!uniqueIds.isEmpty()) {
				List<TestCase> tcs = testCaseManager.getByUniqueIds(projectId, uniqueIds);
				
				for(TestCase tc: tcs) {
					this.tcIds.add(tc.getId());
					uniqueIdVersionTestCaseMap.put(tc.getUniqueId(), tc.getVersion(), tc);
				}
			}
			
			if(!externalIds.isEmpty()) {
				List<TestCase> tcs = testCaseManager.getByExternalIds(projectId, externalIds);
				
				for(TestCase tc: tcs) {
					this.tcIds.add(tc.getId());
					externalIdTestCaseMap.put(tc.getExternalId(), tc);
				}
			}
			
			if(!this.tctsIds.isEmpty()) {
				// Loads every step of all matched test cases, not only the ids named in the file;
				// this runs only when at least one TS_ID value was read.
				Map<Long,List<TestCaseTestStep>> tcIdTestCaseTestStepsListMap = testCaseManager.getTestCaseIdTestCaseTestStepListMapByTestCaseIds(this.tcIds, new ArrayList<Long>(), new ArrayList<Long>());
				// This local set hides the tcIds field within this block.
				Set<Long> tcIds =  tcIdTestCaseTestStepsListMap.keySet();
				List<TestCaseTestStep> tctss = null;
				
				for(Long tcId: tcIds) {
					tctss = tcIdTestCaseTestStepsListMap.get(tcId);
					
					for(TestCaseTestStep tcts: tctss) {
						this.tcIdtctsIdTestCaseTestStepMap.put(tcId, tcts.getId(), tcts);
					}
				}
			}
		}
	}
	
	@Override
	public void postValidateFieldMapping() {
	}
	
	/**
	 * Variant for rows already keyed by target id; the list variant below reads cells by column
	 * index.
	 */
	public TestCase getTestCase(Map<String, Object> row) {
		if(tcIdIndex > -1) {
			return getTestCaseByTestCaseKey((String)row.get("ID"));
		} else if(tcExternalIdIndex > -1) {
			return getTestCaseByExternalId((String)row.get("TC_EXTERNAL_ID"));
		}
		
		return null;
	}
	
	public TestCase getTestCase(List<String> row) {
		if(tcIdIndex > -1) {
			// Short rows give null instead of an index error, and a null key yields null.
			return getTestCaseByTestCaseKey(tcIdIndex < row.size() ? row.get(tcIdIndex) : null);
		} else if(tcExternalIdIndex > -1) {
			return getTestCaseByExternalId(tcExternalIdIndex < row.size() ? row.get(tcExternalIdIndex) : null);
		}
		
		return null;
	}
	
	public TestCase getTestCaseByExternalId(String externalId) {
		if(Util.isNotNullOrBlank(externalId)) {
			return externalIdTestCaseMap.get(externalId);
		} else {
			return null;
		}
	}
	
	public TestCase getTestCaseByTestCaseKey(String testCaseKey) {
		if(Util.isNotNullOrBlank(testCaseKey)) {
			// Uses find with the leading anchor, so the key must start with the project prefix,
			// but trailing text after the version is ignored.
			Matcher matcher = this.getTestCaseMatcher(testCaseKey);
			
			if(matcher.find()) {
				Long uniqueId = Util.getLong(matcher.group(1));
				Integer version = Util.getInteger(matcher.group(2));
				// Null when no loaded test case has this unique id and version.
				TestCase tc = (TestCase)uniqueIdVersionTestCaseMap.get(uniqueId, version);
				
				return tc;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public Matcher getTestCaseMatcher(String testCaseKey) {
		return this.pattern.matcher(testCaseKey);
	}

	@Override
	public boolean validateField(
			int lineNo, 
			String sourceFieldName, 
			GenericImporterField gif,
			String value, 
			List<String> row
			) {
		if(gif.getId().equals("ID")) {
			if(this.invalidIdRows.contains(lineNo)) {
				addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("Invalid TestCase ").append(gif.getFieldName()).toString());
				return false;
			} else {
				TestCase tc = this.getTestCaseByTestCaseKey(value);
				
				// A blank ID passes; only a non-blank key with no matching test case fails.
				if(Util.isNotNullOrBlank(value) && tc == null) {
					addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("TestCase with ").append(gif.getFieldName()).append(" \"").append(value).append("\" not found.").toString());
					return false;
				}
			}
		} else if(gif.getId().equals("TS_ID")) {
			if(Util.isNotNullOrBlank(value)) {
				boolean showError = false;
				// The owning test case comes from the same row's ID or external id cell.
				TestCase tc = this.getTestCase(row);
				
				if(tc != null) {
					// Looked up by (test case id, step id); the step's own test case id is
					// compared as well.
					TestCaseTestStep tcts = (TestCaseTestStep)this.tcIdtctsIdTestCaseTestStepMap.get(tc.getId(), Util.getLong(value.trim()));
					
					if(tcts == null || !tc.getId().equals(tcts.getTestCaseId())) {
						showError = true;
					}
				} else {
					showError = true;
				}
				
				if(showError) {
					// When an identifier column is mapped but both cells are blank, the more
					// specific message is logged instead of "not found".
					if(this.tcIdIndex > -1 || this.tcExternalIdIndex > -1) {
						String id = null;
						String externalId = null;
						
						if(this.tcIdIndex > -1 && this.tcIdIndex < row.size()) {
							id = row.get(this.tcIdIndex);
						}
						if(this.tcExternalIdIndex > -1 && this.tcExternalIdIndex < row.size()) {
							externalId = row.get(this.tcExternalIdIndex);
						}
						
						if(!Util.isNotNullOrBlank(id) && !Util.isNotNullOrBlank(externalId)) {
							GenericImporterField idField = this.fieldConf.get("ID");
							GenericImporterField externalIdField = this.fieldConf.get("TC_EXTERNAL_ID");
							
							addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("\"").append(idField.getFieldName()).append("\" or \"").append(externalIdField.getFieldName()).append("\" both are not specified.").toString()); 
							return false;
						}
					}
					
					addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("TestStep with ").append(gif.getFieldName()).append(" \"").append(value).append("\" not found in test case.").toString());
					
					return false;
				}
			}
		}
		
		return true;
	}

	@Override
	public void postValidateFieldValueMapping() throws RMsisException {
		
	}
	
	public boolean isBlankTestStepRow(Map<String,Object> row) {
		// With TS_ACTION mapped, a blank action marks the step part of the row as empty; otherwise
		// a missing TS_ID does.
		if(reverseFieldMapping.containsKey("TS_ACTION")) {
			String action = Util.getString(row.get("TS_ACTION"));
			
			if(action == null || action.trim().equals("")) {
				return true;
			}
		} else {
			Long id = Util.getLong(row.get("TS_ID"));
			
			if(id == null) {
				return true;
			}
		}

		return false;
	}
	
	public boolean hasTestStepsMapped() {
		// True as soon as any built-in step field or step custom field is mapped.
		for(String testStepFieldName: this.testStepFieldNames) {
			if(this.reverseFieldMapping.containsKey(testStepFieldName)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void addCustomFieldConf() throws RMsisException {
		this.fieldTypeHash = this.fieldTypeManager.getIdNameHash();
		this.cfs = this.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(this.orgId, this.projectId, "TESTCASE");
		this.tsCFs = this.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(this.orgId, this.projectId, "TESTSTEP");
		this.fieldTypeHash = this.fieldTypeManager.getIdNameHash();
		List<FieldOption> fos = this.fieldOptionManager.getAll();
		List<Map> foListMap = Util.makeFieldOptionHierarchy(Util.getDomainHashMap((Collection)fos), null);
		
		// Both permission flags are passed to the base class along with each custom field list.
		boolean manageLocalCustomFieldsPermission = this.security.hasPermission(this.projectId, Permission.MANAGE_PROJECT_CUSTOM_FIELDS);
		boolean manageGlobalCustomFieldsPermission = this.security.hasOrgPermission(this.orgId, Permission.MANAGE_GLOBAL_CUSTOM_FIELDS);
		
		// Step custom fields are registered with the step prefix, test case custom fields with an
		// empty prefix.
		this.addCustomFieldConf(SimpleConstants.TS_FIELD_NAME_PREFIX, tsCFs, this.fieldTypeHash, foListMap, manageLocalCustomFieldsPermission, manageGlobalCustomFieldsPermission);
		this.addCustomFieldConf("", cfs, this.fieldTypeHash, foListMap, manageLocalCustomFieldsPermission, manageGlobalCustomFieldsPermission);
	
		// Rebuilt on each init, so calling it again does not add entries twice.
		this.testStepFieldNames.clear();
		this.testStepFieldNames.add("TS_ID");
		this.testStepFieldNames.add("TS_ACTION");
		this.testStepFieldNames.add("TS_EXPECTED_RESULTS");
		
		// Each enabled step custom field name is added, so mapping one of them also counts as
		// mapping test steps.
		for(CustomField tsCF : this.tsCFs) {
			this.testStepFieldNames.add(tsCF.getFieldName());
		}
	}
}
