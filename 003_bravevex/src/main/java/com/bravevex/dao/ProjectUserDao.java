/*
 * Data access for project memberships, each pairing a project with a user and carrying roles. It
 * creates and removes memberships, assigns or removes roles by name within an organization, and
 * copies roles from a project to its sub-projects. It also builds per-user maps of inactive
 * projects and required roles from a Long-to-Long user map.
 */
package com.bravevex.dao;

import com.bravevex.exception.InvalidArgumentsException;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;

import java.util.List;
import java.util.Map;

public interface ProjectUserDao extends BaseDao<ProjectUser, Long> {
	ProjectUserRole assignRoleByName(Long projectUserId, String roleName, Long organizationId) throws RMsisException;
	void cloneRolesToSubProject(Project project, List<Project> subProjects);
	/**
	 * Membership lookups by project and user declare InvalidArgumentsException rather than
	 * RMsisException.
	 */
	ProjectUser create(Long projectId, Long userId) throws InvalidArgumentsException;
	List<ProjectUser> createAndAssignRoles(Long userId, List<Long> projectIds, Long roleId, Long orgId) throws RMsisException;
	ProjectUser createIfNotExists(Long projectId, Long userId) throws InvalidArgumentsException;
	ProjectUser get(Long projectId, Long userId) throws InvalidArgumentsException;
	List<ProjectUser> getByProjectId(Long projectId, Map filter) throws RMsisException;
	List<Long> getProjectIdsByUserId(Long userId);
	Integer getProjectUsersCountByProjectId(Long projectId, Map filter) throws RMsisException;
	Map<Long,List<Long>> getTargetUsersInactiveProjectsMap(Map<Long,Long> userMap);
	void remove(Long projectId, Long userId) throws InvalidArgumentsException;
	void removeRoleByName(Long projectUserId, String roleName, Long organizationId) throws RMsisException;
	void removeUserProjects(Long userId, List<Long> projectIds);
	/**
	 * The result nests a Long key, then a second Long key, then a list of Long ids, and is built
	 * from the same kind of user map as the inactive-projects method.
	 */
	Map<Long,Map<Long,List<Long>>> targetProjectUserRequiredRolesMap(Map<Long,Long> userMap);
}
