/*
 * Declares a BaseDao contract for WorkflowTransition records, each naming a workflow id, a source
 * and a target status id, a permission id and an isPlanned flag.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.WorkflowTransition;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.Map;

public interface WorkflowTransitionDao extends BaseDao<WorkflowTransition, Long> {
	/**
	 * Answers with a boolean for moving a Requirement between two status ids; it also takes a new
	 * assignee id and a wfUnDefinedError flag.
	 */
	boolean canDoTransition(Requirement req, Long workflowId, Long sourceStatusId, Long targetStatusId, Long newAssigneeId, boolean wfUnDefinedError) throws RMsisException;
	WorkflowTransition create(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException;
	WorkflowTransition createIfNotExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException;
	MultiValueMap<Long,Long> getWorkflowTransitionMap(Long workflowId, boolean isPlanned);
	Map<Long,MultiValueMap<Long,String>> getWorkflowTransitionPermissionMap(Long workflowId, boolean isPlanned) throws RMsisException;
	/**
	 * Overload of the method above narrowed to one sourceStatusId; it returns a single
	 * MultiValueMap instead of a Long-keyed Map of them.
	 */
	MultiValueMap<Long,String> getWorkflowTransitionPermissionMap(Long workflowId, Long sourceStatusId, boolean isPlanned) throws RMsisException;
	void removeIfExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException;
}
