/*
 * Defines baseline status codes 0, 1, 4 and 5 with display labels and turns them into id/name
 * lists for callers. The two label maps differ only in the text for code 5, "&" against "and", and
 * get reads the first.
 */
package com.bravevex.rmsis.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaselineStatus {	
	public static final int NOT_BASELINED = 0;
	public static final int BASELINED = 1;
	public static final int MARKED = 4;
	public static final int MARKED_AND_MODIFIED = 5;
	
	public static final Map<Integer, String> map = new HashMap<Integer, String>() {
		{
			put(NOT_BASELINED, "Not Baselined");
			put(BASELINED, "Baselined");
			put(MARKED, "Marked for Baseline");
			put(MARKED_AND_MODIFIED, "Marked & Changed");
		}
	};
	
	public static final Map<Integer, String> cMap = new HashMap<Integer, String>() {
		{
			put(NOT_BASELINED, "Not Baselined");
			put(BASELINED, "Baselined");
			put(MARKED, "Marked for Baseline");
			put(MARKED_AND_MODIFIED, "Marked and Changed");
		}
	};
	
	/**
	 * Builds one map with id and name per status, in HashMap iteration order, which is not
	 * defined; the complete variant below does the same over cMap.
	 */
	public static List<Map> getBaselineStatusList(){
		List<Map> list = new ArrayList<Map>();
		for(Map.Entry<Integer, String> pairs: map.entrySet()){
			Map<String, Object> status = new HashMap<String, Object>();
			status.put("id", pairs.getKey());
			status.put("name", pairs.getValue());
			list.add(status);
		}
		
		return list;
	}
	
	public static List<Map> getCompleteBaselineStatusList(){
		List<Map> list = new ArrayList<Map>();
		for(Map.Entry<Integer, String> pairs: cMap.entrySet()){
			Map<String, Object> status = new HashMap<String, Object>();
			status.put("id", pairs.getKey());
			status.put("name", pairs.getValue());
			list.add(status);
		}
		
		return list;
	}
	
	/**
	 * Returns an empty string instead of null for a null or unknown code.
	 */
	public static String get(Integer baselineStatusCode){
		String status = map.get(baselineStatusCode);
		
		if(status!=null){
			return status;
		}
		
		return "";
	}

}
