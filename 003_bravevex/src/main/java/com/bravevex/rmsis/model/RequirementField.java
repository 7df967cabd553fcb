/*
 * Persists one field row belonging to a requirement, built on the shared EntityFieldImpl base. The
 * requirement_id column is mapped twice. The Long property writes it, and the lazy Requirement
 * association only reads it (insertable and updatable are false), so setting only the association
 * leaves the stored id unchanged. The getEntityId* overrides let generic field code read and set
 * the owning id under the name requirementId.
 */
package com.bravevex.rmsis.model;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "requirement_field", uniqueConstraints = {
		@UniqueConstraint(columnNames = {"requirement_id", "field_id", "unique_key"})		
})
public class RequirementField extends EntityFieldImpl {

	Long requirementId;
	Requirement requirement;
	
	@Column(name = "requirement_id",insertable=true, updatable=true)
	public Long getRequirementId() {
		return requirementId;
	}
	public void setRequirementId(Long requirementId) {
		this.requirementId = requirementId;
	}	
	
	@ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST})
	@JoinColumn(name = "requirement_id", insertable=false, updatable=false)
	public Requirement getRequirement() {
		return requirement;
	}
	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}
	
	@Override
	@Transient
	public String getEntityIdName() {
		return "requirementId";
	}
	
	@Override
	@Transient
	public Long getEntityIdValue() {
		return getRequirementId();
	}
	
	@Override
	@Transient
	public void setEntityIdValue(Long entityId) {
		this.requirementId = entityId;		
	}
	
}
