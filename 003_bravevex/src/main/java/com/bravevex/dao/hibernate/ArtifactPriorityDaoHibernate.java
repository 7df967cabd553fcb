/*
 * Registers a Spring repository bean named artifactPriorityDao for ArtifactPriority, with
 * persistence inherited from ExternalNameDescriptionEntityDaoHibernate.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ArtifactPriorityDao;
import com.bravevex.rmsis.model.ArtifactPriority;

import org.springframework.stereotype.Repository;

@Repository("artifactPriorityDao")
public class ArtifactPriorityDaoHibernate extends ExternalNameDescriptionEntityDaoHibernate<ArtifactPriority, Long> implements ArtifactPriorityDao {

	public ArtifactPriorityDaoHibernate() {
		super(ArtifactPriority.class);
	}

	/**
	 * Returns a new, unsaved ArtifactPriority on each call.
	 */
	public ArtifactPriority createInstance() {
		return new ArtifactPriority();
	}
}
