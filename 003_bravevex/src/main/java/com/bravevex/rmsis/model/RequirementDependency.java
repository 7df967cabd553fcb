/*
 * Links a requirement to another requirement through dependency_id, with an optional baseline id
 * that has no mapped association. Both ends are stored as Long ids. The two @ManyToOne getters
 * read the same columns with insert and update disabled, so a link changes only when requirementId
 * or dependencyId is assigned.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="requirement_dependency")
public class RequirementDependency extends UniqueSoftDeletableEntityImpl {

	private Long requirementId;
	private Long dependencyId;
	private Requirement requirement;	
	private Requirement dependency;
	private Long baselineId;

	@Column(name="requirement_id")
	public Long getRequirementId() {
		return requirementId;
	}

	public void setRequirementId(Long requirementId) {
		this.requirementId = requirementId;
	}

	@Column(name="dependency_id")
	public Long getDependencyId() {
		return dependencyId;
	}

	public void setDependencyId(Long dependencyId) {
		this.dependencyId = dependencyId;
	}
	
	/**
	 * No fetch type is given, so JPA's eager default loads the requirement with each dependency
	 * row, while the dependency side stays lazy.
	 */
	@ManyToOne
    @JoinColumn(name = "requirement_id",insertable=false, updatable=false)
	public Requirement getRequirement() {
		return requirement;
	}

	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}

	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dependency_id", insertable=false, updatable=false)
	public Requirement getDependency() {
		return dependency;
	}

	public void setDependency(Requirement dependency) {
		this.dependency = dependency;
	}

	/**
	 * A bare id with no association or foreign key mapping here, so nothing ties it to a baseline
	 * row at load time.
	 */
	@Column(name="baseline_id")
	public Long getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(Long baselineId) {
		this.baselineId = baselineId;
	}

	
	
}
