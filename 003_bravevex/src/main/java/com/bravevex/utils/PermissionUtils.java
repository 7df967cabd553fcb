/*
 * Decides whether a user may act on a requirement by asking SecurityHelper about project
 * permissions named by string. Create, edit, view and delete each choose a planned or unplanned
 * permission set from the requirement's planned flag. Edit, view and delete accept a broad OTHERS
 * permission outright, but a SELF permission only when the user owns the requirement. Custom field
 * management reports denial by throwing instead of returning false. getActiveStatusStates runs
 * hasTransitionPermission over each target status's permission list to collect the statuses the
 * current user may move a requirement to.
 */
package com.bravevex.utils;

import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionUtils {
	
	private PermissionUtils() {
	}

	/**
	 * The user id comes from the security helper and only gates the check: with no logged-in user,
	 * project or planned flag, the answer is false.
	 */
	public static boolean canCreateRequirement(Long projectId, Boolean isPlannedReq, SecurityHelper security) {
		Long userId = security.getUserId();
		if (projectId != null && isPlannedReq != null && userId != null) {
			if (isPlannedReq) {
				return security.hasPermission(projectId, "CREATE_PLANNED_REQUIREMENT");
			} else {
				return security.hasPermission(projectId, "CREATE_UNPLANNED_REQUIREMENT");
			}
		}
		return false;
	}

	public static boolean canEditRequirement(Requirement requirement, Long userId, SecurityHelper security) {
		if (requirement != null && userId != null && security != null) {
			Long projectId = requirement.getProjectId();

			if (requirement.getIsPlanned()) {
				if (security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")) {
					return true;
				}
				if (security.hasPermission(projectId, "EDIT_SELF_PLANNED_REQUIREMENT")
						&& requirement.getOwnerId().compareTo(userId) == 0) {
					return true;
				}
				// Only planned requirements grant editing to their assignee; the unplanned branch
				// has no allocated check.
				if (security.hasPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT)
						&& userId.equals(requirement.getAssigneeId())) {
					return true;
				}
			} else {
				if (security.hasPermission(projectId, "EDIT_OTHERS_UNPLANNED_REQUIREMENT")) {
					return true;
				}
				if (security.hasPermission(projectId, "EDIT_SELF_UNPLANNED_REQUIREMENT")
						&& requirement.getOwnerId().compareTo(userId) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Follows the same OTHERS-then-SELF order as editing, with no assignee rule; every path
	 * returns a literal true or false, so the boxed result is never null.
	 */
	public static Boolean canViewRequirement(Requirement req, Long userId, SecurityHelper security) {
		if (req != null && userId != null && security != null) {
			Long projectId = req.getProjectId();
			if (req.getIsPlanned()) {
				if (security.hasPermission(projectId, "VIEW_OTHERS_PLANNED_REQUIREMENT")) {
					return true;
				}
				if (security.hasPermission(projectId, "VIEW_SELF_PLANNED_REQUIREMENT")
						&& req.getOwnerId().compareTo(userId) == 0) {
					return true;
				}
			} else {
				if (security.hasPermission(projectId, "VIEW_OTHERS_UNPLANNED_REQUIREMENT")) {
					return true;
				}
				if (security.hasPermission(projectId, "VIEW_SELF_UNPLANNED_REQUIREMENT")
						&& req.getOwnerId().compareTo(userId) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean canDeleteRequirement(Requirement req, Long userId, SecurityHelper security) {
		boolean canDelete = false;
		if (req != null && userId != null && security != null) {
			Long projectId = req.getProjectId();
			if (req.getIsPlanned()) {
				// The owner comparison runs before the SELF lookup, so that permission is queried
				// only for the owner.
				if (security.hasPermission(projectId, "DELETE_OTHERS_PLANNED_REQUIREMENT")
						|| (req.getOwnerId().compareTo(userId) == 0 && security.hasPermission(projectId, "DELETE_SELF_PLANNED_REQUIREMENT"))) {
					canDelete = true;
				}
			} else {
				if (security.hasPermission(projectId, "DELETE_OTHERS_UNPLANNED_REQUIREMENT")
						|| (req.getOwnerId().compareTo(userId) == 0 && security.hasPermission(projectId, "DELETE_SELF_UNPLANNED_REQUIREMENT"))) {
					canDelete = true;
				}
			}
		}

		return canDelete;
	}

	/**
	 * Checks the project permission when a project is given, otherwise the organization permission.
	 * 
	 * @throws RMsisException if the permission is missing
	 */
	public static boolean hasPermissionToManageCustomFields(SecurityHelper security, Long orgId, Long projectId) throws RMsisException {
		// A null or non-positive project id falls back to the organization permission; for
		// example, projectId 0 checks MANAGE_GLOBAL_CUSTOM_FIELDS on orgId.
		if(projectId != null && projectId > 0){
			if(!security.hasPermission(projectId, Permission.MANAGE_PROJECT_CUSTOM_FIELDS)){
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
		}else{
			if(!security.hasOrgPermission(orgId, Permission.MANAGE_GLOBAL_CUSTOM_FIELDS)){
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
		}
		// Reached only when the permission is held, so the method never returns false.
		return true;
	}

	public static boolean hasTransitionPermission(Requirement req, List<String> permissions, SecurityHelper security) {
		Long projectId = req.getProjectId();
		Long userId = security.getUserId();
		// Permissions are tried in list order, and the first one that is held and passes its
		// ownership rule wins; an empty list yields false.
		for (String permission : permissions) {
			boolean hasPermission = security.hasPermission(projectId, permission);
			if (hasPermission) {
				// A held SELF edit permission counts only for the owner, and the allocated one
				// only for the assignee; if neither matches, the loop moves on to the next
				// permission.
				if (permission.equals(Permission.EDIT_SELF_UNPLANNED_REQUIREMENT) || permission.equals(Permission.EDIT_SELF_PLANNED_REQUIREMENT)) {
					if (userId.equals(req.getOwnerId())) {
						return true;
					}
				} else if (permission.equals(Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT)) {
					if (userId.equals(req.getAssigneeId())) {
						return true;
					}
				} else {
					// Any other held permission allows the transition without an ownership check.
					return true;
				}
			}
		}
		return false;
	}

	public static List<Long> getActiveStatusStates(Requirement req, MultiValueMap<Long, String> targetStatusPermissionMap, SecurityHelper security) {
		List<Long> activeStates = new ArrayList<Long>();

		// A null map yields an empty list; entries whose permission list is null are skipped, and
		// result order follows the map's own iteration.
		if (targetStatusPermissionMap != null) {
			Map<Long, List<String>> map = targetStatusPermissionMap.getMap();
			for (Map.Entry<Long, List<String>> pairs : map.entrySet()) {
				Long targetStatusId = pairs.getKey();
				List<String> permissions = pairs.getValue();

				if (permissions != null) {
					if (hasTransitionPermission(req, permissions, security)) {
						activeStates.add(targetStatusId);
					}
				}

			}
			return activeStates;
		}
		return activeStates;
	}

}
