/*
 * Mapped superclass adding a name and a long-text description to external entities, and flattening
 * id, name, description and external id into a map.
 */
package com.bravevex.rmsis.model.base;

import com.bravevex.EntityMap;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public class ExternalNameDescriptionEntityImpl extends ExternalEntityImpl implements ExternalNameDescriptionEntity, EntityMap {

	private String name;

	private String description;

	@Column(name = "name", length = 255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Lob
	@Column(name = "description", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Builds a new map instead of calling a parent toMap, so soft-delete state is not included.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("name", getName());
		map.put("description", getDescription());
		map.put("externalId", getExternalId());
		return map;
	}
}
