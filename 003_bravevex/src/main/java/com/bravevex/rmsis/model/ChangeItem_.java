/*
 * Static metamodel for ChangeItem, describing paired old and new string, value, version and
 * database id attributes, a field name, an operation, an entity type and a change group id. It
 * extends no base metamodel, so id is declared here along with the rest.
 */
package com.bravevex.rmsis.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangeItem.class)
public abstract class ChangeItem_ {

	/**
	 * Each old attribute has a new counterpart (oldDBId/newDBId, oldString/newString,
	 * oldValue/newValue, oldVersion/newVersion). The DB part is capitalized, so the property names
	 * are oldDBId and newDBId.
	 */
	public static volatile SingularAttribute<ChangeItem, Long> oldDBId;
	public static volatile SingularAttribute<ChangeItem, String> newValue;
	public static volatile SingularAttribute<ChangeItem, String> fieldName;
	public static volatile SingularAttribute<ChangeItem, EntityType> entityType;
	public static volatile SingularAttribute<ChangeItem, Long> changeGroupId;
	public static volatile SingularAttribute<ChangeItem, Long> newDBId;
	public static volatile SingularAttribute<ChangeItem, String> oldVersion;
	public static volatile SingularAttribute<ChangeItem, String> oldString;
	public static volatile SingularAttribute<ChangeItem, String> newString;
	public static volatile SingularAttribute<ChangeItem, Long> entityTypeId;
	public static volatile SingularAttribute<ChangeItem, Long> id;
	public static volatile SingularAttribute<ChangeItem, String> oldValue;
	public static volatile SingularAttribute<ChangeItem, String> operation;
	public static volatile SingularAttribute<ChangeItem, String> newVersion;
	/**
	 * The constants mirror the attribute names exactly, including the capital DB in OLD_DB_ID and
	 * NEW_DB_ID.
	 */
	public static final String OLD_DB_ID = "oldDBId";
	public static final String NEW_VALUE = "newValue";
	public static final String FIELD_NAME = "fieldName";
	public static final String ENTITY_TYPE = "entityType";
	public static final String CHANGE_GROUP_ID = "changeGroupId";
	public static final String NEW_DB_ID = "newDBId";
	public static final String OLD_VERSION = "oldVersion";
	public static final String OLD_STRING = "oldString";
	public static final String NEW_STRING = "newString";
	public static final String ENTITY_TYPE_ID = "entityTypeId";
	public static final String ID = "id";
	public static final String OLD_VALUE = "oldValue";
	public static final String OPERATION = "operation";
	public static final String NEW_VERSION = "newVersion";
	

}
