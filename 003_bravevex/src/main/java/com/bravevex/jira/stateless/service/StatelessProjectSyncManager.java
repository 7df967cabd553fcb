/*
 * Declares the project sync operations used to mirror external projects: creating and removing
 * projects by external id, reading and updating one project, refreshing the requirement, test case
 * and artifact keys of a project, syncing issue types while filling an external-to-internal id
 * map, and aligning project membership with a list of external user ids.
 */
package com.bravevex.jira.stateless.service;

import com.bravevex.rmsis.model.Project;

import java.util.List;
import java.util.Map;

public interface StatelessProjectSyncManager {
	public List<Project> createExternalProjects(Long organizationId, List<Map> projectList, boolean isJiraProject);
	public List<String> getAllExternalIdsExceptDeletedIgnoreSubProject();
	public void removeExternalProjects(List<String> externalIds);
	public Project getProject(Long id);
	public Project updateByExternalEntityMap(Long organizationId, Long projectId, Map projectMap);
	public void updateRequirementKeyByProject(Project project);
	public void updateTestCaseKeyByProject(Project project);
	public void updateArtifactKeyByProject(Project project);
	public List<Long> syncIssueTypes(Long projectId, List jiraIssueTypes, Map<String, Long> externalInternalMap);
	public void syncProjectUser(Long organizationId, Long projectId, List<String> externalUserIds);
}
