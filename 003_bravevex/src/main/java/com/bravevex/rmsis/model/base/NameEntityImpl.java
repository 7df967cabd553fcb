/*
 * Mapped superclass giving entities a name column of up to 255 characters. Its toMap yields only
 * id and name, which subclasses extend through super.
 */
package com.bravevex.rmsis.model.base;

import com.bravevex.EntityMap;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class NameEntityImpl extends BaseEntityImpl implements NameEntity, EntityMap {

	private String name;

	@Column(name = "name", length = 255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("name", getName());
		return map;
	}
}
