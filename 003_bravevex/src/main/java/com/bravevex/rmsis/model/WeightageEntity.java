/*
 * Mapped superclass that adds a numeric weight and a default flag to named, soft-deletable
 * entities. Subclasses inherit these columns and a toMap of id, name, weight and isDefault.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.NameUniqueSoftDeletableEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class WeightageEntity extends NameUniqueSoftDeletableEntityImpl implements EntityMap {
	/**
	 * New rows weigh 0 and are not the default.
	 */
	private Integer weight = 0;
	private Boolean isDefault = false;

	@Column(name = "weight")
	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	@Column(name = "is_default")
	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * Starts a fresh map rather than extending a parent map, so remove and other inherited fields
	 * are left out.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("name", getName());
		map.put("weight", getWeight());
		map.put("isDefault", getIsDefault());
		return map;
	}
}
