/*
 * Defines a requirement status in requirement_status, with a display color, a sort number, and
 * planned and active flags. toMap extends the base map with these four values.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.NameEntityImpl;
import com.bravevex.rmsis.model.enums.Color;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "requirement_status", uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "is_planned" }) })
public class RequirementStatus extends NameEntityImpl implements EntityMap {
	private Color color = Color.UNKNOW;
	private Integer sortNumber;
	private Boolean isPlanned = false;
	private Boolean isActive = true;

	// @Enumerated without a type stores the enum's ordinal, so reordering or inserting Color
	// constants changes the meaning of saved rows. New statuses start with UNKNOW.
	@Column(name = "color")
	@Enumerated
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Column(name = "sort_number")
	public Integer getSortNumber() {
		return sortNumber;
	}

	public void setSortNumber(Integer sortNumber) {
		this.sortNumber = sortNumber;
	}

	@Column(name = "is_planned")
	public Boolean getIsPlanned() {
		return isPlanned;
	}

	public void setIsPlanned(Boolean isPlanned) {
		this.isPlanned = isPlanned;
	}

	@Column(name = "is_active")
	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		// Puts the Color enum object itself into the map, not a string.
		map.put("color", getColor());
		map.put("sortNumber", getSortNumber());
		map.put("isPlanned", getIsPlanned());
		map.put("isActive", getIsActive());
		return map;
	}
}
