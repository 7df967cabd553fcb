/*
 * Builds test case keys and maps in the same shape as the requirement helpers, using -T keys. It
 * also picks a test case status from test step statuses by checking a list of ANY/ALL rules in
 * order.
 */
package com.bravevex.utils;

import com.bravevex.rmsis.model.TestCase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCUtils {
	
	private TCUtils() {
	}
	
    public static String getTestCaseKey(String projectKey, Long uniqueId) {
    	// Project key ABC and unique id 7 give ABC-T7.
    	return new StringBuilder(String.valueOf(projectKey)).append("-T").append(uniqueId).toString();
    }
	
    public static String getFullTestCaseKey(TestCase tc) {
    	return new StringBuilder(String.valueOf(tc.getKey())).append(" {").append(tc.getVersion()).append("}").toString();
    }
    
	public static Map<String, Object> getTestCaseIdMap(TestCase tc) {
		Map<String, Object> tcMap = new HashMap<String, Object>();
		tcMap.put("id", tc.getId());
		tcMap.put("uniqueId", tc.getUniqueId());
		tcMap.put("testCaseKey", tc.getKey());
		tcMap.put("version", tc.getVersion());
		return tcMap;
	}

    public static Map<String, Object> getTestCaseLinkHashMap(TestCase tc) {
		Map<String, Object> tcMap = getTestCaseIdMap(tc);
		// The key is stored under both testCaseKey and key.
		tcMap.put("key", tc.getKey());
		tcMap.put("summary", tc.getSummary());
    	
		return tcMap;
    }

	public static List<Map<String, Object>> getTestCasesLinkHashMap(List<TestCase> tcs) {
    	List<Map<String, Object>> tcsMap = new ArrayList<Map<String, Object>>();
    	if(tcs == null || tcs.isEmpty()){
    		return tcsMap;
    	}
    	for (TestCase tc : tcs) {
    		tcsMap.add(getTestCaseLinkHashMap(tc));
    	}
    	return tcsMap;
	}

	/**
	 * Returns the test case status of the first rule matched by the test step statuses,
	 * or the default status if none matches.
	 */
	public static Long getTargetTestCaseStatusId(List<Long> testStepStatusIds, List<Map<String, Object>> rules, Long defaultStatusId) {
		// With no step statuses, no rule is checked and the default is returned.
		if(!testStepStatusIds.isEmpty()){
			for (Map<String, Object> rule : rules) {
				String determiner = DataUtils.getString(rule.get("anyAll"));
				List<Long> statusIds = DataUtils.getListOfLongs(rule.get("testStepStatusIds"));
				Long testCaseStatusId = DataUtils.getLong(rule.get("testCaseStatusId"));
				// ALL matches when every step status is in the rule's list: steps [1, 2] match a
				// rule listing [1, 2, 3]. ANY matches when at least one is: steps [1, 4] match
				// [4]. Any other determiner never matches, and the first matching rule's status is
				// returned.
				if("ALL".equals(determiner)){
					if(statusIds.containsAll(testStepStatusIds)){
						return testCaseStatusId;
					}
				}else if("ANY".equals(determiner)){
					for (Long testStepStatusId : testStepStatusIds) {
						if(statusIds.contains(testStepStatusId)){
							return testCaseStatusId;
						}
					}
				}
			}
			return defaultStatusId;
		}else{
			return defaultStatusId;
		}
	}
}
