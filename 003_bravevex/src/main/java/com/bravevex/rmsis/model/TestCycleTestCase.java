/*
 * Persistent row that places a test case into a test cycle, together with the case's status in
 * that cycle and the user assigned to it. Each of the four links is held both as a writable Long
 * key and as a lazily loaded association on the same column. The associations are marked
 * insertable=false and updatable=false, so the key fields decide what is stored and the
 * associations are used for reading.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="test_cycle_test_case")
public class TestCycleTestCase extends BaseEntityImpl {
    private Long testCycleId;
    private Long testCaseId;
    private Long testCaseStatusId;
    private Long assigneeId;
    
    private TestCycle testCycle;
    private TestCase testCase;
    private TestCaseStatus testCaseStatus;
    private User assignee;

    @Column(name = "test_cycle_id", insertable = true, updatable = true)
    public Long getTestCycleId() {
        return testCycleId;
    }

    public void setTestCycleId(Long testCycleId) {
        this.testCycleId = testCycleId;
    }

    /**
     * If a cycle is set here but testCycleId is left null, the row is still saved with a null
     * test_cycle_id, because only the id field writes that column. The PERSIST cascade only
     * decides whether a new cycle is persisted as well.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "test_cycle_id", insertable = false, updatable = false)
    public TestCycle getTestCycle() {
        return testCycle;
    }

    public void setTestCycle(TestCycle testCycle) {
        this.testCycle = testCycle;
    }
    
    @Column(name = "test_case_id", insertable = true, updatable = true)
    public Long getTestCaseId() {
        return testCaseId;
    }

    public void setTestCaseId(Long testCaseId) {
        this.testCaseId = testCaseId;
    }

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "test_case_id", insertable = false, updatable = false)
    public TestCase getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCase testCase) {
        this.testCase = testCase;
    }
    
    @Column(name = "test_case_status_id", insertable = true, updatable = true)
    public Long getTestCaseStatusId() {
        return testCaseStatusId;
    }

    public void setTestCaseStatusId(Long testCaseStatusId) {
        this.testCaseStatusId = testCaseStatusId;
    }

    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "test_case_status_id", insertable = false, updatable = false)
    public TestCaseStatus getTestCaseStatus() {
        return testCaseStatus;
    }

    public void setTestCaseStatus(TestCaseStatus testCaseStatus) {
        this.testCaseStatus = testCaseStatus;
    }
    
    @Column(name = "assignee_id", insertable = true, updatable = true)
    public Long getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(Long assigneeId) {
        this.assigneeId = assigneeId;
    }

    /**
     * The assignee is loaded lazily, so reading it outside an open session can raise Hibernate's
     * lazy initialization error. assigneeId stays usable without loading the user.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "assignee_id", insertable = false, updatable = false)
    public User getAssignee() {
        return assignee;
    }

    public void setAssignee(User assignee) {
        this.assignee = assignee;
    }
}
