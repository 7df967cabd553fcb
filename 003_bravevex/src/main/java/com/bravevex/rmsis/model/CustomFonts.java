/*
 * Persists a font record in the custom_fonts table: a name, a file name, a style and two flags.
 * JPA reads the column mapping from the getters. toMap flattens the row into a key/value map that
 * holds the id and every column value.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "custom_fonts")
public class CustomFonts extends UniqueSoftDeletableEntityImpl implements EntityMap {
	private String name;
	private String fileName;
	private String style;
	/**
	 * Both flags start false, so a new font is neither default nor active until they are set. The
	 * Boolean wrappers still accept null.
	 */
	private Boolean isDefault = false;
	private Boolean isActive = false;

	@Column(name = "name", length = 255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "file_name", length = 255)
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Column(name = "style", length = 255)
	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@Column(name = "is_default")
	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	@Column(name = "is_active")
	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Builds a new HashMap on each call, so callers may change it freely. Null column values go in
	 * as null entries.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("name", getName());
		map.put("fileName", getFileName());
		map.put("style", getStyle());
		map.put("isDefault", getIsDefault());
		map.put("isActive", getIsActive());
		return map;
	}
}
