/*
 * Ties a field entry inherited from EntityFieldImpl to one test step. The generic entity-id hooks
 * resolve to the testStepId property, so shared field code can read and set the owner id without
 * knowing the type. The unique constraint permits one row per step, field and unique key.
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
import javax.persistence.UniqueConstraint;

/**
 * As elsewhere, the id column is writable and the TestStep association on the same column is
 * read-only.
 */
@Entity
@Table(name="test_step_field", uniqueConstraints = {@UniqueConstraint(columnNames={"test_step_id", "field_id", "unique_key"})})
public class TestStepField extends EntityFieldImpl {
	Long testStepId;
	TestStep testStep;

	@Column(name="test_step_id", insertable = true, updatable = true)
	public Long getTestStepId() {
		return testStepId;
	}
	public void setTestStepId(Long testStepId) {
		this.testStepId = testStepId;
	}
	
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="test_step_id", insertable = false, updatable = false)
	public TestStep getTestStep() {
		return testStep;
	}
	public void setTestStep(TestStep testStep) {	
		this.testStep = testStep;
	}

	// Returns the property name, not the column name; it matches TestStepField_.TEST_STEP_ID, so
	// generic queries can use it as an attribute path.
	@Override
	@Transient
	public String getEntityIdName() {
		return "testStepId";
	}

	@Override
	@Transient
	public Long getEntityIdValue() {
		return getTestStepId();
	}
	
	// Writes the persisted id field directly; the loaded testStep object is left as it is until a
	// reload.
	@Override
	@Transient	
	public void setEntityIdValue(Long entityId) {
		this.testStepId = entityId;		
	}	
}
