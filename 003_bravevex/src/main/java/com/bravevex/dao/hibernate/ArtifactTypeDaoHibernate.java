/*
 * Registers a Spring repository bean named artifactTypeDao for ArtifactType, with persistence
 * inherited from ExternalNameDescriptionEntityDaoHibernate.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ArtifactTypeDao;
import com.bravevex.rmsis.model.ArtifactType;

import org.springframework.stereotype.Repository;

@Repository("artifactTypeDao")
public class ArtifactTypeDaoHibernate extends ExternalNameDescriptionEntityDaoHibernate<ArtifactType, Long> implements ArtifactTypeDao {

	public ArtifactTypeDaoHibernate() {
		super(ArtifactType.class);
	}

	/**
	 * Returns a new, unsaved ArtifactType on each call.
	 */
	public ArtifactType createInstance() {
		return new ArtifactType();
	}
}
