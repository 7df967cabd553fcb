/*
 * Persists a jira table row holding a server id and the id of its owning organization, and
 * flattens it through toMap. The organization_id column is written from the organizationId field.
 * The organization relation reads that same column but is neither insertable nor updatable, so a
 * link is stored by setting organizationId, not by assigning an Organization alone.
 */
package com.bravevex.jira.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

/**
 * The persistent class for the jira database table.
 *
 */
@Entity
@Table(name="jira")
@Deprecated
public class Jira extends BaseEntityImpl implements EntityMap {
	private String serverId;
	
	private Long organizationId;
	private com.bravevex.rmsis.model.Organization organization;

	public Jira() {
	}

	@Column(name="serverId", length = 255)
	public String getServerId() {
		return this.serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	@Column(name="organization_id", insertable = true, updatable = true)
	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}
	
	/**
	 * A new Organization set here is persisted along with this row. Hibernate's OnDelete puts ON
	 * DELETE CASCADE on the generated foreign key, so deleting the organization row deletes this
	 * one.
	 */
	@ManyToOne(cascade=CascadeType.PERSIST)
	@JoinColumn(name="organization_id", insertable=false, updatable= false)
	@OnDelete(action=OnDeleteAction.CASCADE)
	public com.bravevex.rmsis.model.Organization getOrganization() {
		return organization;
	}

	public void setOrganization(com.bravevex.rmsis.model.Organization organization) {
		this.organization = organization;
	}	
	
	/**
	 * Builds a new HashMap of the id, server id and organization id only, leaving out the
	 * Organization object.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> jiraMap = new HashMap<String, Object>();
		jiraMap.put("id", getId());
		jiraMap.put("serverId", getServerId());
		jiraMap.put("organizaionId", getOrganizationId());
		return jiraMap;
	}
}
