/*
 * Declares a manager for workflow transitions addressed by workflow, source status, target status,
 * permission and a planned flag. It adds create-if-absent and remove-if-present on that tuple,
 * plus multi-value maps of transitions and permissions read per workflow.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.WorkflowTransition;
import com.bravevex.rmsis.util.MultiValueMap;

public interface WorkflowTransitionManager extends GenericManager<WorkflowTransition, Long> {
	WorkflowTransition createIfNotExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException;

	MultiValueMap<Long,Long> getWorkflowTransitionMap(Long workflowId, boolean isPlanned);

	MultiValueMap<Long,String> getWorkflowTransitionPermissionMap(Long workflowId, Long sourceStatusId, boolean isPlanned) throws RMsisException;

	void removeIfExists(Long workflowId, Long sourceStatusId, Long targetStatusId, Long permissionId, boolean isPlanned) throws RMsisException;
}
