/*
 * JPA entity on table rmsis_config holding a string value of up to 255 characters beside the
 * inherited name and description. toArray copies id, name, description and value into a map under
 * those same keys.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;
import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="rmsis_config")
public class Config extends NameDescriptionEntityImpl implements ToArrayMethod {
	
	String value;
	
	@Column(name="value", length=255)
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Builds a new HashMap on each call; null fields become null entries.
	 */
	public Map toArray() {
		Map configMap = new HashMap();
		configMap.put("id", getId());
		configMap.put("name", getName());
		configMap.put("description", getDescription());
		configMap.put("value", getValue());
		
		return configMap;
	}
}
