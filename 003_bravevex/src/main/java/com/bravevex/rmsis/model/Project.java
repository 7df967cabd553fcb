/*
 * Maps a project row: a key, a parent project, an owning organization, enable and sub-project
 * flags, sync dates, stored counts, and lazy collections of requirements, baselines, ProjectUser
 * rows and users. Parent and organization are each held as a writable id plus a lazy, read-only
 * association on the same column. A version column gives optimistic locking. toMap exports scalar
 * fields and ids but leaves out the version, the counts and every collection, so none of them is
 * loaded.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.persistence.Version;

@Entity
@Table(name = "project", uniqueConstraints = { @UniqueConstraint(columnNames = { "external_id", "remove", "unique_key" }) })
public class Project extends ExternalNameDescriptionEntityImpl implements EntityMap {
	private String projectKey;
	// Starts at 0. With @Version, Hibernate raises it on each update and rejects an update whose
	// version no longer matches the row, so of two sessions editing the same project, the second
	// save fails. Setting it by hand changes the version the update is checked against.
	private Integer version = 0;
	private Long parentId;
	private Project parent;
	private Long organizationId;
	private Organization organization;
	// New projects start enabled and without sub-projects. hasSubProjects is a stored flag; this
	// class does not derive it from other rows.
	private Boolean isEnabled = true;
	private Boolean hasSubProjects = false;
	private Date syncDate;
	private Date issuesSyncDate;
	// The three counts are stored columns, not computed from the collections below, and they stay
	// null until set.
	private Long noOfRequirements;
	private Long noOfTestCases;
	private Long noOfTestSteps;
	private List<Requirement> requirements;
	private List<Baseline> baselines;
	private List<ProjectUser> projectUsers;
	private List<User> users;

	@Column(name = "project_key", length = 255)
	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@Version
	@Column(name = "version")
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@Column(name = "parent_id", insertable = true, updatable = true)
	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	// Read-only on parent_id, so set parentId to change the saved parent. With parentId null, no
	// parent is linked. The PERSIST cascade also saves a new parent when this project is
	// persisted.
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "parent_id", insertable = false, updatable = false)
	public Project getParent() {
		return parent;
	}

	public void setParent(Project parent) {
		this.parent = parent;
	}

	@Column(name = "organization_id", insertable = true, updatable = true)
	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "organization_id", insertable = false, updatable = false)
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	@Column(name = "is_enabled")
	public Boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Column(name = "has_sub_projects")
	public Boolean getHasSubProjects() {
		return hasSubProjects;
	}

	public void setHasSubProjects(Boolean hasSubProjects) {
		this.hasSubProjects = hasSubProjects;
	}

	@Column(name = "sync_date")
	public Date getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(Date syncDate) {
		this.syncDate = syncDate;
	}

	@Column(name = "issues_sync_date")
	public Date getIssuesSyncDate() {
		return issuesSyncDate;
	}

	public void setIssuesSyncDate(Date issuesSyncDate) {
		this.issuesSyncDate = issuesSyncDate;
	}

	@Column(name = "no_of_requirements")
	public Long getNoOfRequirements() {
		return noOfRequirements;
	}

	public void setNoOfRequirements(Long noOfRequirements) {
		this.noOfRequirements = noOfRequirements;
	}

	@Column(name = "no_of_test_cases")
	public Long getNoOfTestCases() {
		return noOfTestCases;
	}

	public void setNoOfTestCases(Long noOfTestCases) {
		this.noOfTestCases = noOfTestCases;
	}

	@Column(name = "no_of_test_steps")
	public Long getNoOfTestSteps() {
		return noOfTestSteps;
	}

	public void setNoOfTestSteps(Long noOfTestSteps) {
		this.noOfTestSteps = noOfTestSteps;
	}

	// This is the inverse side, keyed by Requirement's projectId. It is loaded on first access and
	// never written from here.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "projectId")
	public List<Requirement> getRequirements() {
		return requirements;
	}

	public void setRequirements(List<Requirement> requirements) {
		this.requirements = requirements;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "projectId")
	public List<Baseline> getBaselines() {
		return baselines;
	}

	public void setBaselines(List<Baseline> baselines) {
		this.baselines = baselines;
	}

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "projectId")
	public List<ProjectUser> getProjectUsers() {
		return projectUsers;
	}

	public void setProjectUsers(List<ProjectUser> projectUsers) {
		this.projectUsers = projectUsers;
	}

	// Reads the project_user join table directly. The same rows are also mapped as ProjectUser
	// entities through projectUsers.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "project_user",
			joinColumns = @JoinColumn(name = "project_id"),
			inverseJoinColumns = @JoinColumn(name = "user_id"))
	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	// createdAt comes from an inherited getter. The map holds dates as Date objects and holds ids
	// rather than loaded associations.
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("projectKey", getProjectKey());
		map.put("parentId", getParentId());
		map.put("organizationId", getOrganizationId());
		map.put("isEnabled", getIsEnabled());
		map.put("hasSubProjects", getHasSubProjects());
		map.put("syncDate", getSyncDate());
		map.put("issuesSyncDate", getIssuesSyncDate());
		map.put("createdAt", getCreatedAt());
		return map;
	}
}
