/*
 * Carries one test case's data as a mutable bean; every field starts null and is filled through
 * setters without checks.
 */
package com.bravevex.rmsis.graphql.dto;

public class TestCaseDTO {
    private Long id;
    private String key;
    private String name;
    private String description;
    private String externalId;
    /**
     * Boolean wrapper, so the committed state may be null as well as true or false.
     */
    private Boolean isCommitted;
    /**
     * testRunId is a bare id, not a nested object.
     */
    private Long testRunId;
    /**
     * Timestamps are strings formatted by whoever fills the bean.
     */
    private String createdAt;
    private String updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /**
     * Accessors drop the is prefix, so the JavaBeans property is committed rather than
     * isCommitted.
     */
    public Boolean getCommitted() {
        return isCommitted;
    }

    public void setCommitted(Boolean committed) {
        isCommitted = committed;
    }

    public Long getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(Long testRunId) {
        this.testRunId = testRunId;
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
