/*
 * Maps the ordered link between a test case and one of its test steps, with soft delete and a
 * unique key taken from UniqueSoftDeletableEntityImpl. Each side has a writable Long id and a
 * lazy, read-only association over the same column. sortNumber sets the step's place within the
 * case. The unique constraint covers the two ids together with remove and unique_key, so the same
 * step can appear more than once in a case only when those inherited columns differ.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntityImpl;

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
@Table(name="test_case_test_step", uniqueConstraints={@UniqueConstraint(columnNames={"test_case_id","test_step_id","remove","unique_key"})})
public class TestCaseTestStep extends UniqueSoftDeletableEntityImpl implements EntityMap {

	// testCaseId and testStepId are the values JPA writes. The TestCase and TestStep associations
	// below cannot change these columns.
	Long testCaseId;
	Long testStepId;
	// Position of the step within its test case. Nothing here keeps the numbers contiguous or
	// unique.
	Integer sortNumber;
	
	TestCase testCase;
	TestStep testStep;
	

	@Column(name="test_case_id", insertable=true, updatable=true)
	public Long getTestCaseId() {
		return testCaseId;
	}
	public void setTestCaseId(Long testCaseId) {
		this.testCaseId = testCaseId;
	}
	
	// With PERSIST cascade, a new TestCase set here is persisted along with the link, but
	// test_case_id is still taken from testCaseId.
	@ManyToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="test_case_id", insertable=false, updatable=false)
	public TestCase getTestCase() {
		return testCase;
	}
	public void setTestCase(TestCase testCase) {
		this.testCase = testCase;
	}
	

	@Column(name="test_step_id", insertable=true, updatable=true)
	public Long getTestStepId() {
		return testStepId;
	}
	public void setTestStepId(Long testStepId) {
		this.testStepId = testStepId;
	}
	
	@ManyToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="test_step_id", insertable=false, updatable=false)
	public TestStep getTestStep() {
		return testStep;
	}
	public void setTestStep(TestStep testStep) {
		this.testStep = testStep;
	}
	

	@Column(name="sort_number")
	public Integer getSortNumber() {
		return sortNumber;
	}
	public void setSortNumber(Integer sortNumber) {
		this.sortNumber = sortNumber;
	}
	// Reads the fields directly, so the lazy associations are not loaded. It leaves out the
	// inherited remove flag and unique key.
	public Map toMap() {
		Map map = new HashMap();
		map.put("id", getId());
		map.put("testCaseId", testCaseId);
		map.put("testStepId", testStepId);
		map.put("sortNumber", sortNumber);
		return map;
	}
	
}
