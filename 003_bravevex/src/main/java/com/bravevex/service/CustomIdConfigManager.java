/*
 * Keeps a String configuration per project id for CustomIdConfig entities: getConfigByProject
 * reads it, and update stores a new value and returns the entity.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomIdConfig;

import com.bravevex.service.GenericManager;

public interface CustomIdConfigManager extends GenericManager<CustomIdConfig, Long>{
    String getConfigByProject(Long projectId);

    CustomIdConfig update(Long projectId, String config) throws RMsisException;
}
