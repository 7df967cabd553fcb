/*
 * Carries one requirement's data as a mutable bean: every field starts null and is set through
 * setters, with no checks or derived values. Option-style attributes are OptionFieldDTO id-name
 * pairs, people are UserDTO objects, and the parent is a bare id.
 */
package com.bravevex.rmsis.graphql.dto;

public class RequirementDTO {
    private Long id;
    private String key;
    private String summary;
    private String description;
    private String externalId;
    /**
     * actualEffort, size and effort are Double wrappers, so null can mean not given, distinct from
     * zero.
     */
    private Double actualEffort;
    private UserDTO assignee;
    /**
     * parentId refers to the parent by id only; isParent is a separate flag and is not derived
     * from any parentId.
     */
    private Long parentId;
    /**
     * Boolean wrappers, so each flag can be true, false or null.
     */
    private Boolean isCommitted;
    private Boolean isParent;
    /**
     * Five option attributes share OptionFieldDTO, each holding the chosen option's id and name.
     */
    private OptionFieldDTO priority;
    private OptionFieldDTO criticality;
    private OptionFieldDTO feasibility;
    private OptionFieldDTO technicalRisk;
    private OptionFieldDTO requirementStatus;
    private UserDTO reporter;
    private Double size;
    private Double effort;
    /**
     * Timestamps are plain strings whose format is set by whoever fills the bean.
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

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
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

    public Double getActualEffort() {
        return actualEffort;
    }

    public void setActualEffort(Double actualEffort) {
        this.actualEffort = actualEffort;
    }

    public UserDTO getAssignee() {
        return assignee;
    }

    public void setAssignee(UserDTO assignee) {
        this.assignee = assignee;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * Accessors drop the is prefix, so under JavaBeans naming the property is committed, not
     * isCommitted; serializers that follow getters see that name.
     */
    public Boolean getCommitted() {
        return isCommitted;
    }

    public void setCommitted(Boolean committed) {
        isCommitted = committed;
    }

    /**
     * Same naming here: the bean property is parent, which is a different property from parentId.
     */
    public Boolean getParent() {
        return isParent;
    }

    public void setParent(Boolean parent) {
        isParent = parent;
    }

    public OptionFieldDTO getPriority() {
        return priority;
    }

    public void setPriority(OptionFieldDTO priority) {
        this.priority = priority;
    }

    public OptionFieldDTO getCriticality() {
        return criticality;
    }

    public void setCriticality(OptionFieldDTO criticality) {
        this.criticality = criticality;
    }

    public OptionFieldDTO getFeasibility() {
        return feasibility;
    }

    public void setFeasibility(OptionFieldDTO feasibility) {
        this.feasibility = feasibility;
    }

    public OptionFieldDTO getTechnicalRisk() {
        return technicalRisk;
    }

    public void setTechnicalRisk(OptionFieldDTO technicalRisk) {
        this.technicalRisk = technicalRisk;
    }

    public OptionFieldDTO getRequirementStatus() {
        return requirementStatus;
    }

    public void setRequirementStatus(OptionFieldDTO requirementStatus) {
        this.requirementStatus = requirementStatus;
    }

    public UserDTO getReporter() {
        return reporter;
    }

    public void setReporter(UserDTO reporter) {
        this.reporter = reporter;
    }

    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    public Double getEffort() {
        return effort;
    }

    public void setEffort(Double effort) {
        this.effort = effort;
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
