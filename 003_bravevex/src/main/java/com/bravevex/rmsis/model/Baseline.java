/*
 * Maps the baseline table: named, described and soft-deletable records of a project, with flags
 * for latest and committed. Its entries come back through a lazy one-to-many that BaselineEntity
 * owns. toMap exposes the scalar fields and leaves out the entry list.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.NameDescriptionUniqueSoftDeletableEntityImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "baseline", uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "projectId", "remove", "unique_key" }) })
public class Baseline extends NameDescriptionUniqueSoftDeletableEntityImpl implements EntityMap {
	private Long projectId;
	// New baselines start neither latest nor committed, so toMap never reports null for them
	// before they are saved.
	private Boolean isLatest = false;
	private Boolean isCommitted = false;
	private List<BaselineEntity> baselineEntitys;

	@Column(name = "projectId")
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	@Column(name = "is_latest")
	public Boolean getIsLatest() {
		return isLatest;
	}

	public void setIsLatest(Boolean isLatest) {
		this.isLatest = isLatest;
	}

	@Column(name = "is_committed")
	public Boolean getIsCommitted() {
		return isCommitted;
	}

	public void setIsCommitted(Boolean isCommitted) {
		this.isCommitted = isCommitted;
	}

	// Owned by the baselineId property of BaselineEntity, so adding to this list alone writes
	// nothing. Being lazy, it loads on first access within a session.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "baselineId")
	public List<BaselineEntity> getBaselineEntitys() {
		return baselineEntitys;
	}

	public void setBaselineEntitys(List<BaselineEntity> baselineEntitys) {
		this.baselineEntitys = baselineEntitys;
	}

	// Leaves out baselineEntitys, so building the map never triggers the lazy load.
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", getId());
		map.put("name", getName());
		map.put("description", getDescription());
		map.put("projectId", getProjectId());
		map.put("isLatest", getIsLatest());
		map.put("isCommitted", getIsCommitted());
		map.put("createdAt", getCreatedAt());
		return map;
	}
}
