/*
 * Declares the service operations on ProjectUser membership records keyed by Long, on top of
 * GenericManager. A membership is addressed by a project id and a user id, and roles are attached
 * to it by name or by role id. The four single-pair methods throw InvalidArgumentsException. The
 * filtered, role and bulk-create methods throw RMsisException.
 */
package com.bravevex.service;

import com.bravevex.exception.InvalidArgumentsException;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;

import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface ProjectUserManager extends GenericManager<ProjectUser, Long>{
    public ProjectUser create(Long projectId, Long userId) throws InvalidArgumentsException;
    /**
     * Variant of create for callers that may pass a pair that is already stored.
     */
    public ProjectUser createIfNotExists(Long projectId, Long userId) throws InvalidArgumentsException;
    public ProjectUser get(Long projectId, Long userId) throws InvalidArgumentsException;
    public void remove(Long projectId, Long userId) throws InvalidArgumentsException;
    public Integer getProjectUsersCountByProjectId(Long projectId, Map filter) throws RMsisException;
    public List<ProjectUser> getByProjectId(Long projectId, Map filter) throws RMsisException;
    public List<Long> getProjectIdsByUserId(Long userId);
    public ProjectUserRole assignRoleByName(Long projectId, String roleName, Long userId) throws RMsisException;
    public void removeRoleByName(Long projectId, String roleName, Long userId) throws RMsisException;
    public void saveOrUpdateAll(List<ProjectUser> projectUsers);
    /**
     * Takes a list of user ids, a single role id and an adminId, and returns the resulting
     * ProjectUser list.
     */
    public List<ProjectUser> createAndAssignRoles(Long projectId, List<Long> userIds, Long roleId, Long adminId) throws RMsisException;
    public void removeUserProjects(Long userId, List<Long> projectIds);
    /**
     * Takes a Long-to-Long map of target users and returns a map from Long to lists of Long ids.
     */
    public Map<Long, List<Long>> getTargetUsersInactiveProjectsMap(Map<Long, Long> targetUsers);
    /**
     * Returns a two-level map whose innermost values are lists of Long ids.
     */
    public Map<Long, Map<Long, List<Long>>> targetProjectUserRequiredRolesMap(Map<Long, Long> targetUsers);
    /**
     * Works on Project objects rather than ids: one source project and a list of sub-projects.
     */
    public void cloneRolesToSubProject(Project project, List<Project> subProjects);
}
