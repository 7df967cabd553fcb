/*
 * JPA entity for one selectable option of a custom field. Each option has a sort number and an
 * optional parent option, which lets options form a tree. Both links follow the same pattern. A
 * Long id property writes the foreign-key column. A read-only association over that same column
 * gives navigation to the related object. toArray flattens the option to ids and scalar values.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name = "field_option")
public class FieldOption extends BaseEntity implements ToArrayMethod
{
	Long fieldId;
	CustomField field;
	String option;
	Integer sortNumber;
	Long parentFieldOptionId;
	FieldOption parentFieldOption;

	@Column(name="field_id", insertable=true, updatable=true)
	public Long getFieldId() {
		return fieldId;
	}

	public void setFieldId(Long fieldId) {
		this.fieldId = fieldId;
	}
	
	/**
	 * With no fetch setting, this many-to-one loads eagerly by JPA default, unlike the lazy field
	 * link in EntityFieldImpl. It is not insertable or updatable, so setFieldId must be used to
	 * change the column.
	 */
	@ManyToOne(cascade=CascadeType.PERSIST)
	@JoinColumn(name="field_id", insertable=false, updatable=false)
	public CustomField getField() {
		return field;
	}

	public void setField(CustomField field) {
		this.field = field;
	}

	@Column(name = "option_value", length=255)
	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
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
	}
	
	@ManyToOne(cascade=CascadeType.PERSIST)
	@JoinColumn(name="parent_field_option_id", insertable=false, updatable=false)
	@OnDelete(action = OnDeleteAction.CASCADE)
	public FieldOption getParentFieldOption() {
		return parentFieldOption;
	}

	public void setParentFieldOption(FieldOption parentFieldOption) {
		this.parentFieldOption = parentFieldOption;
	}
	
	/**
	 * Only parentFieldOptionId is put in the map, not the parent object, so nested options still
	 * give a flat map.
	 */
	public Map toArray() {
		Map fo = new HashMap();
		fo.put("id", getId());
		fo.put("fieldId", getFieldId());
		fo.put("option", getOption());
		fo.put("parentFieldOptionId", getParentFieldOptionId());
		fo.put("sortNumber", getSortNumber());
		return fo;
	}
}
