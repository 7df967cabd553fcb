/*
 * Service layer for role assignments on a project-user pairing, forwarding each call to one
 * ProjectUserRoleDao that also backs the GenericManagerImpl superclass. Single assignments are
 * addressed by the (projectUserId, roleId) pair. Bulk save, removal by many projectUserIds and
 * cloneRoles each act on a collection in one DAO call.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ProjectUserRoleDao;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;
import com.bravevex.service.ProjectUserRoleManager;

import java.util.List;

public class ProjectUserRoleManagerImpl extends GenericManagerImpl<ProjectUserRole, Long> implements ProjectUserRoleManager {

	private final ProjectUserRoleDao projectUserRoleDao;

	public ProjectUserRoleManagerImpl(ProjectUserRoleDao projectUserRoleDao) {
		super(projectUserRoleDao);
		this.projectUserRoleDao = projectUserRoleDao;
	}

	/**
	 * None of these methods declares a checked exception, unlike the pairing methods in
	 * ProjectUserManagerImpl, so any DAO failure can surface only as an unchecked exception.
	 */
	public ProjectUserRole create(Long projectUserId, Long roleId) {
		return projectUserRoleDao.create(projectUserId, roleId);
	}

	public ProjectUserRole createIfNotExists(Long projectUserId, Long roleId) {
		return projectUserRoleDao.createIfNotExists(projectUserId, roleId);
	}

	public ProjectUserRole get(Long projectUserId, Long roleId) {
		return projectUserRoleDao.get(projectUserId, roleId);
	}

	public void remove(Long projectUserId, Long roleId) {
		projectUserRoleDao.remove(projectUserId, roleId);
	}

	public void saveOrUpdateAll(List<ProjectUserRole> data) {
		projectUserRoleDao.saveOrUpdateAll(data);
	}

	public void removeByProjectUserIds(List<Long> projectUserIds) {
		projectUserRoleDao.removeByProjectUserIds(projectUserIds);
	}

	public void cloneRoles(ProjectUser sourceProjectUser, List<ProjectUser> targetProjectUsers) {
		projectUserRoleDao.cloneRoles(sourceProjectUser, targetProjectUsers);
	}
}
