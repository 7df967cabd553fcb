/*
 * Status lookup entity for artifacts, stored in artifact_status with the same unique key and name
 * index as the other artifact lookups, plus a display colour. Its toMap adds the colour to the map
 * from the parent class.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.ExternalEntity;
import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl;
import com.bravevex.rmsis.model.enums.Color;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "artifact_status", 
uniqueConstraints = { @UniqueConstraint(columnNames = { "external_id", "remove", "unique_key" })})
@org.hibernate.annotations.Table(appliesTo = "artifact_status", 
	indexes = {
		@Index(name = "a_s_n_idx", columnNames = {"name"})
	}
)
public class ArtifactStatus extends ExternalNameDescriptionEntityImpl implements ExternalEntity {

	// New statuses start with Color.UNKNOW, so the color column is never null unless set to null.
	private Color color = Color.UNKNOW;
	
	public ArtifactStatus() {
		
	}
	
	// @Enumerated with no argument stores the ordinal, so reordering the Color constants changes
	// what existing rows mean.
	@Column(name = "color")
	@Enumerated
	public Color getColor() {
		return color;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	// Takes the parent map and adds "color" holding the enum value itself, not a string.
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("color", this.getColor());
		return map;
	}

}
