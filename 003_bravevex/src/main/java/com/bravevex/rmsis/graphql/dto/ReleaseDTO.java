/*
 * Carries one release's data as a mutable bean with only the default constructor; every field
 * starts null and is filled through setters without checks.
 */
package com.bravevex.rmsis.graphql.dto;

public class ReleaseDTO {
    private Long id;
    private String name;
    private String description;
    /**
     * Planned and actual dates, like the timestamps below, are strings, so parsing and formatting
     * stay with the code that fills or reads the bean.
     */
    private String plannedDate;
    private String actualDate;
    /**
     * Status is an OptionFieldDTO with the status option's id and name rather than a bare id.
     */
    private OptionFieldDTO releaseStatus;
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

    public String getPlannedDate() {
        return plannedDate;
    }

    public void setPlannedDate(String plannedDate) {
        this.plannedDate = plannedDate;
    }

    public String getActualDate() {
        return actualDate;
    }

    public void setActualDate(String actualDate) {
        this.actualDate = actualDate;
    }

    public OptionFieldDTO getReleaseStatus() {
        return releaseStatus;
    }

    public void setReleaseStatus(OptionFieldDTO releaseStatus) {
        this.releaseStatus = releaseStatus;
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
