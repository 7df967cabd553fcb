/*
 * Join entity that links one status compute rule to one test step status, stored in
 * sts_comp_rule_ts_sts. The unique constraint allows each pair at most once. As in
 * StatusComputeRule, the two Long id properties own the foreign key columns and the lazy
 * associations are read-only views of them, so the ids must be set for the link to be saved. toMap
 * returns the row id and both foreign key ids.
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
@Table(name = "sts_comp_rule_ts_sts", uniqueConstraints = {
		@UniqueConstraint(columnNames = {"status_compute_rule_id", "test_step_status_id"})
})
public class StatusComputeRuleTestStepStatus extends BaseEntityImpl implements EntityMap {
	Long statusComputeRuleId;
	StatusComputeRule statusComputeRule;
	Long testStepStatusId;
	// The step status is typed as TestCaseStatus, so test step statuses use the same entity as
	// test case statuses.
	TestCaseStatus testStepStatus;	
	
	@Column(name="status_compute_rule_id",insertable=true, updatable=true)
	public Long getStatusComputeRuleId() {
		return statusComputeRuleId;
	}

	public void setStatusComputeRuleId(Long statusComputeRuleId) {
		this.statusComputeRuleId = statusComputeRuleId;
	}

	@Column(name = "test_step_status_id", insertable=true, updatable=true)
	public Long getTestStepStatusId() {
		return testStepStatusId;
	}

	public void setTestStepStatusId(Long testStepStatusId) {
		this.testStepStatusId = testStepStatusId;
	}

	@ManyToOne(cascade={CascadeType.PERSIST}, fetch = FetchType.LAZY)
	@JoinColumn(name="status_compute_rule_id", insertable=false, updatable=false)
	public StatusComputeRule getStatusComputeRule() {
		return statusComputeRule;
	}

	public void setStatusComputeRule(StatusComputeRule scr) {
		this.statusComputeRule = scr;
	}
	
	@ManyToOne(cascade={CascadeType.PERSIST}, fetch = FetchType.LAZY)
	@JoinColumn(name="test_step_status_id", insertable=false, updatable=false)
	public TestCaseStatus getTestStepStatus() {
		return testStepStatus;
	}

	public void setTestStepStatus(TestCaseStatus testStepStatus) {
		this.testStepStatus = testStepStatus;
	}

	@Override
	public Map<String, Object> toMap(){
		// Only ids go into the map, so building it never calls the lazy association getters.
		Map<String, Object> map = new HashMap<String, Object>();
				
		map.put("id", getId());
		map.put("statusComputeRuleId", getStatusComputeRuleId());
		map.put("testStepStatusId", getTestStepStatusId());		
		
		return map;
	}
}
