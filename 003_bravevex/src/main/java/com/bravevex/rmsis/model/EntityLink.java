/*
 * JPA entity recording a soft-deletable link from one entity to another, each identified by an id
 * plus an entity type id. The type ids are written through their Long columns, while the two lazy
 * EntityType associations only read those columns. setLinkedEntityId keeps the previous linked id
 * in a field that is never stored, so code can see what the link pointed to before the latest
 * change.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntityImpl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "entity_link", uniqueConstraints = @UniqueConstraint(columnNames={"entity_id","entity_type_id","linked_entity_id","linked_entity_type_id","remove","unique_key"}))
public class EntityLink extends UniqueSoftDeletableEntityImpl{
    private Long entityId;
    private Long entityTypeId;
    private EntityType entityType;

    private Long linkedEntityId;
    private Long oldLinkedEntityId;
    private Long linkedEntityTypeId;
    private EntityType linkedEntityType;
    // New links start as not exported.
    private Boolean isExported = false;

    public EntityLink(){

	}

    // Indexed, as is the linked id, so links can be looked up from either end.
    @Column(name="entity_id")
    @Index(name="entity_id_index")
    public Long getEntityId(){
        return entityId;
    }

    public void setEntityId(Long entityId){
        this.entityId = entityId;
    }

    @Column(name="entity_type_id")
    public Long getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(Long entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

	@Transient
    public Long getOldLinkedEntityId() {
		return oldLinkedEntityId;
	}

    @Column(name="linked_entity_id")
    @Index(name="linked_entity_id_index")
    public Long getLinkedEntityId(){
        return linkedEntityId;
    }

    public void setLinkedEntityId(Long linkedEntityId){
    	// Reads the current id before overwriting it; setting 5 then 9 leaves oldLinkedEntityId at
    	// 5 and linkedEntityId at 9, and the first set on a fresh object records null.
    	this.oldLinkedEntityId = this.getLinkedEntityId();
        this.linkedEntityId = linkedEntityId;
    }

    @Column(name="linked_entity_type_id")
    public Long getLinkedEntityTypeId() {
        return linkedEntityTypeId;
    }

    public void setLinkedEntityTypeId(Long linkedEntityTypeId) {
        this.linkedEntityTypeId = linkedEntityTypeId;
    }

    @Column(name="is_exported")
    public Boolean getIsExported() {
        return isExported;
    }

    public void setIsExported(Boolean isExported) {
        this.isExported = isExported;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="entity_type_id", insertable = false, updatable = false)
    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="linked_entity_type_id", insertable = false, updatable = false)
    public EntityType getLinkedEntityType() {
        return linkedEntityType;
    }

    public void setLinkedEntityType(EntityType linkedEntityType) {
        this.linkedEntityType = linkedEntityType;
    }

}
