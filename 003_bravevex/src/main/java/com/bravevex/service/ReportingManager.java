/*
 * Declares the service operations on Reporting records keyed by Long, found by id or by project,
 * optionally narrowed to a user. Every method here can throw RMsisException.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Reporting;

import java.util.List;

import com.bravevex.service.GenericManager;

public interface ReportingManager extends GenericManager<Reporting, Long>{
    public List<Reporting> getByProjectId(Long projectId) throws RMsisException;
    public List<Reporting> getByProjectId(Long projectId, Long userId) throws RMsisException;
    public Reporting getLatestByProjectId(Long projectId, Long userId) throws RMsisException;
    public Reporting getById(Long reportingId) throws RMsisException;
    /**
     * The create and update methods take the shared Strings in different orders. Create uses name,
     * type, content, description, caption; update uses name, description, content, caption, type.
     * Positional String arguments must be matched to each signature.
     */
    public Reporting create(Long projectId, Long userId, String name, String type, String content, String description, String caption, Boolean isStatic, Boolean isActive)  throws RMsisException;
    public Reporting update(Long id, Long userId, Long projectId, String name, String description, String content, String caption, String type, Boolean isStatic, Boolean isActive) throws RMsisException;
    /**
     * Takes the logged-in user id and a checkPerm Boolean along with the report id.
     */
    public void removeById(Long reportingId, Long loggedinUserId, Boolean checkPerm) throws RMsisException;
    public void setReportsOwnerToManager(Long projectId, Long userId) throws RMsisException;
}
