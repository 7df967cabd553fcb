/*
 * Service layer for reports kept per project, forwarding each call to one ReportingDao that also
 * backs the GenericManagerImpl superclass. Every method apart from the constructor can throw
 * RMsisException from the DAO. Reads go by project, by project and user, to the latest report for
 * a project and user, or by id. Writes are create, update, removeById and
 * setReportsOwnerToManager.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.ReportingDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.service.ReportingManager;

import java.util.List;

public class ReportingManagerImpl extends GenericManagerImpl<Reporting, Long> implements ReportingManager {

	private final ReportingDao reportingDao;

	public ReportingManagerImpl(ReportingDao reportingDao) {
		super(reportingDao);
		this.reportingDao = reportingDao;
	}

	public List<Reporting> getByProjectId(Long projectId) throws RMsisException {
		return reportingDao.getByProjectId(projectId);
	}

	public List<Reporting> getByProjectId(Long projectId, Long userId) throws RMsisException {
		return reportingDao.getByProjectId(projectId, userId);
	}

	public Reporting getLatestByProjectId(Long projectId, Long userId) throws RMsisException {
		return reportingDao.getLatestByProjectId(projectId, userId);
	}

	public Reporting getById(Long reportingId) throws RMsisException {
		return reportingDao.getById(reportingId);
	}

	public Reporting create(Long projectId, Long userId, String name, String type, String content, String description, String caption, Boolean isStatic, Boolean isActive) throws RMsisException {
		return reportingDao.create(projectId, userId, name, type, content, description, caption, isStatic, isActive);
	}

	/**
	 * create and update take overlapping parameters in different orders (create: name, type,
	 * content, description, caption; update: name, description, content, caption, type), so an
	 * argument list cannot be copied from one call to the other unchanged.
	 */
	public Reporting update(Long id, Long userId, Long projectId, String name, String description, String content, String caption, String type, Boolean isStatic, Boolean isActive) throws RMsisException {
		return reportingDao.update(id, userId, projectId, name, description, content, caption, type, isStatic, isActive);
	}

	/**
	 * checkPerm is forwarded as given, and a null Boolean reaches the DAO as null; any comparison
	 * with loggedinUserId happens there.
	 */
	public void removeById(Long reportingId, Long loggedinUserId, Boolean checkPerm) throws RMsisException {
		reportingDao.removeById(reportingId, loggedinUserId, checkPerm);
	}

	public void setReportsOwnerToManager(Long projectId, Long userId) throws RMsisException {
		reportingDao.setReportsOwnerToManager(projectId, userId);
	}
}
