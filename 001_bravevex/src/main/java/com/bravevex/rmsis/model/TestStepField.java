/*
 * Persistent custom field value that belongs to a test step. Its test_step_id column is written
 * only through testStepId, while the lazy testStep association reads the same column.
 */
package com.bravevex.rmsis.model;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name="test_step_field")
public class TestStepField extends EntityFieldImpl{
	Long testStepId;
	
	TestStep testStep;

	@Column(name = "test_step_id", insertable = true, updatable = true)
	public Long getTestStepId() {
		return testStepId;
	}

	public void setTestStepId(Long testStepId) {
		this.testStepId = testStepId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
	@JoinColumn(name = "test_step_id", insertable = false, updatable = false)
	public TestStep getTestStep() {
		return testStep;
	}

	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}
	
	@Transient
	public String getEntityIdName(){
		return "testStepId";
	}
	
	@Transient
	public Long getEntityIdValue(){
		return getTestStepId();
	}
	
	@Transient
	public void setEntityIdValue(Long entityId){
		this.testStepId = entityId;
	}
}
