/*
 * Manages artifact types through the inherited external name/description manager and adds one HQL
 * query on the current Hibernate session.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ArtifactTypeDao;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.service.ArtifactTypeManager;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ArtifactTypeManagerImpl extends ExternalNameDescriptionEntityManagerImpl<ArtifactType, Long> implements ArtifactTypeManager {

	@Autowired
	private SessionFactory sessionFactory;

	public ArtifactTypeManagerImpl(ArtifactTypeDao artifactTypeDao) {
		super(artifactTypeDao);
	}

	public List<ArtifactType> getAllArtifactsUsedInProjects() {
		// Returns types whose remove flag is false and that at least one ProjectArtifactType row
		// references, ordered by id. A type linked to several projects still appears once.
		return sessionFactory.getCurrentSession().createQuery("from ArtifactType at where at.remove = false and at.id in "
				+ "(select pat.artifactTypeId from ProjectArtifactType pat) order by at.id").list();
	}
}
