/*
 * Mapped superclass holding one custom-field value for an owning entity, without a table of its
 * own. The field_id column is written only through fieldId, while the lazy CustomField association
 * reads that same column and never writes it, so setting only field leaves the stored field_id
 * unchanged. A non-null value or textValue replaces uniqueKey with that string's hashCode, so the
 * key follows whichever of those two setters ran last.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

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
public abstract class EntityFieldImpl extends BaseEntityImpl implements EntityField{
	Long fieldId;
	CustomField field;
	String value;
	String textValue;
	/**
	 * Starts at 0 and stays 0 until a non-null value or textValue is set.
	 */
	Integer uniqueKey = 0;
	String plainTextValue;

	@Column(name = "field_id", insertable=true, updatable=true)
	public Long getFieldId() {
		return fieldId;
	}
	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}
	
	@ManyToOne(fetch = FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="field_id", insertable=false, updatable=false)
	public CustomField getField() {
		return field;
	}
	
	public void setField(CustomField field) {
		this.field = field;
	}
	
	@Column(name = "value", length = 255)
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
		// A null value leaves uniqueKey unchanged; "abc" gives 96354, its String hashCode.
		if(value != null) {
			this.setUniqueKey(value.hashCode());
		}
	}
	
	@Column(name = "p_text_value", length = 65535)
	@Lob
	@Type(type="org.hibernate.type.StringType")
	public String getPlainTextValue() {
		return plainTextValue;
	}

	public void setPlainTextValue(String plainTextValue) {
		this.plainTextValue = plainTextValue;
	}
	
	@Column(name = "text_value", length = 65535)
	@Lob
	@Type(type="org.hibernate.type.StringType")
	public String getTextValue() {
		return textValue;
	}
	
	public void setTextValue(String textValue) {
		this.textValue = textValue;
		if(textValue != null) {
			this.setUniqueKey(textValue.hashCode());
		}
	}
	
	@Column(name = "unique_key")
	public Integer getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(Integer uniqueKey) {
		this.uniqueKey = uniqueKey;
	}
	
	@Override
	public Map toMap() {
		Map rf = new HashMap();
		rf.put("id", getId());
		rf.put(getEntityIdName(), getEntityIdValue());
		rf.put("fieldId", this.getFieldId());
		rf.put("value", this.getValue());
		rf.put("textValue", this.getTextValue());
		return rf;
	}

}
