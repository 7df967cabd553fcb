/*
 * Maps one row of test_cycle_test_case_log, tying a test cycle test case and a user to a previous
 * and a next test case status. Each of the four links is mapped twice: a writable Long id column
 * and a ManyToOne association on the same column with insertable=false and updatable=false. Only
 * the id fields are written, so callers must set them, and the association objects are filled on
 * load for reading.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="test_cycle_test_case_log")
public class TestCycleTestCaseLog extends BaseEntityImpl {

	/**
	 * These four id fields are the only values persisted for the foreign keys. A log with only the
	 * association objects set would store nulls in these columns.
	 */
	private Long testCycleTestCaseId;
	private Long userId;
	private Long previousTestCaseStatusId;
	private Long nextTestCaseStatusId;
	private TestCycleTestCase testCycleTestCase;
	private User user;
	private TestCaseStatus previousTestCaseStatus;
	private TestCaseStatus nextTestCaseStatus;

	public TestCycleTestCaseLog() {
		super();
	}

	@Column(name = "test_cycle_test_case_id", insertable=true, updatable=true)
	public Long getTestCycleTestCaseId() {
		return testCycleTestCaseId;
	}

	public void setTestCycleTestCaseId(Long testCycleTestCaseId) {
		this.testCycleTestCaseId = testCycleTestCaseId;
	}

	@Column(name = "user_id", insertable=true, updatable=true)
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Column(name = "previous_test_case_status_id", insertable=true, updatable=true)
	public Long getPreviousTestCaseStatusId() {
		return previousTestCaseStatusId;
	}

	public void setPreviousTestCaseStatusId(Long previousTestCaseStatusId) {
		this.previousTestCaseStatusId = previousTestCaseStatusId;
	}

	@Column(name = "next_test_case_status_id", insertable=true, updatable=true)
	public Long getNextTestCaseStatusId() {
		return nextTestCaseStatusId;
	}

	public void setNextTestCaseStatusId(Long nextTestCaseStatusId) {
		this.nextTestCaseStatusId = nextTestCaseStatusId;
	}

	/**
	 * Cascade PERSIST on this and the three associations below persists a new related entity
	 * together with the log entry.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "test_cycle_test_case_id", insertable = false, updatable = false)
	public TestCycleTestCase getTestCycleTestCase() {
		return testCycleTestCase;
	}

	public void setTestCycleTestCase(TestCycleTestCase testCycleTestCase) {
		this.testCycleTestCase = testCycleTestCase;
	}

	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "user_id", insertable = false, updatable = false)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Previous and next statuses read two separate columns of the same TestCaseStatus type, and
	 * nothing here checks that they differ or that either is set.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "previous_test_case_status_id", insertable = false, updatable = false)	
	public TestCaseStatus getPreviousTestCaseStatus() {
		return previousTestCaseStatus;
	}

	public void setPreviousTestCaseStatus(TestCaseStatus previousTestCaseStatus) {
		this.previousTestCaseStatus = previousTestCaseStatus;
	}

	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "next_test_case_status_id", insertable = false, updatable = false)	
	public TestCaseStatus getNextTestCaseStatus() {
		return nextTestCaseStatus;
	}

	public void setNextTestCaseStatus(TestCaseStatus nextTestCaseStatus) {
		this.nextTestCaseStatus = nextTestCaseStatus;
	}
}
