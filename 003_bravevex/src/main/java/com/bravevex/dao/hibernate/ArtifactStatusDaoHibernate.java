/*
 * Registers a Spring repository bean named artifactStatusDao for ArtifactStatus, with persistence
 * inherited from ExternalNameDescriptionEntityDaoHibernate.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ArtifactStatusDao;
import com.bravevex.rmsis.model.ArtifactStatus;

import org.springframework.stereotype.Repository;

@Repository("artifactStatusDao")
public class ArtifactStatusDaoHibernate extends ExternalNameDescriptionEntityDaoHibernate<ArtifactStatus, Long> implements ArtifactStatusDao {

	public ArtifactStatusDaoHibernate() {
		super(ArtifactStatus.class);
	}

	/**
	 * Returns a new, unsaved ArtifactStatus on each call.
	 */
	public ArtifactStatus createInstance() {
		return new ArtifactStatus();
	}
}
