/*
 * Maps one row of the baseline_entity table, tying an entity id and its type to a baseline, with
 * an optional linked entity and a source entity id; the class is marked deprecated. JPA uses
 * property access here because the mapping annotations sit on the getters. Each of entity_type_id,
 * linked_entity_type_id and baseline_id is mapped twice: once as a writable Long and once as a
 * lazy read-only association over the same column. Callers change the stored reference through the
 * id setters and read the joined object through the association getters.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.SoftDeletableEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="baseline_entity")
@Deprecated
public class BaselineEntity extends SoftDeletableEntityImpl {

	private Long entityId;
	private Long entityTypeId;
	private EntityType entityType;
	private Long baselineId;
	private Baseline baseline;
	/**
	 * Only the id is mapped for the linked entity itself; there is no association object for it,
	 * unlike its type.
	 */
	private Long linkedEntityId;
	private Long linkedEntityTypeId;
	private EntityType linkedEntityType;
	private Long sourceEntityId;
	
	@Column(name="entity_id")
	public Long getEntityId() {
		return entityId;
	}
	
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}
	
	@Column(name="entity_type_id")
	public Long getEntityTypeId() {
		return entityTypeId;
	}
	public void setEntityTypeId(Long entityTypeId) {
		this.entityTypeId = entityTypeId;
	}
	
	@Column(name="baseline_id")
	public Long getBaselineId() {
		return baselineId;
	}
	
	public void setBaselineId(Long baselineId) {
		this.baselineId = baselineId;
	}
	
	@Column(name="linked_entity_id")
	public Long getLinkedEntityId() {
		return linkedEntityId;
	}

	public void setLinkedEntityId(Long linkedEntityId) {
		this.linkedEntityId = linkedEntityId;
	}
	
	@Column(name="linked_entity_type_id")
	public Long getLinkedEntityTypeId() {
		return linkedEntityTypeId;
	}

	public void setLinkedEntityTypeId(Long linkedEntityTypeId) {
		this.linkedEntityTypeId = linkedEntityTypeId;
	}
	
	@Column(name="source_entity_id")
	public Long getSourceEntityId() {
		return sourceEntityId;
	}

	public void setSourceEntityId(Long sourceEntityId) {
		this.sourceEntityId = sourceEntityId;
	}

	/**
	 * This is a read-only view of entity_type_id, so setting this object alone leaves the column
	 * unchanged; call setEntityTypeId to change it. It is lazy, so it loads on first access and
	 * needs an open persistence context.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="entity_type_id", insertable=false, updatable=false)
	public EntityType getEntityType() {
		return entityType;
	}
	
	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="linked_entity_type_id", insertable=false, updatable=false)
	public EntityType getLinkedEntityType() {
		return linkedEntityType;
	}
	
	public void setLinkedEntityType(EntityType linkedEntityType) {
		this.linkedEntityType = linkedEntityType;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="baseline_id", insertable = false, updatable = false)
	public Baseline getBaseline() {
		return baseline;
	}
	public void setBaseline(Baseline baseline) {
		this.baseline = baseline;
	}
}
