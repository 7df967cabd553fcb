/*
 * Service layer for release statuses, delegating each call to one ReleaseStatusDao that is also
 * passed to the GenericManagerImpl superclass. Statuses are looked up by id and by name.
 * getIdNameHash and getNameIdHash return the two directions of that mapping as separate DAO calls.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ReleaseStatusDao;
import com.bravevex.rmsis.model.ReleaseStatus;
import com.bravevex.service.ReleaseStatusManager;

import java.util.Map;

public class ReleaseStatusManagerImpl extends GenericManagerImpl<ReleaseStatus, Long> implements ReleaseStatusManager {

	private final ReleaseStatusDao releaseStatusDao;

	public ReleaseStatusManagerImpl(ReleaseStatusDao releaseStatusDao) {
		super(releaseStatusDao);
		this.releaseStatusDao = releaseStatusDao;
	}

	public Long getDefaultReleaseStatusId() {
		return releaseStatusDao.getDefaultReleaseStatusId();
	}

	public ReleaseStatus getDefaultReleaseStatus() {
		return releaseStatusDao.getDefaultReleaseStatus();
	}

	public Long getIdByName(String name) {
		return releaseStatusDao.getIdByName(name);
	}

	public ReleaseStatus getByName(String name) {
		return releaseStatusDao.getByName(name);
	}

	public ReleaseStatus create(String status) {
		return releaseStatusDao.create(status);
	}

	/**
	 * Both create methods take the status name as their only input; whether a repeated name is
	 * rejected, reused or stored twice is decided by the DAO.
	 */
	public ReleaseStatus createIfNotExists(String status) {
		return releaseStatusDao.createIfNotExists(status);
	}

	public Map<Long, String> getIdNameHash() {
		return releaseStatusDao.getIdNameHash();
	}

	public Map<String, Long> getNameIdHash() {
		return releaseStatusDao.getNameIdHash();
	}

	public String getNameById(Long id) {
		return releaseStatusDao.getNameById(id);
	}
}
