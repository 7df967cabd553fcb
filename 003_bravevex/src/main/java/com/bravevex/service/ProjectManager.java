/*
 * Declares the service operations on Project entities keyed by Long, on top of
 * ExternalEntityManager. Projects can be looked up by user, organisation, permission, key or
 * parent. The contract also covers the project's manager user, switching projects active or
 * inactive one at a time or in bulk, and sub-projects under a parent. Many queries take a raw Map
 * filter and a Boolean active argument.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.User;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

public interface ProjectManager extends ExternalEntityManager<Project, Long> {
	public List<User> getUsersByProjectId(Long projectId);
	/**
	 * Each lookup comes in a Project-list and a Long-id-list form with the same userId, orgId,
	 * filter and active arguments. A change to how one filters should be mirrored in its twin.
	 */
	public List<Project> getProjectsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean active) throws RMsisException;
	/**
	 * The permission is passed as a plain String, and the method has an id-only twin on the next
	 * line.
	 */
	public List<Project> getProjectsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean active) throws RMsisException;
    public List<Long> getProjectIdsByPermission(Long userId, Long orgId, String permission, Map filter, Boolean active) throws RMsisException;
	public List<Long> getProjectIdsByUserIdAndOrgId(Long userId, Long orgId, Map filter, Boolean active) throws RMsisException;
	public List<Project> getProjectsByOrgId(Long orgId, Map filter, Boolean active) throws RMsisException;
	/**
	 * Overload without the active argument.
	 */
	public List<Project> getProjectsByOrgId(Long orgId, Map filter) throws RMsisException;
	/**
	 * Returns raw Object[] rows rather than Project objects, so callers depend on the column order
	 * the implementation selects.
	 */
	public List<Object[]> getProjectsByUserId(Long userId);
	public Integer getProjectsCountByOrgId(Long orgId, Map filter, Boolean active) throws RMsisException;
	@Deprecated
	public Project create(String projectName, String projectKey, Long userId, Integer versionNum);
	public User getManager(Long projectId);
	public String getManagerEmail(Long projectId);
	public String getManagerUsername(Long projectId);
    /**
     * Takes both the current and the new manager's user ids along with the project id.
     */
    public void transferManager(Long projectId, Long fromUserId, Long toUserId) throws RMsisException;
	/**
	 * Takes the user id as an Integer, unlike the Long user ids used elsewhere in this interface.
	 * The same holds for remove below.
	 */
	public Project save(Project project, Integer userId);
    public void remove(Long projectId, Integer userId);
    public String getNameById(Long projectId);
    public String getProjectKeyById(Long projectId) throws RMsisException;
    public Integer getProjectsCount();
    public void saveOrUpdateAll(List<Project> projects);
    public Long getIdByProjectKey(String key);
    public List<Long> getAllProjectIds();
    public List<Project> getAllProjects();
    public List<Project> getAllActiveProjects();
    public List<Long> getAllActiveProjectIds();
    /**
     * Exposes the Hibernate SessionFactory itself to callers.
     */
    public SessionFactory getSF();
    /**
     * The single-project forms return the updated Project, while the list forms below return
     * nothing.
     */
    public Project enableProject(Long projectId) throws RMsisException;
    public Project disableProject(Long projectId) throws RMsisException;
    public void enableProjects(List<Long> projectIds) throws RMsisException;
    public void disableProjects(List<Long> projectIds) throws RMsisException;
    public List<Project> get(List<Long> ids);
    public List<String> getProjectKeyLike(String key, Integer limit);
    public void updateSubProjectState(Long parentId, Boolean active) throws RMsisException;
    public List<Project> getSubProjects(Long parentId);
    /**
     * Takes the parent as a Project object but the sub-project as a Long id, plus an enabled flag,
     * key and name.
     */
    public Project saveSubProject(Project parent, Long projectId, Boolean enabled, String projectKey, String projectName) throws RMsisException;
    public List<Long> getSubProjectsIds(List<Long> ids);
    public void disableAlternateProjects(List<Long> ids);
}
