/*
 * JPA static metamodel for RequirementHierarchy, listing the parent as both id and entity, a
 * level, a leaf flag and an order number on top of the BaseEntityImpl_ attributes. The provider
 * fills these volatile fields at startup.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RequirementHierarchy.class)
public abstract class RequirementHierarchy_ extends com.bravevex.rmsis.model.base.BaseEntityImpl_ {

	public static volatile SingularAttribute<RequirementHierarchy, Requirement> parent;
	public static volatile SingularAttribute<RequirementHierarchy, Integer> level;
	public static volatile SingularAttribute<RequirementHierarchy, Boolean> isLeaf;
	/**
	 * parentId is a separate basic attribute, so a criteria query can compare the parent's id
	 * directly without using the parent association path.
	 */
	public static volatile SingularAttribute<RequirementHierarchy, Long> parentId;
	public static volatile SingularAttribute<RequirementHierarchy, Integer> order;

	public static final String PARENT = "parent";
	public static final String LEVEL = "level";
	public static final String IS_LEAF = "isLeaf";
	public static final String PARENT_ID = "parentId";
	public static final String ORDER = "order";

}
