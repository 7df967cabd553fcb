/*
 * Project service built on the external-entity chain. Nearly every method passes its arguments to
 * a ProjectDao, the same object behind the inherited calls, and returns its result unchanged.
 * Three methods add work of their own. getProjectsByOrgId with two arguments fixes active to null,
 * and updateSubProjectState loads the parent before handing it on. getProjectsByUserId runs its
 * own HQL query on the session of the current context.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ProjectDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ProjectManager;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ProjectManagerImpl extends ExternalEntityManagerImpl<Project, Long> implements ProjectManager {

	/**
	 * Same object as the inherited dao field, kept typed for the project-specific calls.
	 */
	private final ProjectDao projectDao;

	@Autowired
	private SessionFactory sessionFactory;

	public ProjectManagerImpl(ProjectDao projectDao) {
		super(projectDao);
		this.projectDao = projectDao;
	}

	public List<User> getUsersByProjectId(Long projectId) {
		return projectDao.getUsersByProjectId(projectId);
	}

	public List<Project> getProjectsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean active) throws RMsisException {
		return projectDao.getProjectsByUserIdAndOrgId(userId, orgId, filter, active);
	}

	public List<Project> getProjectsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean active) throws RMsisException {
		return projectDao.getProjectsByPermission(userId, orgId, permission, filter, active);
	}

	public List<Long> getProjectIdsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean active) throws RMsisException {
		return projectDao.getProjectIdsByPermission(userId, orgId, permission, filter, active);
	}

	public List<Long> getProjectIdsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean active) throws RMsisException {
		return projectDao.getProjectIdsByUserIdAndOrgId(userId, orgId, filter, active);
	}

	public List<Project> getProjectsByOrgId(Long orgId, Map filter, Boolean active) throws RMsisException {
		return projectDao.getProjectsByOrgId(orgId, filter, active);
	}

	public Integer getProjectsCountByOrgId(Long orgId, Map filter, Boolean active) throws RMsisException {
		return projectDao.getProjectsCountByOrgId(orgId, filter, active);
	}

	public Project create(String projectName, String projectKey, Long userId, Integer versionNum) {
		return projectDao.create(projectName, projectKey, userId, versionNum);
	}

	public User getManager(Long projectId) {
		return projectDao.getManager(projectId);
	}

	public String getManagerEmail(Long projectId) {
		return projectDao.getManagerEmail(projectId);
	}

	public String getManagerUsername(Long projectId) {
		return projectDao.getManagerUsername(projectId);
	}

	public void transferManager(Long projectId, Long fromUserId, Long toUserId) throws RMsisException {
		projectDao.transferManager(projectId, fromUserId, toUserId);
	}

	/**
	 * Overload that also passes a userId to the DAO, beside the inherited save(Project).
	 */
	public Project save(Project project, Integer userId) {
		return projectDao.save(project, userId);
	}

	/**
	 * Beside the inherited remove(Long) and the entity form remove(Project), this form also passes
	 * a userId to the DAO.
	 */
	public void remove(Long projectId, Integer userId) {
		projectDao.remove(projectId, userId);
	}

	public String getNameById(Long projectId) {
		return projectDao.getNameById(projectId);
	}

	public String getProjectKeyById(Long projectId) throws RMsisException {
		return projectDao.getProjectKeyById(projectId);
	}

	public Integer getProjectsCount() {
		return projectDao.getProjectsCount();
	}

	public void saveOrUpdateAll(List<Project> projects) {
		projectDao.saveOrUpdateAll(projects);
	}

	public Long getIdByProjectKey(String key) {
		return projectDao.getIdByProjectKey(key);
	}

	public List<Long> getAllProjectIds() {
		return projectDao.getAllProjectIds();
	}

	public List<Project> getAllProjects() {
		return projectDao.getAllProjects();
	}

	public List<Project> getAllActiveProjects() {
		return projectDao.getAllActiveProjects();
	}

	public List<Long> getAllActiveProjectIds() {
		return projectDao.getAllActiveProjectIds();
	}

	/**
	 * Hands out the DAO's SessionFactory. This class also has its own injected one, which only
	 * getProjectsByUserId uses.
	 */
	public SessionFactory getSF() {
		return projectDao.getSF();
	}

	public Project enableProject(Long projectId) throws RMsisException {
		return projectDao.enableProject(projectId);
	}

	public Project disableProject(Long projectId) throws RMsisException {
		return projectDao.disableProject(projectId);
	}

	public void enableProjects(List<Long> projectIds) throws RMsisException {
		projectDao.enableProjects(projectIds);
	}

	public void disableProjects(List<Long> projectIds) throws RMsisException {
		projectDao.disableProjects(projectIds);
	}

	/**
	 * Loads several projects in one DAO call, beside the single-id get(Long).
	 */
	public List<Project> get(List<Long> ids) {
		return projectDao.get(ids);
	}

	public List<String> getProjectKeyLike(String key, Integer limit) {
		return projectDao.getProjectKeyLike(key, limit);
	}

	public void updateSubProjectState(Long parentId, Boolean active) throws RMsisException {
		// Loads the parent by id first because the DAO method takes the Project itself. Whatever
		// get returns for an unknown id is passed on as is.
		projectDao.updateSubProjectState(projectDao.get(parentId), active);
	}

	public List<Project> getSubProjects(Long parentId) {
		return projectDao.getSubProjects(parentId);
	}

	public Project saveSubProject(Project parent, Long projectId, Boolean enabled, String projectKey, String projectName) throws RMsisException {
		return projectDao.saveSubProject(parent, projectId, enabled, projectKey, projectName);
	}

	public List<Long> getSubProjectsIds(List<Long> ids) {
		return projectDao.getSubProjectsIds(ids);
	}

	public void disableAlternateProjects(List<Long> ids) {
		projectDao.disableAlternateProjects(ids);
	}

	/**
	 * The two-argument form passes null for active, so what an absent active value means is left
	 * to the DAO.
	 */
	public List<Project> getProjectsByOrgId(Long orgId, Map filter) throws RMsisException {
		return projectDao.getProjectsByOrgId(orgId, filter, null);
	}

	/**
	 * Returns raw rows rather than entities. Each Object[] holds id, externalId and name in that
	 * order, for projects that the user belongs to through ProjectUser and whose remove flag is
	 * false, sorted by name. Example: row[0] is the id and row[2] the name.
	 */
	public List<Object[]> getProjectsByUserId(Long userId) {
		return sessionFactory.getCurrentSession().createQuery("select p.id, p.externalId, p.name from Project p, ProjectUser pu "
				+ "where pu.projectId = p.id and pu.userId = :userId and p.remove = false order by p.name")
				.setParameter("userId", userId).list();
	}
}
