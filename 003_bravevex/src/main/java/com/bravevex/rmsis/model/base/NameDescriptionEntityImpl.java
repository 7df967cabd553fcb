/*
 * Mapped superclass adding a long-text description to named entities.
 */
package com.bravevex.rmsis.model.base;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

@MappedSuperclass
public class NameDescriptionEntityImpl extends NameEntityImpl {

	private String description;

	@Lob
	@Column(name = "description", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("description", getDescription());
		return map;
	}
}
