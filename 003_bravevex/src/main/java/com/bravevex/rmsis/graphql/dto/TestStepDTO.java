/*
 * Holds a test step's action and expected result along with the outcome recorded for it, as
 * mutable properties with getters and setters and no logic. Every field is null until set, and
 * timestamps are plain strings.
 */
package com.bravevex.rmsis.graphql.dto;

public class TestStepDTO {
    private Long id;
    private String action;
    private String expectedResult;
    /**
     * A second identifier beside id. Both are independent Longs, and nothing here keeps them
     * consistent with each other.
     */
    private Long testCycleTestStepId;
    private String actualResult;
    /**
     * The status is a nested OptionFieldDTO object rather than a bare ID, so callers read its
     * values through that type.
     */
    private OptionFieldDTO testStepStatus;
    private String createdAt;
    private String updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getExpectedResult() {
        return expectedResult;
    }

    public void setExpectedResult(String expectedResult) {
        this.expectedResult = expectedResult;
    }

    public Long getTestCycleTestStepId() {
        return testCycleTestStepId;
    }

    public void setTestCycleTestStepId(Long testCycleTestStepId) {
        this.testCycleTestStepId = testCycleTestStepId;
    }

    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    public OptionFieldDTO getTestStepStatus() {
        return testStepStatus;
    }

    public void setTestStepStatus(OptionFieldDTO testStepStatus) {
        this.testStepStatus = testStepStatus;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
