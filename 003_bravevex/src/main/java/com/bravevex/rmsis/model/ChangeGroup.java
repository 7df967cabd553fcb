/*
 * Maps the change_group table: one history record of which user changed which entity, of which
 * type, in which project. Its field-level details are ChangeItem rows that point back through
 * their changeGroupId. As in the other models, each link is stored through a writable id column
 * and read through a lazy, read-only ManyToOne on the same column.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "change_group")
public class ChangeGroup extends BaseEntityImpl {
	/**
	 * Plain id without a relation, because the entity type is given separately by entityTypeId.
	 */
	private Long entityId;
	private Long entityTypeId;
	private EntityType entityType;
	private Long projectId;
	private Project project;
	private Long userId;
	private User user;
	private List<ChangeItem> changeItems;

	@Column(name = "entity_id")
	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	/**
	 * The writable mapping of entity_type_id. The relation below only reads it, so the type is
	 * changed here.
	 */
	@Column(name = "entity_type_id", insertable = true, updatable = true)
	public Long getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Long entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	/**
	 * Read-only view of the same column. Persisting a new group also persists a new EntityType set
	 * here.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "entity_type_id", insertable = false, updatable = false)
	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	/**
	 * Same pairing as entity type: project_id is written through this id, and the project relation
	 * below only reads it.
	 */
	@Column(name = "project_id", insertable = true, updatable = true)
	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "project_id", insertable = false, updatable = false)
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * user_id is written here. The user relation below is a lazy read-only view.
	 */
	@Column(name = "user_id", insertable = true, updatable = true)
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "user_id", insertable = false, updatable = false)
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Owned by the changeGroupId column of ChangeItem, so items are linked by setting that id on
	 * each item, not by adding them to this list.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "changeGroupId")
	public List<ChangeItem> getChangeItems() {
		return changeItems;
	}

	public void setChangeItems(List<ChangeItem> changeItems) {
		this.changeItems = changeItems;
	}
}
