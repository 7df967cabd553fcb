/*
 * Turns Requirement objects into string-keyed maps and builds the display keys used with them.
 * addRequirementIdMap writes the shared identity entries that both the short link map and the full
 * map start from. The full map adds effort values converted through TimeTracking and resolves the
 * assignee either from a preloaded id-to-user map or from the requirement.
 * getFullRequirementKeyByMap reads back the requirementKey and version entries that
 * addRequirementIdMap writes.
 */
package com.bravevex.utils;

import com.bravevex.UserStatus;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequirementUtils {
	private RequirementUtils() {
	}
	
    /**
     * The version entry holds the sequential version, the same value getFullRequirementKey shows
     * in braces.
     */
    public static void addRequirementIdMap(Requirement req, Map<String, Object> reqMap){
    	reqMap.put("id", req.getId());
    	reqMap.put("uniqueId", req.getUniqueId());
    	reqMap.put("requirementKey", req.getRequirementKey());
    	reqMap.put("version", req.getSequentialVersion());
    	reqMap.put("projectId", req.getProjectId());
    }
    
    public static List<Map<String, Object>> getRequirementsLinkHashMap(List<Requirement> requirements) {
    	List<Map<String, Object>> requirementsMap = new ArrayList<Map<String, Object>>();
    	if(requirements == null || requirements.isEmpty()){
    		return requirementsMap;
    	}
    	
    	for (Requirement req : requirements) {
    		requirementsMap.add(getRequirementLinkHashMap(req));
    	}
    	
    	return requirementsMap;
    }

	public static Map<String, Object> getRequirementLinkHashMap(Requirement req) {
		Map<String, Object> requirementMap = new HashMap<String, Object>();

		addRequirementIdMap(req, requirementMap);
		requirementMap.put("text", req.getText());
		requirementMap.put("fullRequirementKey", getFullRequirementKey(req));
		requirementMap.put("requirementStatusId", req.getRequirementStatusId());

		return requirementMap;
	}
    
	/**
	 * When idUserMap is null, the assignee is taken from the requirement itself.
	 */
	public static Map<String, Object> getRequirementHashMap(Requirement req, TimeTracking timeTracking, Map<Long, User> idUserMap, boolean isAssigneeFullName) throws RMsisException {
		Map<String, Object> reqMap = new HashMap<String, Object>();
		
		addRequirementIdMap(req, reqMap);
		reqMap.put("isLocked", req.getIsLocked());
		reqMap.put("text", req.getText());
		reqMap.put("htmlText", req.getHtmlText());
		reqMap.put("description", req.getDescription());

		reqMap.put("size", req.getSize());
		reqMap.put("estimatedEffort", timeTracking.getEffortValue(req.getEffort()));
		reqMap.put("actualEffort", timeTracking.getEffortValue(req.getActualEffort()));
		reqMap.put("technicalRiskId", req.getTechnicalRiskId());
		reqMap.put("priorityId", req.getPriorityId());
		reqMap.put("criticalityId", req.getCriticalityId());
		reqMap.put("feasibilityId", req.getFeasibilityId());
		reqMap.put("requirementStatusId", req.getRequirementStatusId());
		reqMap.put("isPlanned", req.getIsPlanned());
		reqMap.put("ownerId", req.getOwnerId());
		reqMap.put("assigneeId", req.getAssigneeId());
		reqMap.put("isLatest", req.getIsLatest());

		// externalId is added only for planned requirements, so the key is absent from unplanned
		// maps.
		if (req.getIsPlanned()) {
			reqMap.put("externalId", req.getExternalId());
		}
		
		User assignee;
		// A non-null map that lacks the assignee id yields null here and takes the no-assignee
		// branch, without falling back to the requirement.
		if(idUserMap != null){
			assignee = idUserMap.get(req.getAssigneeId());
		}else{
			assignee = req.getAssignee();
		}
		
		if(assignee != null){
			// The full-name flag selects the first name; otherwise the username is shown.
			if(isAssigneeFullName){
				reqMap.put("assignee", assignee.getFirstName());
			}else{
				reqMap.put("assignee", assignee.getUsername());
			}
			reqMap.put("assigneeState", UserStatus.ACTIVE.equals(assignee.getStatus()));
		}else{
			// With no assignee, assigneeState is true, so only an assignee whose status is not
			// ACTIVE reads false.
			reqMap.put("assignee", null);
			reqMap.put("assigneeState", true);
		}

		reqMap.put("createdAt", req.getCreatedAt());
		reqMap.put("updatedAt", req.getUpdatedAt());
		return reqMap;
	}

    public static String getRequirementKey(String projectKey, Long uniqueId) {
    	// String.valueOf keeps a null project key as text; for example, project key ABC and unique
    	// id 12 give ABC-R12.
    	return new StringBuilder(String.valueOf(projectKey)).append("-R").append(uniqueId).toString();
    }
	
    public static String getFullRequirementKey(Requirement req) {
    	// Appends the sequential version in braces, so ABC-R12 at version 3 becomes ABC-R12 {3}.
    	return new StringBuilder(String.valueOf(req.getRequirementKey())).append(" {").append(req.getSequentialVersion()).append("}").toString();
    }
    
    public static String getFullRequirementKeyByMap(Map<String, Object> map) {
    	// String concatenation turns missing entries into the text null, giving null {null} for an
    	// empty map.
    	return map.get("requirementKey") + " {" + map.get("version") + "}";
    }
}
