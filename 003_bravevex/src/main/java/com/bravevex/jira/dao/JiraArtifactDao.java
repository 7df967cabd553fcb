/*
 * Declares persistence for JiraArtifact records, each tying an internal artifact id to a Jira
 * issue's project, key, summary, type, people, status, dates and effort figures, on top of
 * GenericDao's Long-keyed operations. The overloads of create and createIfNotExists differ in
 * which fields they take and how priority and assignee are identified.
 */
package com.bravevex.jira.dao;

import com.bravevex.jira.model.JiraArtifact;

import java.util.List;

import com.bravevex.dao.GenericDao;

public interface JiraArtifactDao extends GenericDao<JiraArtifact, Long>{
	
	public JiraArtifact create(Long artifactId, Long projectId, Long jiraIssueId);
	/**
	 * Takes the priority and assignee as strings, unlike the overload below, which takes both as
	 * numeric ids.
	 */
	public JiraArtifact create(Long artifactId, Long projectId, String issueKey, String summary,
			Long issueTypeId, String priorityName, String assignee, Long reporterId, Long statusId, Long dueDate,
			Long estimatedEffort, Long remainingEffort, Integer version) throws Exception;
	
	public JiraArtifact create(Long artifactId, Long jiraProjectId, String issueKey, String summary,
			Long issueTypeId, Long priorityId, Long assigneeId, Long reporterId, Long statusId, Long dueDate,
			Long estimatedEffort, Long remainingEffort, Integer version) throws Exception;
	
	/**
	 * Copies the given values onto the supplied instance and returns it.
	 */
	public JiraArtifact fillData(JiraArtifact jiraArtifact, Long projectId, Long jiraIssueId, String key, String name, 
			Long jiraTypeId, Long priorityId, Long assigneeId, Long reporterId, Long statusId, Long dueDate,
			Long estimatedEffort, Long remainingEffort);
	public JiraArtifact createIfNotExists(Long artifactId, Long projectId, Long jiraIssueId);
	public JiraArtifact createIfNotExists(Long artifactId, Long projectId, String issueKey, String summary,
			Long issueTypeId, Long priorityId, Long assigneeId, Long reporterId, Long statusId, Long dueDate,
			Long estimatedEffort, Long remainingEffort, Integer version) throws Exception;
	/**
	 * Applies the same fields to an existing record, identified by the instance passed in.
	 */
	public JiraArtifact update(JiraArtifact jiraArtifact, Long jiraIssueId, Long projectId, String issueKey, String summary, 
			Long issueTypeId, Long priorityId, Long assigneeId, Long reporterId, Long statusId, Long dueDate,
			Long estimatedEffort, Long remainingEffort, Integer version) throws Exception;
	public void saveOrUpdateAll(List<JiraArtifact> jiraArtifacts);
	/**
	 * Takes an extra isMicroService flag.
	 */
	public void saveOrUpdateAll(List<JiraArtifact> jiraArtifacts, Boolean isMicroService);



}
