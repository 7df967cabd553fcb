/*
 * Maps the change_item table: one field-level change inside a ChangeGroup. It records the field
 * name, the operation, old and new values as short strings, long texts, Long ids and version
 * strings. It has its own database-generated id and links to its group only through a plain
 * changeGroupId column, which ChangeGroup's changeItems list reads.
 */
package com.bravevex.rmsis.model;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "change_item")
public class ChangeItem implements Serializable {
	private Long id;
	private Long changeGroupId;
	private Long entityTypeId;
	private EntityType entityType;
	private String fieldName;
	private String operation;
	private String oldValue;
	private String newValue;
	private String oldString;
	private String newString;
	private Long oldDBId;
	private Long newDBId;
	private String oldVersion;
	private String newVersion;

	/**
	 * Identity generation means id stays null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Plain column with no relation. Setting it is what adds the item to
	 * ChangeGroup.getChangeItems.
	 */
	@Column(name = "change_group_id")
	public Long getChangeGroupId() {
		return changeGroupId;
	}

	public void setChangeGroupId(Long changeGroupId) {
		this.changeGroupId = changeGroupId;
	}

	/**
	 * Writable id column, with the entity type relation below read-only on the same column.
	 */
	@Column(name = "entity_type_id", insertable = true, updatable = true)
	public Long getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Long entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	/**
	 * Lazy and read-only. Persisting a new item also persists a new EntityType set here.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "entity_type_id", insertable = false, updatable = false)
	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	@Column(name = "field_name", length = 255)
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Column(name = "operation", length = 255)
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * oldValue and newValue are limited to 255 characters, while oldString and newString below are
	 * large text columns for longer content.
	 */
	@Column(name = "old_value", length = 255)
	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	@Column(name = "new_value", length = 255)
	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	/**
	 * Large-object column read as a plain String, so long text such as a description fits.
	 */
	@Lob
	@Column(name = "old_string", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getOldString() {
		return oldString;
	}

	public void setOldString(String oldString) {
		this.oldString = oldString;
	}

	@Lob
	@Column(name = "new_string", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getNewString() {
		return newString;
	}

	public void setNewString(String newString) {
		this.newString = newString;
	}

	/**
	 * Long id counterparts of the old and new values, stored in the old_db_id and new_db_id
	 * columns.
	 */
	@Column(name = "old_db_id")
	public Long getOldDBId() {
		return oldDBId;
	}

	public void setOldDBId(Long oldDBId) {
		this.oldDBId = oldDBId;
	}

	@Column(name = "new_db_id")
	public Long getNewDBId() {
		return newDBId;
	}

	public void setNewDBId(Long newDBId) {
		this.newDBId = newDBId;
	}

	/**
	 * Version strings are limited to 255 characters, like the short value columns.
	 */
	@Column(name = "old_version", length = 255)
	public String getOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
	}

	@Column(name = "new_version", length = 255)
	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}
}
