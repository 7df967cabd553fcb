/*
 * Mapped superclass for custom-field values. Subclasses supply the owning entity's id and its key
 * name. This class maps the field id, the field reference, a short value and a long text value.
 * The field_id column is mapped twice: the Long property writes it, and the CustomField
 * association reads the same column but never writes it. So setFieldId is what changes the stored
 * link.
 */
package com.bravevex.rmsis.model;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public abstract class EntityFieldImpl extends BaseEntity implements EntityField
{
	Long fieldId;
	CustomField field;
	String value;
	String textValue;
	
	@Column(name="field_id", insertable=true, updatable=true)
	public Long getFieldId() {
		return fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}

	@ManyToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="field_id", insertable=false, updatable=false)
	public CustomField getField() {
		return field;
	}

	public void setField(CustomField field) {
		this.field = field;
	}

	@Column(name = "value", length=255)
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	@Column(name = "text_value", length=65535)
	@Lob @Type(type="org.hibernate.type.StringClobType") 
	public String getTextValue()
	{
		return textValue;
	}

	public void setTextValue(String textValue)
	{
		// Blank input is stored as null. For example, "   " becomes null, while " a " is kept as
		// given, untrimmed.
		if(textValue != null && textValue.trim().equals("")) textValue = null;
		this.textValue = textValue;
	}

	/**
	 * Builds a flat map of ids and values, keyed for the owner by getEntityIdName(). It never
	 * calls getField, so it does not touch the lazy field association.
	 */
	public Map toArray() {
		Map rf = new HashMap();
		rf.put("id", getId());
		rf.put(getEntityIdName(), getEntityIdValue());
		rf.put("fieldId", getFieldId());
		rf.put("value", getValue());
		rf.put("textValue", getTextValue());
		return rf;
	}
}
