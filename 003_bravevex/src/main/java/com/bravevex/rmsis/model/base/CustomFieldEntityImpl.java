/*
 * Maps the stored definition of a custom field as a JPA mapped superclass, so each entity that
 * extends it inherits these columns. For field type, organization and entity type, a plain id
 * property owns the foreign key column, while a lazily loaded association is mapped read-only onto
 * the same column. To change a link, set the id; the association shows the new target once the
 * entity is loaded again. toMap flattens the definition into a raw map of ids and flags without
 * touching the lazy associations.
 */
package com.bravevex.rmsis.model.base;

import com.bravevex.rmsis.model.EntityType;
import com.bravevex.rmsis.model.FieldType;
import com.bravevex.rmsis.model.Organization;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class CustomFieldEntityImpl extends NameEntityImpl implements CustomFieldEntity {
	
	Long fieldTypeId;
	
	FieldType fieldType;
	
	String fieldUnit;
	
	String fieldName;
	
	Long organizationId;
	
	Organization organization;
	
	Boolean isEnabled = false;
	
	Long entityTypeId;
	
	EntityType entityType;
	
	Boolean isGlobal = false;
	
	Boolean isEditableForCommitted = false;
	
	/**
	 * Annotations sit on getters, so JPA uses property access, and this id is the only writable
	 * mapping of field_type_id.
	 */
	@Column(name="field_type_id", insertable=true, updatable=true)
	public Long getFieldTypeId() {
		return fieldTypeId;
	}
	
	public void setFieldTypeId(Long fieldTypeId) {
		this.fieldTypeId = fieldTypeId;
	}

	/**
	 * This is a read-only view of field_type_id, so setting only this association leaves the
	 * column unchanged on save. The PERSIST cascade saves a new FieldType together with this
	 * entity.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name="field_type_id", insertable=false, updatable=false)
	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	@Column(name="field_unit", length=255)
	public String getFieldUnit() {
		return fieldUnit;
	}

	public void setFieldUnit(String fieldUnit) {
		this.fieldUnit = fieldUnit;
	}

	/**
	 * Declared unique, so schema generation adds a unique constraint on field_name.
	 */
	@Column(unique=true, name="field_name", length=255)
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Column(name="organization_id", insertable=true, updatable=true)
	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name="organization_id", insertable=false, updatable=false)
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	@Column(name="is_enabled")
	public Boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	@Column(name="is_global")
	public Boolean getIsGlobal() {
		return isGlobal;
	}

	public void setIsGlobal(Boolean isGlobal) {
		this.isGlobal = isGlobal;
	}
	
	
	/**
	 * Returns a primitive boolean and turns a null value into false, so callers never unbox null.
	 */
	@Column(name="is_editable_for_committed")
	public boolean getIsEditableForCommitted() {
		if(isEditableForCommitted == null) {
			return false;
		}
		return isEditableForCommitted;
	}

	public void setIsEditableForCommitted(Boolean isEditableForCommitted) {
		this.isEditableForCommitted = isEditableForCommitted;
	}

	@Column(name="entity_type_id", insertable=true, updatable=true)
	public Long getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Long entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name="entity_type_id", insertable=false, updatable=false)
	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}
	
	/**
	 * Builds an untyped map in which links appear only as ids, so no lazy association is loaded.
	 * The three flags are read from fields rather than getters, so a null isEditableForCommitted
	 * stays null here even though its getter reports false.
	 */
	public Map toMap(){
		Map customfield = new HashMap();
		customfield.put("id", getId());
		customfield.put("name", getName());
		customfield.put("fieldTypeId", getFieldTypeId());
		customfield.put("fieldUnit", getFieldUnit());
		customfield.put("fieldName", getFieldName());
		customfield.put("organizationId", getOrganizationId());
		customfield.put("isEnabled", isEnabled);
		customfield.put("isGlobal", isGlobal);
		customfield.put("isEditableForCommitted", isEditableForCommitted);
		customfield.put("entityTypeId", entityTypeId);		
		return customfield;		
	}
}
