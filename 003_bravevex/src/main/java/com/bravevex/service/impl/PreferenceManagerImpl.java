/*
 * Preference service that passes its name-based lookups and create calls to a PreferenceDao.
 * Through the constructor, that DAO also backs the inherited generic calls.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.PreferenceDao;
import com.bravevex.rmsis.model.Preference;
import com.bravevex.service.PreferenceManager;

public class PreferenceManagerImpl extends GenericManagerImpl<Preference, Long> implements PreferenceManager {

	private final PreferenceDao preferenceDao;

	public PreferenceManagerImpl(PreferenceDao preferenceDao) {
		super(preferenceDao);
		this.preferenceDao = preferenceDao;
	}

	public Preference create(String name, String value) {
		return preferenceDao.create(name, value);
	}

	public Preference createIfNotExists(String name, String value) {
		return preferenceDao.createIfNotExists(name, value);
	}

	public Preference getByName(String name) {
		return preferenceDao.getByName(name);
	}
}
