/*
 * Stores one execution record per pair of test cycle and test case step: the status reached and
 * the actual results text. The unique constraint on the two foreign key columns allows at most one
 * row per step within a cycle. Each of the three associations is mapped twice on the same column:
 * a writable Long id property and a lazy, read-only ManyToOne object. Only the id setters decide
 * what is written, so callers must set testCycleId, testCaseTestStepId and statusId; setting only
 * the related object leaves the column unchanged.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

/**
 * The entity to save test step execution status and actual results.
 * It is associated with a {@link TestCycle} and {@link TestCaseTestStep}
 */
@Entity
@Table(name="test_cycle_test_step", uniqueConstraints = {@UniqueConstraint(columnNames={"test_cycle_id", "test_case_test_step_id"})})
public class TestCycleTestStep extends BaseEntityImpl {
	// Id fields are the persisted side of each association; the object fields below only mirror
	// the same columns when loaded.
	private Long testCycleId;
	private Long testCaseTestStepId;
	private Long statusId;
	private String actualResults;
	private TestCycle testCycle;
	private TestCaseTestStep testCaseTestStep;
	private TestCaseStatus status;
	
	@Column(name="test_cycle_id", insertable = true, updatable = true)
	public Long getTestCycleId() {
		return testCycleId;
	}
	public void setTestCycleId(Long testCycleId) {
		this.testCycleId = testCycleId;
	}

	// insertable and updatable are false because test_cycle_id is already written through
	// getTestCycleId; two writable mappings of one column would clash. Cascade PERSIST still
	// persists a new TestCycle assigned here when this entity is persisted.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="test_cycle_id", insertable = false, updatable = false)
	public TestCycle getTestCycle() {
		return testCycle;
	}
	public void setTestCycle(TestCycle testCycle) {
		this.testCycle = testCycle;
	}
	
	@Column(name="test_case_test_step_id", insertable = true, updatable = true)
	public Long getTestCaseTestStepId() {
		return testCaseTestStepId;
	}
	public void setTestCaseTestStepId(Long testCaseTestStepId) {
		this.testCaseTestStepId = testCaseTestStepId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="test_case_test_step_id", insertable = false, updatable = false)
	public TestCaseTestStep getTestCaseTestStep() {
		return testCaseTestStep;
	}
	public void setTestCaseTestStep(TestCaseTestStep testCaseTestStep) {
		this.testCaseTestStep = testCaseTestStep;
	}
	
	// Null is accepted here as far as this mapping goes, since the column carries no nullable
	// rule.
	@Column(name="status_id", insertable = true, updatable = true)
	public Long getStatusId() {
		return statusId;
	}
	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}
	
	// Read-only view of status_id; it reflects a changed statusId only after the entity is
	// reloaded.
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST })
	@JoinColumn(name="status_id", insertable = false, updatable = false)
	public TestCaseStatus getStatus() {
		return status;
	}
	public void setStatus(TestCaseStatus status) {
		this.status = status;
	}
	
	// Mapped as a Lob with a declared length of 65535, forced to Hibernate's StringType so it is
	// read and written as a plain String.
	@Type(type = "org.hibernate.type.StringType")
	@Column(name="actual_results", length = 65535)
    @Lob
	public String getActualResults() {
		return actualResults;
	}
	public void setActualResults(String actualResults) {
		this.actualResults = actualResults;
	}	
	
}
