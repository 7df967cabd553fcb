/*
 * Manages artifact statuses wholly through the inherited external name/description manager, wired
 * to the ArtifactStatusDao.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ArtifactStatusDao;
import com.bravevex.rmsis.model.ArtifactStatus;
import com.bravevex.service.ArtifactStatusManager;

public class ArtifactStatusManagerImpl extends ExternalNameDescriptionEntityManagerImpl<ArtifactStatus, Long> implements ArtifactStatusManager {

	public ArtifactStatusManagerImpl(ArtifactStatusDao artifactStatusDao) {
		super(artifactStatusDao);
	}
}
