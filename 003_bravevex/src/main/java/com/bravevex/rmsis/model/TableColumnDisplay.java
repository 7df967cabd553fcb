/*
 * Stores how one column of a named table is shown (visibility, order and widths) for a combination
 * of user, project and filter ids. Those ids are held as plain numbers, with no associations.
 * toMap flattens every field plus id for serialization, and clone produces an unsaved copy that
 * can be re-scoped and stored.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "table_column_display")
public class TableColumnDisplay extends BaseEntityImpl implements EntityMap, Cloneable {
	private String tableName;
	private String columnName;
	private Long userId;
	private Long projectId;
	private Long filterId;
	/**
	 * New rows are visible unless set otherwise. sortOrder, width and adjustedWidth stay null
	 * until set.
	 */
	private Boolean isVisible = true;
	private Integer sortOrder;
	private Integer width;
	private Integer adjustedWidth;

	@Column(name = "table_name", length = 255)
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Column(name = "column_name", length = 255)
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Column(name = "user_id")
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Column(name = "project_id")
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	@Column(name = "filter_id")
	public Long getFilterId() {
		return filterId;
	}

	public void setFilterId(Long filterId) {
		this.filterId = filterId;
	}

	@Column(name = "is_visible")
	public Boolean getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(Boolean isVisible) {
		this.isVisible = isVisible;
	}

	@Column(name = "sort_order")
	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Column(name = "width")
	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	@Column(name = "adjusted_width")
	public Integer getAdjustedWidth() {
		return adjustedWidth;
	}

	public void setAdjustedWidth(Integer adjustedWidth) {
		this.adjustedWidth = adjustedWidth;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("tableName", getTableName());
		map.put("columnName", getColumnName());
		map.put("userId", getUserId());
		map.put("projectId", getProjectId());
		map.put("filterId", getFilterId());
		map.put("isVisible", getIsVisible());
		map.put("sortOrder", getSortOrder());
		map.put("width", getWidth());
		map.put("adjustedWidth", getAdjustedWidth());
		return map;
	}

	@Override
	public Object clone() {
		TableColumnDisplay tcd = new TableColumnDisplay();
		tcd.setTableName(getTableName());
		tcd.setColumnName(getColumnName());
		tcd.setUserId(getUserId());
		tcd.setProjectId(getProjectId());
		tcd.setFilterId(getFilterId());
		tcd.setIsVisible(getIsVisible());
		tcd.setSortOrder(getSortOrder());
		tcd.setWidth(getWidth());
		tcd.setAdjustedWidth(getAdjustedWidth());
		return tcd;
	}
}
