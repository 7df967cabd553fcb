/*
 * JPA static metamodel for Operation. roleOperations is a ListAttribute because it maps a
 * collection; the other handles are single-valued, and the provider fills all of them at startup
 * for typed criteria queries.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Operation.class)
public abstract class Operation_ extends NameEntityImpl_ {

	public static volatile ListAttribute<Operation, RoleOperation> roleOperations;
	public static volatile SingularAttribute<Operation, String> displayName;
	public static volatile SingularAttribute<Operation, Boolean> display;
	public static volatile SingularAttribute<Operation, Long> resourceTypeId;
	public static volatile SingularAttribute<Operation, ResourceType> resourceType;

	/**
	 * String names for the same attributes, usable where a property name is passed as text.
	 */
	public static final String ROLE_OPERATIONS = "roleOperations";
	public static final String DISPLAY_NAME = "displayName";
	public static final String DISPLAY = "display";
	public static final String RESOURCE_TYPE_ID = "resourceTypeId";
	public static final String RESOURCE_TYPE = "resourceType";

}
