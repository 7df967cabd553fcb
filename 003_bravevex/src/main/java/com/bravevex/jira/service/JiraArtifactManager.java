/*
 * Persistence operations for JiraArtifact beyond GenericManager: create overloads keyed by a Jira
 * id and an issue id, createIfNotExists variants, fillData and update taking the full issue
 * attributes, and list saves with an optional flush flag.
 */
package com.bravevex.jira.service;

import com.bravevex.jira.model.JiraArtifact;
import com.bravevex.service.GenericManager;

import java.util.List;

public interface JiraArtifactManager extends GenericManager<JiraArtifact, Long> {
	JiraArtifact create(Long jiraId, Long issueId, Long artifactId);

	/**
	 * Takes status and priority as strings, while the next overload takes them as ids; both also
	 * take an eventSourceId.
	 */
	JiraArtifact create(Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, String status, String priority, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt, Integer eventSourceId) throws Exception;

	JiraArtifact create(Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt, Integer eventSourceId) throws Exception;

	/**
	 * Unlike create and update, takes no eventSourceId and declares no checked exception.
	 */
	JiraArtifact fillData(JiraArtifact ja, Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt);

	JiraArtifact createIfNotExists(Long jiraId, Long issueId, Long artifactId);

	JiraArtifact createIfNotExists(Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt, Integer eventSourceId) throws Exception;

	JiraArtifact update(JiraArtifact jr, Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId, Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt, Integer eventSourceId) throws Exception;

	void saveOrUpdateAll(List<JiraArtifact> jas);

	void saveOrUpdateAll(List<JiraArtifact> jas, Boolean flush);
}
