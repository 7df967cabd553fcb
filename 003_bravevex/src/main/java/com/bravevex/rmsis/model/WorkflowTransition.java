/*
 * Persists one allowed status change inside a workflow: source and target requirement status, the
 * permission it needs, and a planned flag. The unique constraint covers all five columns, so a
 * pair of statuses can appear more than once in a workflow only when permission or isPlanned
 * differs. As in the other entities, ids are the writable columns and the lazy associations read
 * the same columns. toMap reports the transition without the workflow.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "workflow_transition", uniqueConstraints = {@UniqueConstraint(columnNames={"workflow_id", "source_status_id", "target_status_id", "permission_id", "is_planned"})})
public class WorkflowTransition extends BaseEntityImpl implements EntityMap {
	Long workflowId;
	Long sourceStatusId;
	Long targetStatusId;
	Long permissionId;
	// Defaults to false so a new transition has a value in is_planned, which is part of the unique
	// key.
	Boolean isPlanned = false;
	RequirementStatus sourceStatus;
	RequirementStatus targetStatus;
	Workflow workflow;
	Operation permission;
	
	@Column(name="workflow_id", insertable = true, updatable = true)
	public Long getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}
	
	// Read-only association; workflowId decides the stored workflow_id.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="workflow_id", insertable = false, updatable = false)
	public Workflow getWorkflow() {
		return workflow;
	}
	public void setWorkflow(Workflow workflow) {	
		this.workflow = workflow;
	}
	
	@Column(name="source_status_id", insertable = true, updatable = true)
	public Long getSourceStatusId() {
		return sourceStatusId;
	}
	public void setSourceStatusId(Long sourceStatusId) {
		this.sourceStatusId = sourceStatusId;
	}
	
	// sourceStatus and targetStatus both point at RequirementStatus, each on its own column, so
	// one status table serves both ends.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="source_status_id", insertable = false, updatable = false)
	public RequirementStatus getSourceStatus() {
		return sourceStatus;
	}
	public void setSourceStatus(RequirementStatus sourceStatus) {	
		this.sourceStatus = sourceStatus;
	}
	
	@Column(name="target_status_id", insertable = true, updatable = true)
	public Long getTargetStatusId() {
		return targetStatusId;
	}
	public void setTargetStatusId(Long targetStatusId) {
		this.targetStatusId = targetStatusId;
	}
	
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="target_status_id", insertable = false, updatable = false)
	public RequirementStatus getTargetStatus() {
		return targetStatus;
	}
	public void setTargetStatus(RequirementStatus targetStatus) {	
		this.targetStatus = targetStatus;
	}
	
	@Column(name="permission_id", insertable = true, updatable = true)
	public Long getPermissionId() {
		return permissionId;
	}
	public void setPermissionId(Long permissionId) {
		this.permissionId = permissionId;
	}
	
	// The permission is typed Operation; permissionId is what gets stored.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="permission_id", insertable = false, updatable = false)
	public Operation getPermission() {
		return permission;
	}
	public void setPermission(Operation permission) {	
		this.permission = permission;
	}
	
	// Unlike the id columns, this column is stored from the field itself, with no second mapping.
	@Column(name = "is_planned")
	public Boolean getIsPlanned() {
		return isPlanned;
	}
	public void setIsPlanned(Boolean isPlanned) {
		this.isPlanned = isPlanned;
	}

	// Builds a new HashMap on every call with exactly four entries; workflowId and the inherited
	// entity id are left out. For source 3, target 5, permission 7 and unplanned, the map is
	// {sourceStatusId=3, targetStatusId=5, permissionId=7, isPlanned=false}. Values that were
	// never set are put as null, not omitted.
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sourceStatusId", this.sourceStatusId);
		map.put("targetStatusId", this.targetStatusId);
		map.put("permissionId", this.permissionId);
		map.put("isPlanned", this.isPlanned);
		return map;
	}
}
