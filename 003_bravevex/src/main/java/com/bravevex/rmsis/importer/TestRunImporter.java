/*
 * Checks and imports a CSV of results for one existing test run. The constructor builds a regex
 * from the project key, and init loads the status values that the status columns accept.
 * preValidateFieldMapping then makes one pass over the rows and fills caches: the test cases each
 * row refers to, kept only if they belong to the run, and the step ids of the run's test cases.
 * validateField and getTestCase read only these caches, so init and preValidateFieldMapping must
 * run first. importData passes the importer to TestCycleManager.importMap.
 */
package com.bravevex.rmsis.importer;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestCycleTestCaseDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.MultiKeyMap;
import org.springframework.web.multipart.MultipartFile;

public class TestRunImporter extends CSVImporter implements Importer, Serializable{
	
	private ProjectManager projectManager;
	
	private TestCycleManager testCycleManager;
	
	private TestCaseManager testCaseManager;
	
	private TestCaseStatusManager testCaseStatusManager;
	
	private TestCycleTestCaseDao testCycleTestCaseDao;
	
	private TestCaseTestStepDao testCaseTestStepDao;
	
	/**
	 * projectId limits the test case lookups, and testRunId limits which cases and steps count as
	 * found.
	 */
	Long projectId;
	
	Long testRunId;
	
	String projectKey;
	
	/**
	 * For key "ABC", the regex accepts "ABC-T12 {3} *": group 1 is unique id 12 and group 2 is
	 * version 3.
	 */
	String patternString=null;
	Pattern pattern=null;
	
	/**
	 * Holds the line numbers of rows whose ID cell failed the full-string match; validateField
	 * checks the lineNo it receives against these values.
	 */
	List<Integer> invalidIdRows=new ArrayList<Integer>();
	
	MultiKeyMap uniqueIdVersionTestCaseMap = new MultiKeyMap();
	Map<String, TestCase> externalIdTestCaseMap = new HashMap<String, TestCase>();
	
	/**
	 * Both step maps are keyed by step id, so a TS_ID can be checked for existence and for
	 * ownership by the row's test case.
	 */
	Map<Long, Boolean> tctsIdExistence = new HashMap<Long, Boolean>();
	
	private Map<Long, Long> tctsIdTestCaseIdMap = new HashMap<Long, Long>();
	
	public List<Long> tcIds = new ArrayList<Long>();
	
	private List<String> testStepFieldNames = new ArrayList<String>();
	
	/**
	 * Each column index stays -1 while its field is unmapped; getTestCase uses this to pick
	 * between key lookup and external id lookup.
	 */
	int tcIdIndex = -1;
	int tcExternalIdIndex = -1;
	int tsIdIndex = -1;
	
	public TestRunImporter(Long projectId, Long testRunId, String tableName, MultipartFile mFile, ProjectManager projectManager, TestCaseManager testCaseManager, TestCycleManager testCycleManager, TestCaseStatusManager testCaseStatusManager, TestCycleTestCaseDao testCycleTestCaseDao, TestCaseTestStepDao testCaseTestStepDao, ConfigManager configManager) throws RMsisException {
		super(mFile, tableName, configManager.getCSVColumnSeperatorChar());
		
		this.projectId = projectId;
		
		// A null run id records a global error, but construction still goes on.
		if(testRunId == null) {
			setGlobalError("Test Run Id is required.");
		}
		
		this.testRunId = testRunId;
		
		Project project = projectManager.get(projectId);
		projectKey = project.getProjectKey();
		
		patternString = new StringBuilder("^").append(projectKey).append("-T(\\d+)\\s*\\{(\\d+)\\}\\s*\\*?").toString();
		
		pattern = Pattern.compile(patternString);
		
		this.projectManager = projectManager;
		this.testCaseManager = testCaseManager;
		this.testCycleManager = testCycleManager;
		this.testCaseStatusManager = testCaseStatusManager;
		this.testCycleTestCaseDao = testCycleTestCaseDao;
		this.testCaseTestStepDao = testCaseTestStepDao;
	}
	
	@Override
	public void init() throws RMsisException {
		
		setTargetFieldValueHashAndValues();
		
		addCustomFieldConf();
	}

	/**
	 * hasTestStepsMapped stays false until this list is filled by init.
	 */
	private void addCustomFieldConf() throws RMsisException {
		
		testStepFieldNames.clear();
		
		testStepFieldNames.add("TS_ID");
		testStepFieldNames.add("TS_ACTUAL_RESULTS");
		testStepFieldNames.add("TS_STATUS");
		
	}

	/**
	 * TC_STATUS and TS_STATUS share one value list and one hash, filled by
	 * Util.getReMappedDomainHashMap, so both columns accept the same statuses.
	 */
	private void setTargetFieldValueHashAndValues() throws RMsisException {

		this.targetFieldValueMap.clear();

		Map<String, Long> statusHash = new HashMap<String, Long>();
		List<Map> statusListMap = Util.getReMappedDomainHashMap(testCaseStatusManager.getAll(), "name", "label", statusHash);
		
		this.targetFieldValueMap.put("TC_STATUS", statusListMap);
		this.targetFieldValueMap.put("TS_STATUS", statusListMap);
		
		this.targetFieldHash.put("TC_STATUS", statusHash);
		this.targetFieldHash.put("TS_STATUS", statusHash);
	}
	
	public Long getProjectId() {
		return projectId;
	}

	public Long getTestRunId() {
		return testRunId;
	}
	
	public void importData() throws RMsisException {
		
		this.testCycleManager.importMap(this);
	}

	@Override
	public void basicFieldMappingValidation() {
		// Runs only once some mapping exists. It then requires exactly one of ID and
		// TC_EXTERNAL_ID to be mapped, since the lookups use a single key column.
		Map<String, List<String>> map = reverseFieldMapping.getMap();
		
		if(map.size() >0) {
			GenericImporterField id = fieldConf.get("ID");
			GenericImporterField externalId = fieldConf.get("TC_EXTERNAL_ID");

			if(map.get("ID") == null && map.get("TC_EXTERNAL_ID") == null) {
				hasErrors = true;
				error = new StringBuilder("Please map one of the attributes (\"").append(id.getFieldName()).append("\", \"").append(externalId.getFieldName()).append("\") to source attributes.").toString();
			}
			
			if(map.get("ID") != null && map.get("TC_EXTERNAL_ID") != null) {
				hasErrors = true;
				error = new StringBuilder("Only one attribute is allowed to map from (\"").append(id.getFieldName()).append("\", \"").append(externalId.getFieldName()).append("\")").toString();
			}
		}
	}

	@Override
	public void preValidateFieldMapping(List<List<String>> rows) throws RMsisException {
		// The indexes are reset on every call, so a changed mapping does not leave a stale column
		// in use.
		tcIdIndex = -1;
		tcExternalIdIndex = -1;
		tsIdIndex = -1;
		
		if(reverseFieldMapping.containsKey("ID")) {
			tcIdIndex = sourceFields.indexOf(reverseFieldMapping.get("ID").get(0));
		}
		
		if(reverseFieldMapping.containsKey("TC_EXTERNAL_ID")) {
			tcExternalIdIndex = sourceFields.indexOf(reverseFieldMapping.get("TC_EXTERNAL_ID").get(0));
		}
		
		if(reverseFieldMapping.containsKey("TS_ID")) {
			tsIdIndex = sourceFields.indexOf(reverseFieldMapping.get("TS_ID").get(0));
		}

		invalidIdRows.clear();
		
		uniqueIdVersionTestCaseMap.clear();
		
		tcIds.clear();
		
		Set<Long> uniqueIds = new HashSet<Long>();
		Set<String> externalIds = new HashSet<String>();

		if(tcIdIndex > -1 || tcExternalIdIndex > -1) {
			
			// ID wins over TC_EXTERNAL_ID, although basicFieldMappingValidation rejects mapping
			// both.
			int index = tcIdIndex;
			
			if(index == -1) {
				index = tcExternalIdIndex;
			}
			
			if(index >= 0) {
				int count = rows.size();

				for(int i=0; i<count; i++) {
					List<String> row = rows.get(i);
					
					if(isBlankRow(row)) continue;

					// A short row, or a blank key cell, adds neither an id nor an invalid-row
					// entry.
					if(index >= row.size() || !Util.isNotNullOrBlank(row.get(index))) {
						continue;
					}
					
					if(tcIdIndex > -1) {
						String tcKey = row.get(index).trim();

						// matches() needs the whole trimmed cell to fit the regex, so
						// "ABC-T12{3}x" is counted as invalid here.
						if(tcKey.matches(patternString)) {
							Matcher matcher = pattern.matcher(tcKey);

							if(matcher.find()) {
								String uniqueId = matcher.group(1);
								String version = matcher.group(2);

								uniqueIds.add(Util.getLong(uniqueId));
							}
						} else {
							// line number in the file: header row plus 1-based numbering
							invalidIdRows.add((i+2));
						}
					} else {
						externalIds.add(row.get(index).trim());
					}
				}
			}
			
			// Test cases found by key or external id are dropped unless this list contains them,
			// so validateField later reports them as "not found in this test run".
			List<Long> runTcIds = testCycleTestCaseDao.getTestCaseIdsByTestRunId(testRunId);
			
			if(uniqueIds.size() > 0) {
				List<TestCase> tcs = testCaseManager.getByUniqueIds(projectId, uniqueIds);
				int count = tcs.size();
				
				for(int i=0; i<count; i++) {
					TestCase tc = tcs.get(i);
					if(!runTcIds.contains(tc.getId())) continue;
					tcIds.add(tc.getId());
					// Cases are keyed by unique id and version together, so "ABC-T12{3}" and
					// "ABC-T12{4}" resolve to different test cases.
					uniqueIdVersionTestCaseMap.put(tc.getUniqueId(), tc.getVersion(), tc);
				}
			}

			if(externalIds.size() > 0) {
				List<TestCase> tcs = testCaseManager.getByExternalIds(projectId, externalIds);
				int count = tcs.size();
				
				for(int i=0; i<count; i++) {
					TestCase tc = tcs.get(i);
					if(!runTcIds.contains(tc.getId())) continue;
					tcIds.add(tc.getId());
					externalIdTestCaseMap.put(tc.getExternalId(), tc);
				}
			}
			
			// Steps are loaded only if one of TS_ID, TS_ACTUAL_RESULTS or TS_STATUS is mapped.
			// They come from every test case in the run, not only those named in the file.
			if(hasTestStepsMapped()) {
				tctsIdExistence.clear();
				tctsIdTestCaseIdMap.clear();
				
				if(runTcIds.size()>0) {
					for(TestCaseTestStep tcts : testCaseTestStepDao.getByTestCaseIds(runTcIds, false, null)) {
						tctsIdExistence.put(tcts.getId(), true);
						tctsIdTestCaseIdMap.put(tcts.getId(), tcts.getTestCaseId());
					}
				}
			}
		}
	}

	@Override
	public void postValidateFieldMapping() {
		
	}
	
	/**
	 * The map-row form reads cells by field id, while the list-row form reads them by source
	 * column index.
	 */
	public TestCase getTestCase(Map<String, Object> row) {
		if(tcIdIndex > -1) {
			return getTestCaseByTestCaseKey((String) row.get("ID"));
		} else if(tcExternalIdIndex > -1) {
			return getTestCaseByExternalId((String) row.get("TC_EXTERNAL_ID"));
		}
		return null;
	}
	
	public TestCase getTestCase(List<String> row) {
		if(tcIdIndex > -1) {
			// A row shorter than the key column gives null, and the lookup then returns null.
			return getTestCaseByTestCaseKey(tcIdIndex < row.size() ? row.get(tcIdIndex) : null);
		} else if(tcExternalIdIndex > -1) {
			return getTestCaseByExternalId(tcExternalIdIndex < row.size() ? row.get(tcExternalIdIndex) : null);
		}
		return null;
	}
	
	public TestCase getTestCaseByExternalId(String externalId) {
		if(Util.isNotNullOrBlank(externalId)) {
			return externalIdTestCaseMap.get(externalId);
		}
		return null;
	}
	
	/**
	 * find() with the ^ anchor parses the key, then the (unique id, version) pair selects the
	 * cached case. A key missing from the cache returns null.
	 */
	public TestCase getTestCaseByTestCaseKey(String testCaseKey) {
		if(Util.isNotNullOrBlank(testCaseKey)) {
			Matcher matcher = getTestCaseMatcher(testCaseKey);

			if(matcher.find()) {
				Long uniqueId = Util.getLong(matcher.group(1));
				Integer version = Util.getInteger(matcher.group(2));
				return (TestCase) uniqueIdVersionTestCaseMap.get(uniqueId, version);
			}
		}
		return null;
	}
	
	public Matcher getTestCaseMatcher(String testCaseKey) {
		return pattern.matcher(testCaseKey);
	}

	@Override
	public boolean validateField(int lineNo, String sourceFieldName, GenericImporterField gif, String value, List<String> row) {
		
		if((gif.getId().equals("ID") || gif.getId().equals("TC_EXTERNAL_ID"))) {
			// A row already marked invalid gets the format error instead of a not-found error.
			if(gif.getId().equals("ID") && invalidIdRows.contains(lineNo)) {
				addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("Invalid Test case with ").append(gif.getFieldName().toLowerCase()).append(" \"").append(value).append("\".").toString());
				return false;
			}
			
			TestCase tc = null;
			if(gif.getId().equals("ID")) {
				tc = getTestCaseByTestCaseKey(value);
			} else if(gif.getId().equals("TC_EXTERNAL_ID")) {
				tc = getTestCaseByExternalId(value);
			}
			if(tc == null) {
				addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("Test case with ").append(gif.getFieldName().toLowerCase()).append(" \"").append(value).append("\" not found in this test run.").toString());
				return false;
			}
		} else if(gif.getId().equals("TS_ID") && Util.isNotNullOrBlank(value)) {
			boolean showError = false;
			
			TestCase tc = getTestCase(row);
			
			if(tc != null) {
				Boolean hasTSinTR = tctsIdExistence.get(Util.getLong(value.trim()));
				
				// A null result means the step id is not among the run's steps. The equals check
				// then rejects a step that belongs to another test case in the same run.
				if(hasTSinTR == null || !tc.getId().equals(tctsIdTestCaseIdMap.get(Util.getLong(value.trim())))) {
					showError = true;
				}
			} else {
				showError = true;
			}
			
			if(showError) {
				addErrorLog(lineNo, sourceFieldName, gif, value, new StringBuilder("TestStep with ").append(gif.getFieldName()).append(" \"").append(value).append("\" not found in test run.").toString());
				return false;	
			}
		}
		
		return true;
	}
	
	public boolean hasTestStepsMapped() {
		int count = testStepFieldNames.size();
		
		for(int i=0; i<count; i++) {
			if(reverseFieldMapping.containsKey(testStepFieldNames.get(i))) {
				return true;
			}
		}
		
		return false;
	}

	public void postValidateFieldValueMapping() throws RMsisException {
		
		
	}
	
	/**
	 * A row counts as having no step whenever Util.getLong gives null for its TS_ID value.
	 */
	public boolean isBlankTestStepRow(Map<String, Object> row) {
		
		Long id = Util.getLong(row.get("TS_ID"));
		
		if(id == null) {
			return true;
		}
		
		return false;
	}
}
