/*
 * Static metamodel for CustomField. The two list attributes carry the getter-derived names
 * fieldOptions and projectCustomFields, and the constants hold the same strings for name-based
 * paths.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.CustomFieldEntityImpl_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CustomField.class)
public abstract class CustomField_ extends CustomFieldEntityImpl_ {

	public static volatile ListAttribute<CustomField, FieldOption> fieldOptions;
	public static volatile ListAttribute<CustomField, ProjectCustomField> projectCustomFields;
	public static final String FIELD_OPTIONS = "fieldOptions";
	public static final String PROJECT_CUSTOM_FIELDS = "projectCustomFields";
}
