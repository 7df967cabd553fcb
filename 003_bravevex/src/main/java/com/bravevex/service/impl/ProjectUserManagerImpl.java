/*
 * Service layer for the pairing of projects with users and the roles held in that pairing. Each
 * method delegates to one ProjectUserDao, which is also handed to the GenericManagerImpl
 * superclass. No method adds logic, validation or transaction handling of its own: arguments,
 * return values and the InvalidArgumentsException or RMsisException raised by the DAO pass
 * straight through. Methods keyed by (projectId, userId) address a single pairing, while
 * saveOrUpdateAll, createAndAssignRoles and removeUserProjects act on many in one DAO call.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ProjectUserDao;
import com.bravevex.exception.InvalidArgumentsException;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;
import com.bravevex.service.ProjectUserManager;

import java.util.List;
import java.util.Map;

public class ProjectUserManagerImpl extends GenericManagerImpl<ProjectUser, Long> implements ProjectUserManager {

	/**
	 * Same object as the superclass's DAO, kept with its ProjectUserDao type so the
	 * pairing-specific methods can be called.
	 */
	private final ProjectUserDao projectUserDao;

	public ProjectUserManagerImpl(ProjectUserDao projectUserDao) {
		super(projectUserDao);
		this.projectUserDao = projectUserDao;
	}

	public ProjectUser create(Long projectId, Long userId) throws InvalidArgumentsException {
		return projectUserDao.create(projectId, userId);
	}

	/**
	 * Has the same signature as create; the difference in how an existing pairing is treated is
	 * decided by the DAO, not here.
	 */
	public ProjectUser createIfNotExists(Long projectId, Long userId) throws InvalidArgumentsException {
		return projectUserDao.createIfNotExists(projectId, userId);
	}

	public ProjectUser get(Long projectId, Long userId) throws InvalidArgumentsException {
		return projectUserDao.get(projectId, userId);
	}

	public void remove(Long projectId, Long userId) throws InvalidArgumentsException {
		projectUserDao.remove(projectId, userId);
	}

	public Integer getProjectUsersCountByProjectId(Long projectId, Map filter) throws RMsisException {
		return projectUserDao.getProjectUsersCountByProjectId(projectId, filter);
	}

	public List<ProjectUser> getByProjectId(Long projectId, Map filter) throws RMsisException {
		return projectUserDao.getByProjectId(projectId, filter);
	}

	public List<Long> getProjectIdsByUserId(Long userId) {
		return projectUserDao.getProjectIdsByUserId(userId);
	}

	/**
	 * Roles are addressed by name here, whereas ProjectUserRoleManagerImpl addresses them by role
	 * id.
	 */
	public ProjectUserRole assignRoleByName(Long projectId, String roleName, Long userId) throws RMsisException {
		return projectUserDao.assignRoleByName(projectId, roleName, userId);
	}

	public void removeRoleByName(Long projectId, String roleName, Long userId) throws RMsisException {
		projectUserDao.removeRoleByName(projectId, roleName, userId);
	}

	public void saveOrUpdateAll(List<ProjectUser> projectUsers) {
		projectUserDao.saveOrUpdateAll(projectUsers);
	}

	public List<ProjectUser> createAndAssignRoles(Long projectId, List<Long> userIds, Long roleId, Long adminId) throws RMsisException {
		return projectUserDao.createAndAssignRoles(projectId, userIds, roleId, adminId);
	}

	public void removeUserProjects(Long userId, List<Long> projectIds) {
		projectUserDao.removeUserProjects(userId, projectIds);
	}

	/**
	 * Both lookup methods take the same Long-to-Long targetUsers map and forward it as is; all
	 * interpretation of its keys and values is left to the DAO.
	 */
	public Map<Long, List<Long>> getTargetUsersInactiveProjectsMap(Map<Long, Long> targetUsers) {
		return projectUserDao.getTargetUsersInactiveProjectsMap(targetUsers);
	}

	public Map<Long, Map<Long, List<Long>>> targetProjectUserRequiredRolesMap(Map<Long, Long> targetUsers) {
		return projectUserDao.targetProjectUserRequiredRolesMap(targetUsers);
	}

	public void cloneRolesToSubProject(Project project, List<Project> subProjects) {
		projectUserDao.cloneRolesToSubProject(project, subProjects);
	}
}
