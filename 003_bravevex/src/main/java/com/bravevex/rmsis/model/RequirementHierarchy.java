/*
 * Places a requirement in a tree in requirement_hierarchy by storing a parent requirement, a sort
 * position among siblings, a depth level and a leaf flag. The class stores these values without
 * checking them against each other.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "requirement_hierarchy")
public class RequirementHierarchy extends BaseEntityImpl {
	private Long parentId;
	private Requirement parent;
	/**
	 * order is stored in sort_order and level in lvl; ORDER and LEVEL are keywords in some SQL
	 * dialects.
	 */
	private Integer order = 0;
	private Integer level = 0;
	/**
	 * A new row starts as a leaf at level 0 and position 0.
	 */
	private Boolean isLeaf = true;

	@Column(name = "parent_id", insertable = true, updatable = true)
	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	/**
	 * No cascade is set and the column is not written from here, so only parentId decides the
	 * stored parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id", insertable = false, updatable = false)
	public Requirement getParent() {
		return parent;
	}

	public void setParent(Requirement parent) {
		this.parent = parent;
	}

	@Column(name = "sort_order")
	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	@Column(name = "lvl")
	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	@Column(name = "is_leaf")
	public Boolean getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(Boolean isLeaf) {
		this.isLeaf = isLeaf;
	}
}
