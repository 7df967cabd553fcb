/*
 * Keeps one custom-ID configuration string per project. Reading returns an empty string when
 * getByProject finds nothing, and update creates or overwrites the record.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.CustomIdConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomIdConfig;
import com.bravevex.service.CustomIdConfigManager;

public class CustomIdConfigManagerImpl extends GenericManagerImpl<CustomIdConfig, Long> implements CustomIdConfigManager {

	private final CustomIdConfigDao customIdConfigDao;

	public CustomIdConfigManagerImpl(CustomIdConfigDao customIdConfigDao) {
		super(customIdConfigDao);
		this.customIdConfigDao = customIdConfigDao;
	}

	public String getConfigByProject(Long projectId) {
		CustomIdConfig customIdConfig = customIdConfigDao.getByProject(projectId);
		return customIdConfig != null ? customIdConfig.getConfig() : "";
	}

	/**
	 * Reuses the record getByProject finds, or builds a new one and sets its project id only in
	 * that case, so an existing record keeps its project. Either way the config string is
	 * replaced, and the object returned by save is returned.
	 */
	public CustomIdConfig update(Long projectId, String config) throws RMsisException {
		CustomIdConfig customIdConfig = customIdConfigDao.getByProject(projectId);
		if (customIdConfig == null) {
			customIdConfig = new CustomIdConfig();
			customIdConfig.setProjectId(projectId);
		}
		customIdConfig.setConfig(config);
		return customIdConfigDao.save(customIdConfig);
	}
}
