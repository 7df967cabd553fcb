/*
 * Hibernate DAO for JiraArtifactType entities that adds no operations beyond the generic DAO's. It
 * is bound to the JiraArtifactType class in its constructor and registered as the
 * jiraArtifactTypeDao repository.
 */
package com.bravevex.jira.dao.hibernate;

import com.bravevex.jira.dao.JiraArtifactTypeDao;
import com.bravevex.jira.model.JiraArtifactType;
import com.bravevex.service.ArtifactTypeManager;

import com.bravevex.dao.hibernate.GenericDaoHibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("jiraArtifactTypeDao")
public class JiraArtifactTypeDaoHibernate extends GenericDaoHibernate<JiraArtifactType, Long> implements JiraArtifactTypeDao {

	@Autowired
	private ArtifactTypeManager artifactTypeManager;
	
	public JiraArtifactTypeDaoHibernate() {	
		super(JiraArtifactType.class);
	}
	
}
