/*
 * Data access for custom id configuration, fetched per project.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.CustomIdConfig;

public interface CustomIdConfigDao extends BaseDao<CustomIdConfig, Long> {
	CustomIdConfig getByProject(Long projectId);
}
