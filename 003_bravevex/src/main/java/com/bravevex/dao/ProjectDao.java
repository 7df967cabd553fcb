/*
 * Data access for projects, extending the external-entity contract. It covers creation and removal
 * with an event-source id, enabling and disabling one project or many, and lookups by id, key,
 * organization and user. It also offers permission-filtered id and project lists, manager details
 * and manager transfer, and sub-projects under a root project. Listing methods take a filter map
 * and a Boolean isEnabled.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.User;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

public interface ProjectDao extends ExternalEntityDao<Project, Long> {
	Project create(String name, String description, Long orgId, Integer eventSourceId);
	/**
	 * This redeclares the inherited method without its RMsisException clause, so callers holding a
	 * ProjectDao reference need not catch that exception.
	 */
	Project createByExternalEntityMapIfNotExists(Map externalEntityMap);
	void disableAlternateProjects(List<Long> ids);
	Project disableProject(Long projectId) throws RMsisException;
	void disableProjects(List<Long> ids) throws RMsisException;
	Project enableProject(Long projectId) throws RMsisException;
	void enableProjects(List<Long> ids) throws RMsisException;
	List<Project> get(List<Long> projectIds);
	List<Long> getAllActiveProjectIds();
	List<Project> getAllActiveProjects();
	List<Long> getAllProjectIds();
	List<Project> getAllProjects();
	Long getIdByProjectKey(String projectKey);
	User getManager(Long projectId);
	String getManagerEmail(Long projectId);
	String getManagerUsername(Long projectId);
	String getNameById(Long id);
	List<Long> getProjectIdsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean isEnabled) throws RMsisException;
	List<Long> getProjectIdsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean isEnabled) throws RMsisException;
	String getProjectKeyById(Long id) throws RMsisException;
	List<String> getProjectKeyLike(String query, Integer maxResult);
	List<Project> getProjectsByOrgId(Long orgId, Map filter, Boolean isEnabled) throws RMsisException;
	List<Project> getProjectsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean isEnabled) throws RMsisException;
	List<Project> getProjectsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean isEnabled) throws RMsisException;
	Integer getProjectsCount();
	Integer getProjectsCountByOrgId(Long orgId, Map filter, Boolean isEnabled) throws RMsisException;
	/**
	 * Exposes the Hibernate SessionFactory to callers.
	 */
	SessionFactory getSF();
	List<Project> getSubProjects(Long rootProjectId);
	List<Long> getSubProjectsIds(List<Long> parentProjectIds);
	List<User> getUsersByProjectId(Long projectId);
	void remove(Long id, Integer eventSourceId);
	Project save(Project project, Integer eventSourceId);
	/**
	 * Takes the root project together with the sub-project's id, status, name and key in a single
	 * call.
	 */
	Project saveSubProject(Project rootProject, Long id, Boolean status, String name, String key) throws RMsisException;
	void transferManager(Long projectId, Long newManagerId, Long orgId) throws RMsisException;
	void updateSubProjectState(Project rootProject, Boolean state);
}
