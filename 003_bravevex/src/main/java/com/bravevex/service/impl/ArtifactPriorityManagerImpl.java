/*
 * Manages artifact priorities entirely through the inherited external name/description entity
 * manager, configured with the ArtifactPriorityDao.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ArtifactPriorityDao;
import com.bravevex.rmsis.model.ArtifactPriority;
import com.bravevex.service.ArtifactPriorityManager;

public class ArtifactPriorityManagerImpl extends ExternalNameDescriptionEntityManagerImpl<ArtifactPriority, Long> implements ArtifactPriorityManager {

	public ArtifactPriorityManagerImpl(ArtifactPriorityDao artifactPriorityDao) {
		super(artifactPriorityDao);
	}
}
