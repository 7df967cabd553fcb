/*
 * Maps a named operation that belongs to a resource type, as a JPA entity, along with the
 * role-operation rows that refer to it. The resource type is kept as a writable id plus a lazy,
 * read-only object on the same column. Removing an operation through the entity manager cascades
 * to its role operations. Because of the Hibernate OnDelete setting on the resource-type side,
 * deleting a resource type row can also delete its operations in the database. toArray gives only
 * the id, name, display name and display flag.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name="operation")
public class Operation extends BaseEntity implements ToArrayMethod {

	/**
	 * Two fields declared at once. Both map to separate 255-character columns below.
	 */
	private String name, displayName;
	/**
	 * A Boolean object, not a primitive, so it can be null when the column is null. toArray passes
	 * that null through.
	 */
	private Boolean display;
	private ResourceType resourceType;
	private Long resourceTypeId;
	private List<RoleOperation> roleOperations;

	@Column(name="name", length=255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name="display_name", length=255)
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Column(name="display")
	public Boolean getDisplay() {
		return display;
	}

	public void setDisplay(Boolean display) {
		this.display = display;
	}

	@Column(name="resource_type_id", insertable=true, updatable=true)
	public Long getResourceTypeId() {
		return resourceTypeId;
	}

	public void setResourceTypeId(Long resourceTypeId) {
		this.resourceTypeId = resourceTypeId;
	}

	/**
	 * Set resourceTypeId to change the stored column, because this object is read-only. OnDelete
	 * makes Hibernate declare ON DELETE CASCADE on this foreign key in the schema it generates.
	 */
	@ManyToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="resource_type_id", insertable=false, updatable=false)
    @OnDelete(action=OnDeleteAction.CASCADE)
	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * The list is loaded lazily from rows whose operationId equals this id. REMOVE cascades
	 * through the entity manager only, not through bulk queries.
	 */
	@OneToMany(fetch=FetchType.LAZY, mappedBy="operationId", cascade=CascadeType.REMOVE)
	public List<RoleOperation> getRoleOperations() {
		return roleOperations;
	}

	public void setRoleOperations(List<RoleOperation> roleOperations) {
		this.roleOperations = roleOperations;
	}

	@Override
	public Map toArray() {
		// The resource type and role operations are left out, so building this map never loads the
		// lazy associations.
		Map operationMap = new HashMap();

		operationMap.put("id", this.getId());
		operationMap.put("name", this.name);
		operationMap.put("displayName", this.displayName);
		operationMap.put("display", this.display);

		return operationMap;
	}
}
