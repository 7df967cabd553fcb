/*
 * Service for JiraArtifactType records that adds no methods of its own: every operation comes from
 * GenericManagerImpl, bound to the JiraArtifactTypeDao passed to the constructor, which is also
 * kept in a field.
 */
package com.bravevex.jira.service.impl;

import com.bravevex.jira.dao.JiraArtifactTypeDao;
import com.bravevex.jira.model.JiraArtifactType;
import com.bravevex.jira.service.JiraArtifactTypeManager;

import com.bravevex.service.impl.GenericManagerImpl;

public class JiraArtifactTypeManagerImpl extends GenericManagerImpl<JiraArtifactType, Long> implements JiraArtifactTypeManager {
	private JiraArtifactTypeDao jiraArtifactTypeDao;

	public JiraArtifactTypeManagerImpl(JiraArtifactTypeDao jiraArtifactTypeDao) {
		super(jiraArtifactTypeDao);
		this.jiraArtifactTypeDao = jiraArtifactTypeDao;
	}
}
