/*
 * JPA static metamodel for CustomFieldEntityImpl, extending the name metamodel with attributes for
 * field type, unit, field name, organization, entity type and three flags. The provider fills the
 * volatile fields when the persistence unit starts, so they are null before then. The string
 * constants can be used at any time in criteria or queries.
 */
package com.bravevex.rmsis.model.base;

import com.bravevex.rmsis.model.EntityType;
import com.bravevex.rmsis.model.FieldType;
import com.bravevex.rmsis.model.Organization;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomFieldEntityImpl.class)
public abstract class CustomFieldEntityImpl_ extends NameEntityImpl_ {

	/**
	 * Field type, organization and entity type each appear twice, as a Long id and as the related
	 * entity, so a query can filter on the id attribute or navigate the association.
	 */
	public static volatile SingularAttribute<CustomFieldEntityImpl, Long> fieldTypeId;
	public static volatile SingularAttribute<CustomFieldEntityImpl, FieldType> fieldType;
	public static volatile SingularAttribute<CustomFieldEntityImpl, String> fieldUnit;
	public static volatile SingularAttribute<CustomFieldEntityImpl, String> fieldName;
	public static volatile SingularAttribute<CustomFieldEntityImpl, Long> organizationId;
	public static volatile SingularAttribute<CustomFieldEntityImpl, Organization> organization;
	public static volatile SingularAttribute<CustomFieldEntityImpl, Boolean> isEnabled;
	public static volatile SingularAttribute<CustomFieldEntityImpl, Boolean> isGlobal;
	public static volatile SingularAttribute<CustomFieldEntityImpl, Boolean> isEditableForCommitted;
	public static volatile SingularAttribute<CustomFieldEntityImpl, Long> entityTypeId;
	public static volatile SingularAttribute<CustomFieldEntityImpl, EntityType> entityType;

	public static final String FIELD_TYPE_ID = "fieldTypeId";
	public static final String FIELD_TYPE = "fieldType";
	public static final String FIELD_UNIT = "fieldUnit";
	public static final String FIELD_NAME = "fieldName";
	public static final String ORGANIZATION_ID = "organizationId";
	public static final String ORGANIZATION = "organization";
	public static final String IS_ENABLED = "isEnabled";
	public static final String IS_GLOBAL = "isGlobal";
	public static final String IS_EDITABLE_FOR_COMMITTED = "isEditableForCommitted";
	public static final String ENTITY_TYPE_ID = "entityTypeId";
	public static final String ENTITY_TYPE = "entityType";
}
