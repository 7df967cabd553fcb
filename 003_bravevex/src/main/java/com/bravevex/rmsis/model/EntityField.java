/*
 * Contract for a custom field value attached to an entity. It covers the entity's id name and
 * value, the CustomField and its id, the value in three text forms and a unique key, plus whatever
 * EntityMap requires.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;

public interface EntityField extends EntityMap {
	Long getId();
	
	String getEntityIdName();
	Long getEntityIdValue();
	void setEntityIdValue(Long entityIdValue);
	
	Long getFieldId();
	void setFieldId(Long fieldId);
	
	CustomField getField(); 
	void setField(CustomField field);
	
	String getValue();
	void setValue(String value);
	
	String getTextValue();
	void setTextValue(String textValue);
	
	String getPlainTextValue();
	void setPlainTextValue(String plainTextValue);
	Integer getUniqueKey();
	void setUniqueKey(Integer key);
}
