/*
 * Declares the service operations on ProjectUserRole records keyed by Long, each naming a
 * project-user record id and a role id. None of its methods declares a checked exception.
 */
package com.bravevex.service;

import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;

import java.util.List;

import com.bravevex.service.GenericManager;

public interface ProjectUserRoleManager extends GenericManager<ProjectUserRole, Long> {
    public ProjectUserRole create(Long projectUserId, Long roleId);
    /**
     * Variant of create for callers that may pass a pair that is already stored.
     */
    public ProjectUserRole createIfNotExists(Long projectUserId, Long roleId);
    public ProjectUserRole get(Long projectUserId, Long roleId);
    public void remove(Long projectUserId, Long roleId);
    public void saveOrUpdateAll(List<ProjectUserRole> data);
    public void removeByProjectUserIds(List<Long> projectUserIds);
    /**
     * Copies roles from one source ProjectUser to each ProjectUser in the target list.
     */
    public void cloneRoles(ProjectUser sourceProjectUser, List<ProjectUser> targetProjectUsers);
}
