/*
 * Entity for one status compute rule in status_compute_rule. It links a project, a test case
 * status and a requirement status, and holds an ANY/ALL determinor, an enabled flag, a sort number
 * and a requirement flag. Each foreign key column is mapped twice: the Long id properties are what
 * get written, while the lazy association getters are read-only views of the same columns. toMap
 * flattens the scalar columns for callers of the EntityMap interface.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "status_compute_rule")
public class StatusComputeRule extends BaseEntityImpl implements EntityMap {
	
	/**
	 * These are the expected determinor values, but the column is a plain string and nothing here
	 * rejects other values.
	 */
	public static final String DETERMINOR_ANY = "ANY";
	public static final String DETERMINOR_ALL = "ALL";
	
	String determinor;
	
	Long testCaseStatusId;
	Long projectId;
	/**
	 * isEnabled is a primitive that defaults to false, while isRequirement is a Boolean that
	 * starts false but can still be set to null.
	 */
	boolean isEnabled = false;
	Integer sortNumber;
	Boolean isRequirement = false;
	Long requirementStatusId;
	
	TestCaseStatus testCaseStatus;
	Project project;
	RequirementStatus requirementStatus;
	
	@Column(name="determinor", length=255)
	public String getDeterminor() {
		return determinor;
	}
	public void setDeterminor(String determinor) {
		this.determinor = determinor;
	}
	
	@Column(name = "req_status_id")
	public Long getRequirementStatusId() {
		return requirementStatusId;
	}
	public void setRequirementStatusId(Long requirementStatusId) {
		this.requirementStatusId = requirementStatusId;
	}
	@Column(name = "test_case_status_id")
	public Long getTestCaseStatusId() {
		return testCaseStatusId;
	}
	public void setTestCaseStatusId(Long testCaseStatusId) {
		this.testCaseStatusId = testCaseStatusId;
	}
	
	/**
	 * This getter is a read-only view of test_case_status_id. Change the link through
	 * setTestCaseStatusId, because this setter alone leaves the column unchanged on save. The
	 * PERSIST cascade still saves a new TestCaseStatus reached through here.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST})
	@JoinColumn(name = "test_case_status_id", insertable=false, updatable=false)
	public TestCaseStatus getTestCaseStatus() {
		return testCaseStatus;
	}
	public void setTestCaseStatus(TestCaseStatus testCaseStatus) {
		this.testCaseStatus = testCaseStatus;
	}
	
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST})
	@JoinColumn(name = "req_status_id", insertable=false, updatable=false)
	public RequirementStatus getRequirementStatus() {
		return requirementStatus;
	}
	public void setRequirementStatus(RequirementStatus requirementStatus) {
		this.requirementStatus = requirementStatus;
	}
	@Column(name = "project_id",insertable=true, updatable=true)
	public Long getProjectId() {
		return projectId;
	}
	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}
	
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST})
	@JoinColumn(name = "project_id", insertable=false, updatable=false)
	public Project getProject() {
		return project;
	}
	public void setProject(Project project) {
		this.project = project;
	}
	
	@Column(name = "is_enabled")
	public boolean getIsEnabled() {
		return isEnabled;
	}
	public void setIsEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	@Column(name = "is_requirement")
	public Boolean getIsRequirement() {
		return isRequirement;
	}
	public void setIsRequirement(Boolean requirement) {
		isRequirement = requirement;
	}
	@Column(name = "sort_number")
	public Integer getSortNumber() {
		return sortNumber;
	}
	public void setSortNumber(Integer sortNumber) {
		this.sortNumber = sortNumber;
	}
	
	@Override
	public Map<String, Object> toMap(){
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("id", getId());
		// The determinor goes out under the key anyAll rather than its property name. The other
		// keys match their property names.
		map.put("anyAll", getDeterminor());
		map.put("projectId", getProjectId());
		map.put("testCaseStatusId", getTestCaseStatusId());
		map.put("requirementStatusId", getRequirementStatusId());
		map.put("isEnabled", getIsEnabled());
		map.put("sortNumber", getSortNumber());
		map.put("isRequirement", getIsRequirement());
		
		return map;
	}
}
