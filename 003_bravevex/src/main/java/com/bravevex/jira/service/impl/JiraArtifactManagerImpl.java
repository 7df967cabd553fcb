/*
 * Service layer for Jira artifact records: each method passes its arguments unchanged to the
 * JiraArtifactDao given to the constructor and returns that DAO's result, so all lookup, creation
 * and persistence rules live in the DAO. The same DAO instance is handed to GenericManagerImpl,
 * which supplies the generic operations for JiraArtifact keyed by Long. The create and
 * createIfNotExists overloads differ in which fields the caller supplies, and the two
 * saveOrUpdateAll variants differ only by the flush flag passed along.
 */
package com.bravevex.jira.service.impl;

import com.bravevex.jira.dao.JiraArtifactDao;
import com.bravevex.jira.model.JiraArtifact;
import com.bravevex.jira.service.JiraArtifactManager;

import java.util.List;

import com.bravevex.service.impl.GenericManagerImpl;

public class JiraArtifactManagerImpl extends GenericManagerImpl<JiraArtifact, Long> implements JiraArtifactManager {
	/**
	 * Typed reference to the same DAO given to the superclass, kept so the Jira-specific methods
	 * below can be called without a cast.
	 */
	private JiraArtifactDao jiraArtifactDao;

	public JiraArtifactManagerImpl(JiraArtifactDao jiraArtifactDao) {
		super(jiraArtifactDao);
		this.jiraArtifactDao = jiraArtifactDao;
	}

	@Override
	public JiraArtifact create(Long jiraId, Long issueId, Long artifactId) {
        return jiraArtifactDao.create(jiraId, issueId, artifactId);
	}

	/**
	 * Takes status and priority as strings, while the next overload takes them as Long ids; a call
	 * passing null literals for both is ambiguous and will not compile, so such a caller must
	 * cast.
	 */
	@Override
	public JiraArtifact create(Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId,
			String status, String priority, Long ownerId, Long projectId, Long dueDate, Long createdAt,
			Long updatedAt, Integer eventSourceId) throws Exception {
		return jiraArtifactDao.create(jiraId, issueId, issueKey, summary, artifactTypeId, status, priority, ownerId,  projectId, dueDate, createdAt, updatedAt, eventSourceId);
	}

	@Override
	public JiraArtifact create(Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId,
			Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt,
			Long updatedAt, Integer eventSourceId) throws Exception {
		return jiraArtifactDao.create(jiraId, issueId,  issueKey, summary, artifactTypeId, statusId, priorityId, ownerId,  projectId, dueDate, createdAt, updatedAt, eventSourceId);
	}

	/**
	 * Unlike update, takes no eventSourceId; the DAO's returned object is passed back as is, so
	 * callers should use the return value rather than assume ja itself was the one changed.
	 */
	@Override
	public JiraArtifact fillData(JiraArtifact ja, Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId,
			Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt) {
		return jiraArtifactDao.fillData(ja, jiraId, issueId, issueKey, summary, artifactTypeId, statusId, priorityId, ownerId, projectId, dueDate, createdAt, updatedAt);
	}

	@Override
	public JiraArtifact createIfNotExists(Long jiraId, Long issueId, Long artifactId) {
		return jiraArtifactDao.createIfNotExists(jiraId, issueId, artifactId);
	}

	@Override
	public JiraArtifact createIfNotExists(Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId,
			Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt,
			Integer eventSourceId) throws Exception {
		return jiraArtifactDao.createIfNotExists(jiraId, issueId, issueKey, summary, artifactTypeId, statusId, priorityId, ownerId, projectId, dueDate, createdAt, updatedAt, eventSourceId);
	}

	@Override
	public JiraArtifact update(JiraArtifact jr, Long jiraId, Long issueId, String issueKey, String summary, Long artifactTypeId,
			Long statusId, Long priorityId, Long ownerId, Long projectId, Long dueDate, Long createdAt, Long updatedAt,
			Integer eventSourceId) throws Exception {
		return jiraArtifactDao.update(jr, jiraId, issueId, issueKey, summary, artifactTypeId, statusId, priorityId, ownerId, projectId, dueDate, createdAt, updatedAt, eventSourceId);
	}

	@Override
	public void saveOrUpdateAll(List<JiraArtifact> jas) {
		jiraArtifactDao.saveOrUpdateAll(jas);		
	}

	/**
	 * A null flush is forwarded unchanged, so how it is treated is decided by the DAO.
	 */
	@Override
	public void saveOrUpdateAll(List<JiraArtifact> jas, Boolean flush) {
		jiraArtifactDao.saveOrUpdateAll(jas, flush);		
	}
}
