/*
 * Stateless repository for ProjectUser links, covering creation with or without roles, lookup by
 * user id or name, listing and removing a project's users, and syncing a user's projects from
 * external ids.
 */
package com.bravevex.jira.stateless.repo;

import com.bravevex.rmsis.model.ProjectUser;

import java.util.List;

public interface ProjectUserStatelessRepo extends BaseStatelessRepo<ProjectUser> {

	void syncExternalUserProjects(Long userId, Long organizationId, List<String> externalProjectIds);

	ProjectUser create(Long projectId, Long userId);
	
	ProjectUser getProjectUser(Long projectId, String name);

	ProjectUser get(Long projectId, Long userId);
	
	void createAndAssignRole(Long projectId, Long userId, List<Long> roleIds, Long organizationId);
	
	List<Long> getUserIdsByProjectId(Long projectId);
	
	void remove(Long projectId, List<Long> userIds);
}
