/*
 * JPA entity for one selectable option of a custom field, optionally nested under a parent option.
 * Both the field and the parent are written through their Long id columns, while the lazy
 * associations read those columns only. Setting parentFieldOptionId also sets uniqueKey, and the
 * table constraint on field, option text and that key lets the same text appear once under each
 * parent of a field.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name="field_option", uniqueConstraints = @UniqueConstraint(columnNames = {"field_id", "option_value", "unique_key"}))
public class FieldOption extends BaseEntityImpl implements EntityMap {
	Long fieldId;
	CustomField field;
	String option;
	Integer sortNumber;
	Long parentFieldOptionId;
	FieldOption parentFieldOption;
	// Stays 0 for options without a parent, so all top-level options of a field share one key.
	Long uniqueKey = 0L;
	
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
	
	@Column(name = "option_value", length = 255)
	public String getOption() {
		return option;
	}
	public void setOption(String option) {
		this.option = option;
	}
	
	@Column(name="sort_number")
	public Integer getSortNumber() {
		return sortNumber;
	}
	
	public void setSortNumber(Integer sortNumber) {
		this.sortNumber = sortNumber;
	}
	
	@Column(name = "parent_field_option_id", insertable=true, updatable=true)
	public Long getParentFieldOptionId() {
		return parentFieldOptionId;
	}
	
	public void setParentFieldOptionId(Long parentFieldOptionId) {
		this.parentFieldOptionId = parentFieldOptionId;
		// Parent 7 gives uniqueKey 7; null gives 0, the same key as a parent id of 0.
		if(parentFieldOptionId != null) {
			this.setUniqueKey(parentFieldOptionId);	
		}
		else {
			this.setUniqueKey((long) 0);
		}
	}
	
	@ManyToOne(fetch = FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name="parent_field_option_id", insertable=false, updatable=false)
	public FieldOption getParentFieldOption() {
		return parentFieldOption;
	}
	
	// Does not touch parentFieldOptionId or uniqueKey; only the id setter changes them.
	public void setParentFieldOption(FieldOption parentFieldOption) {
		this.parentFieldOption = parentFieldOption;
	}
	
	@Column(name = "unique_key")
	public Long getUniqueKey() {
		return uniqueKey;
	}
	public void setUniqueKey(Long uniqueKey) {
		this.uniqueKey = uniqueKey;
	}
	
	@Override
	public Map<String,Object> toMap() {
		Map<String,Object> fo = new HashMap<String,Object>();
		fo.put("id", this.getId());
		fo.put("fieldId", this.getFieldId());
		fo.put("option", this.getOption());
		fo.put("parentFieldOptionId", this.getParentFieldOptionId());
		fo.put("sortNumber", this.getSortNumber());
		return fo;
	}
}
