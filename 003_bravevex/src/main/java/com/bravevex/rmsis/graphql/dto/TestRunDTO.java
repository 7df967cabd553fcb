/*
 * Carries a test run's fields as plain mutable properties with getters and setters, in the shape a
 * test run is handed to the GraphQL layer. It holds no logic or validation. Every field starts
 * null and stays null until its setter is called. The date and timestamp fields are kept as
 * strings, so any parsing or formatting happens wherever the object is filled.
 */
package com.bravevex.rmsis.graphql.dto;

public class TestRunDTO {
    private Long id;
    private String name;
    private String description;
    private String version;
    private String environment;
    private String startDate;
    private String endDate;
    /**
     * The owning release is held by its ID alone, not as a nested object, and stays null until
     * set.
     */
    private Long releaseId;
    private String createdAt;
    private String updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(Long releaseId) {
        this.releaseId = releaseId;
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
