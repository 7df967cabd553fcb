/*
 * Static metamodel for BaselineEntity, used to build Criteria API queries without string paths.
 * The JPA provider fills the volatile attribute fields when the persistence unit starts, so they
 * are null before that. Inherited attributes come from the soft-deletable base metamodel.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.SoftDeletableEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaselineEntity.class)
public abstract class BaselineEntity_ extends SoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<BaselineEntity, Long> linkedEntityTypeId;
	public static volatile SingularAttribute<BaselineEntity, Long> sourceEntityId;
	public static volatile SingularAttribute<BaselineEntity, EntityType> entityType;
	public static volatile SingularAttribute<BaselineEntity, EntityType> linkedEntityType;
	public static volatile SingularAttribute<BaselineEntity, Long> linkedEntityId;
	public static volatile SingularAttribute<BaselineEntity, Long> entityId;
	public static volatile SingularAttribute<BaselineEntity, Long> entityTypeId;
	public static volatile SingularAttribute<BaselineEntity, Baseline> baseline;
	public static volatile SingularAttribute<BaselineEntity, Long> baselineId;
	/**
	 * These string constants repeat each attribute's property name for APIs that take a path by
	 * name. They must match the getter-derived names in BaselineEntity; for example,
	 * getLinkedEntityTypeId gives linkedEntityTypeId.
	 */
	public static final String LINKED_ENTITY_TYPE_ID = "linkedEntityTypeId";
	public static final String SOURCE_ENTITY_ID = "sourceEntityId";
	public static final String ENTITY_TYPE = "entityType";
	public static final String LINKED_ENTITY_TYPE = "linkedEntityType";
	public static final String LINKED_ENTITY_ID = "linkedEntityId";
	public static final String ENTITY_ID = "entityId";
	public static final String ENTITY_TYPE_ID = "entityTypeId";
	public static final String BASELINE = "baseline";
	public static final String BASELINE_ID = "baselineId";
	
}
