/*
 * JPA static metamodel for workflow transitions, listing each relation both as an association and
 * as a raw id. Criteria queries can match transitions by id columns alone, or join to the related
 * status, workflow or permission objects. The provider fills the fields at startup.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(WorkflowTransition.class)
public abstract class WorkflowTransition_ extends BaseEntityImpl_ {

	/**
	 * Both status attributes have type RequirementStatus, so queries must pick sourceStatus or
	 * targetStatus explicitly when joining.
	 */
	public static volatile SingularAttribute<WorkflowTransition, RequirementStatus> sourceStatus;
	public static volatile SingularAttribute<WorkflowTransition, Long> permissionId;
	public static volatile SingularAttribute<WorkflowTransition, Workflow> workflow;
	public static volatile SingularAttribute<WorkflowTransition, Long> targetStatusId;
	public static volatile SingularAttribute<WorkflowTransition, Operation> permission;
	public static volatile SingularAttribute<WorkflowTransition, Boolean> isPlanned;
	public static volatile SingularAttribute<WorkflowTransition, Long> sourceStatusId;
	public static volatile SingularAttribute<WorkflowTransition, RequirementStatus> targetStatus;
	public static volatile SingularAttribute<WorkflowTransition, Long> workflowId;

	/**
	 * Text names for the same properties; the four keys that toMap writes match SOURCE_STATUS_ID,
	 * TARGET_STATUS_ID, PERMISSION_ID and IS_PLANNED.
	 */
	public static final String SOURCE_STATUS = "sourceStatus";
	public static final String PERMISSION_ID = "permissionId";
	public static final String WORKFLOW = "workflow";
	public static final String TARGET_STATUS_ID = "targetStatusId";
	public static final String PERMISSION = "permission";
	public static final String IS_PLANNED = "isPlanned";
	public static final String SOURCE_STATUS_ID = "sourceStatusId";
	public static final String TARGET_STATUS = "targetStatus";
	public static final String WORKFLOW_ID = "workflowId";

}
