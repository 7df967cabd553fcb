/*
 * JPA static metamodel for EntityLink, whose volatile attribute fields the persistence provider
 * fills at startup for typed criteria queries. oldLinkedEntityId has no entry because it is
 * transient.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntityImpl_;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EntityLink.class)
public abstract class EntityLink_ extends UniqueSoftDeletableEntityImpl_ {

	public static volatile SingularAttribute<EntityLink, Long> linkedEntityTypeId;
	/**
	 * entityType and linkedEntityType are the association handles; the Id attributes name the raw
	 * columns behind them.
	 */
	public static volatile SingularAttribute<EntityLink, EntityType> entityType;
	public static volatile SingularAttribute<EntityLink, Boolean> isExported;
	public static volatile SingularAttribute<EntityLink, EntityType> linkedEntityType;
	public static volatile SingularAttribute<EntityLink, Long> linkedEntityId;
	public static volatile SingularAttribute<EntityLink, Long> entityId;
	public static volatile SingularAttribute<EntityLink, Long> entityTypeId;
	
	/**
	 * String names matching the attributes above, for APIs that take a property name as text.
	 */
	public static final String LINKED_ENTITY_TYPE_ID = "linkedEntityTypeId";
	public static final String ENTITY_TYPE = "entityType";
	public static final String IS_EXPORTED = "isExported";
	public static final String LINKED_ENTITY_TYPE = "linkedEntityType";
	public static final String LINKED_ENTITY_ID = "linkedEntityId";
	public static final String ENTITY_ID = "entityId";
	public static final String ENTITY_TYPE_ID = "entityTypeId";

}
