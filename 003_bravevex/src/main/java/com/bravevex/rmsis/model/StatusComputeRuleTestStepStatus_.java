/*
 * JPA static metamodel for StatusComputeRuleTestStepStatus. It lists the rule and the step status
 * both as ids and as associations. The provider sets the volatile fields at startup, and the
 * constants give their names for string-based criteria paths.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StatusComputeRuleTestStepStatus.class)
public abstract class StatusComputeRuleTestStepStatus_ extends com.bravevex.rmsis.model.base.BaseEntityImpl_ {

	/**
	 * Typed with TestCaseStatus, matching the entity's getter.
	 */
	public static volatile SingularAttribute<StatusComputeRuleTestStepStatus, TestCaseStatus> testStepStatus;
	public static volatile SingularAttribute<StatusComputeRuleTestStepStatus, StatusComputeRule> statusComputeRule;
	public static volatile SingularAttribute<StatusComputeRuleTestStepStatus, Long> statusComputeRuleId;
	public static volatile SingularAttribute<StatusComputeRuleTestStepStatus, Long> testStepStatusId;

	public static final String TEST_STEP_STATUS = "testStepStatus";
	public static final String STATUS_COMPUTE_RULE = "statusComputeRule";
	public static final String STATUS_COMPUTE_RULE_ID = "statusComputeRuleId";
	public static final String TEST_STEP_STATUS_ID = "testStepStatusId";

}
