/*
 * Service for workflow transitions that hands every call to a WorkflowTransitionDao. The same DAO
 * is passed to the GenericManagerImpl constructor and kept in a field. Each of the four transition
 * methods forwards its arguments unchanged and returns the DAO's result. Nothing is cached or
 * checked here, so null arguments, the isPlanned flag and exceptions such as RMsisException are
 * all decided by the DAO.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.WorkflowTransitionDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.WorkflowTransition;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.WorkflowTransitionManager;

public class WorkflowTransitionManagerImpl extends GenericManagerImpl<WorkflowTransition, Long> implements WorkflowTransitionManager {

	/**
	 * Same instance that is given to the superclass; the four methods below call it directly.
	 */
	private final WorkflowTransitionDao workflowTransitionDao;

	public WorkflowTransitionManagerImpl(WorkflowTransitionDao workflowTransitionDao) {
		super(workflowTransitionDao);
		this.workflowTransitionDao = workflowTransitionDao;
	}

	public WorkflowTransition createIfNotExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException {
		return workflowTransitionDao.createIfNotExists(workflowId, sourceStatusId, targetStatusId, permissionId, isPlanned);
	}

	public MultiValueMap<Long,Long> getWorkflowTransitionMap(Long workflowId, boolean isPlanned) {
		return workflowTransitionDao.getWorkflowTransitionMap(workflowId, isPlanned);
	}

	public MultiValueMap<Long,String> getWorkflowTransitionPermissionMap(Long workflowId, Long sourceStatusId, boolean isPlanned) throws RMsisException {
		return workflowTransitionDao.getWorkflowTransitionPermissionMap(workflowId, sourceStatusId, isPlanned);
	}

	public void removeIfExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException {
		workflowTransitionDao.removeIfExists(workflowId, sourceStatusId, targetStatusId, permissionId, isPlanned);
	}
}
