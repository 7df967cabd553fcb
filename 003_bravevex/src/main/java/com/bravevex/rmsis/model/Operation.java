/*
 * JPA entity for a named operation belonging to a resource type, with a display name and display
 * flag. The resource type is written through resourceTypeId, while the lazy ResourceType
 * association reads that column only. The table allows each name once per resource type. toMap
 * returns only the id, name and display fields, so it never loads the lazy resource type or role
 * operations.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.NameEntityImpl;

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
import javax.persistence.UniqueConstraint;

@Entity
@Table(name="operation", uniqueConstraints = @UniqueConstraint(columnNames={"name","resource_type_id"}))
public class Operation extends NameEntityImpl implements EntityMap {
	private String displayName;
	private Boolean display;
	private ResourceType resourceType;
	private Long resourceTypeId; 
	private List<RoleOperation> roleOperations;
	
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
	
	// Sole writer of resource_type_id; setting resourceType alone leaves the stored id unchanged.
	@Column(name="resource_type_id", insertable=true,updatable=true)
	public Long getResourceTypeId() {
		return resourceTypeId;
	}

	public void setResourceTypeId(Long resourceTypeId) {
		this.resourceTypeId = resourceTypeId;
	}
	
	@ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name="resource_type_id", insertable=false,updatable=false)
	public ResourceType getResourceType() {
		return resourceType;
	}
	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}
	
	// Owned by RoleOperation's operationId property, so changing this list writes nothing from
	// this side.
	@OneToMany(fetch=FetchType.LAZY, mappedBy="operationId")
	public List<RoleOperation> getRoleOperations() {
		return roleOperations;
	}
	public void setRoleOperations(List<RoleOperation> roleOperations) {
		this.roleOperations = roleOperations;
	}
	
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> operationMap = new HashMap<String, Object>();
		operationMap.put("id", this.getId());
		operationMap.put("name", this.getName());
		// Reads the fields directly rather than through the getters; the values are the same.
		operationMap.put("displayName", this.displayName);
		operationMap.put("display", this.display);
		return operationMap;
	}
}
