/*
 * Records one requirement's entry in a baseline: requirement, source requirement and baseline ids,
 * an effort figure, left, right and level integers, a remove flag and baseline status counters. As
 * in Requirement, each reference has a writable id column plus a lazy, read-only @ManyToOne on the
 * same column, so the id fields are what get stored. All three associations carry
 * @OnDelete(CASCADE). The generated foreign keys therefore delete these rows when the referenced
 * requirement, source requirement or baseline row is deleted.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name="requirement_baseline")
public class RequirementBaseline extends BaseEntityImpl {

	/**
	 * Several fields are public, but the mapping annotations sit on the getters, so Hibernate
	 * reads and writes them through the accessors.
	 */
	public Long requirementId;
	public Requirement requirement;
	public Long baselineId;
	public Baseline baseline;	
	public Long sourceRequirementId;
	public Requirement sourceRequirement;
	/**
	 * Plain integers stored in columns lft, rgt and lvl, all starting at 0. Nothing in this class
	 * checks them against each other, so the code that assigns them must keep them consistent.
	 */
	private Integer left = 0;
	private Integer right = 0;
	private Integer level = 0;
	/**
	 * Starts at 0, but unlike Requirement.setEffort the setter stores null as given.
	 */
	private Double effort = 0D;
	/**
	 * Defaults to false and is persisted in column remove; the setter accepts null.
	 */
	public Boolean remove = false;
	private Integer baselineStatus = 0;
    private Integer markedBaselineStatus = 0;
	private Long uniqueId;

	@Column(name="requirement_id")
	public Long getRequirementId() {
		return requirementId;
	}
	public void setRequirementId(Long requirementId) {
		this.requirementId = requirementId;
	}

	@Column(name="baseline_id")
	public Long getBaselineId() {
		return baselineId;
	}
	public void setBaselineId(Long baselineId) {
		this.baselineId = baselineId;
	}

	@Column(name="effort")
	public Double getEffort() {
		return effort;
	}
	public void setEffort(Double effort) {
		this.effort = effort;
	}

	@Column(name="lft")
	public Integer getLeft() {
		return left;
	}
	public void setLeft(Integer left) {
		this.left = left;
	}

	@Column(name="rgt")
	public Integer getRight() {
		return right;
	}
	public void setRight(Integer right) {
		this.right = right;
	}

	@Column(name="lvl")
	public Integer getLevel() {
		return level;
	}
	public void setLevel(Integer level) {
		this.level = level;
	}
	

	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "requirement_id", insertable=false, updatable=false)
    @OnDelete(action = OnDeleteAction.CASCADE)
	public Requirement getRequirement() {
		return requirement;
	}
	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}

	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "source_requirement_id", insertable=false, updatable=false)
    @OnDelete(action = OnDeleteAction.CASCADE)
	public Requirement getSourceRequirement() {
		return sourceRequirement;
	}
	public void setSourceRequirement(Requirement sourceRequirement) {
		this.sourceRequirement = sourceRequirement;
	}
	
	@Column(name="source_requirement_id")
	public Long getSourceRequirementId() {
		return sourceRequirementId;
	}
	public void setSourceRequirementId(Long sourceRequirementId) {
		this.sourceRequirementId = sourceRequirementId;
	}
	
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "baseline_id", insertable=false, updatable=false)
    @OnDelete(action = OnDeleteAction.CASCADE)
	public Baseline getBaseline() {
		return baseline;
	}
	public void setBaseline(Baseline baseline) {
		this.baseline = baseline;
	}
		
	@Column(name="remove")
	public Boolean getRemove() {
		return remove;
	}
	public void setRemove(Boolean remove) {
		this.remove = remove;
	}
	
	/**
	 * Same rule as in Requirement: a stored null reads as 0, while the setter keeps null.
	 */
	@Column(name="baseline_status", insertable=true, updatable=true)
	public Integer getBaselineStatus() {
		if(baselineStatus == null)
			return 0;
		else
			return baselineStatus;
	}
	public void setBaselineStatus(Integer baselineStatus) {
		this.baselineStatus = baselineStatus;
	}

    @Column(name="marked_baseline_status", insertable=true, updatable=true)
	public Integer getMarkedBaselineStatus() {
		if(markedBaselineStatus == null)
			return 0;
		else
			return markedBaselineStatus;
	}
	public void setMarkedBaselineStatus(Integer markedBaselineStatus) {
		this.markedBaselineStatus = markedBaselineStatus;
	}

    /**
     * Indexed as rb_unique_id_index, an index separate from the one on the requirement table.
     */
    @Column(name = "unique_id")
    @Index(name = "rb_unique_id_index")
    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

}
