/*
 * Contract for one value of a custom field attached to an owning entity. The implementer supplies
 * the owning entity's id and the key name used for it.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;

public  interface EntityField extends ToArrayMethod {
	/**
	 * EntityFieldImpl.toArray uses this name as the map key for getEntityIdValue().
	 */
	public String getEntityIdName();
	public Long getEntityIdValue();
	public void setEntityIdValue(Long entityIdValue);
	public Long getFieldId();
	public void setFieldId(Long fieldId);
	public CustomField getField();
	public void setField(CustomField field);
	public String getValue();
	public void setValue(String value);
	public String getTextValue();
	public void setTextValue(String textValue);
}
