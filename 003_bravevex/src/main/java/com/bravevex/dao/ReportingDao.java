/*
 * Data access for saved reports in a project, each with an owner, a name, a domain, columns,
 * filters and sorts held as strings, and a privacy flag. Create, update and remove take a force
 * flag, and a project's reports can be reassigned to its manager.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Reporting;

import java.util.List;

public interface ReportingDao extends BaseDao<Reporting, Long> {
	Reporting create(Long projectId, Long ownerId, String name, String domain, String columns, String filters, String sorts, Boolean isPrivate, Boolean force) throws RMsisException;
	Reporting getById(Long reportId) throws RMsisException;
	List<Reporting> getByProjectId(Long projectId) throws RMsisException;
	List<Reporting> getByProjectId(Long projectId, Long ownerId) throws RMsisException;
	Reporting getLatestByProjectId(Long projectId, Long ownerId) throws RMsisException;
	void removeById(Long reportId, Long userId, Boolean force) throws RMsisException;
	void setReportsOwnerToManager(Long projectId, Long managerId) throws RMsisException;
	Reporting update(Long projectId, Long userId, Long reportId, String name, String domain, String columns, String filters, String sorts, Boolean isPrivate, Boolean force) throws RMsisException;
}
