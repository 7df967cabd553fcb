/*
 * Stores a saved report definition in reporting: a domain; columns, filters and sort settings as
 * long strings; privacy and document-report flags; and an owning user. The owner is held as a
 * writable owner_id and a lazy, read-only User association on the same column. toMap adds all of
 * these to the base map, with the owner given as its id only.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameEntityImpl;

import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "reporting")
public class Reporting extends NameEntityImpl {
	private String domain;
	/**
	 * Property names differ from column names: columns maps to column_name and sorts maps to
	 * sorted_columns, so queries on the table must use the column names.
	 */
	private String columns;
	private String filters;
	private String sorts;
	/**
	 * New reports start as not private and not document reports.
	 */
	private Boolean isPrivate = false;
	private Boolean isDocumentReport = false;
	private Long ownerId;
	private User owner;

	@Column(name = "domain", length = 255)
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Each of the three text settings is a LOB of up to 65535 characters read as a plain String.
	 * The class does not parse their content.
	 */
	@Lob
	@Column(name = "column_name", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	@Lob
	@Column(name = "filters", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getFilters() {
		return filters;
	}

	public void setFilters(String filters) {
		this.filters = filters;
	}

	@Lob
	@Column(name = "sorted_columns", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getSorts() {
		return sorts;
	}

	public void setSorts(String sorts) {
		this.sorts = sorts;
	}

	@Column(name = "is_private")
	public Boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(Boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	@Column(name = "is_document_report")
	public Boolean getIsDocumentReport() {
		return isDocumentReport;
	}

	public void setIsDocumentReport(Boolean isDocumentReport) {
		this.isDocumentReport = isDocumentReport;
	}

	@Column(name = "owner_id", insertable = true, updatable = true)
	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Hibernate never writes owner_id from this object, so set ownerId to change the owner. The
	 * PERSIST cascade saves a new User set here.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "owner_id", insertable = false, updatable = false)
	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	/**
	 * Returns the base class map with seven more keys. The three text settings are passed through
	 * as raw strings.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("domain", getDomain());
		map.put("columns", getColumns());
		map.put("filters", getFilters());
		map.put("sorts", getSorts());
		map.put("isPrivate", getIsPrivate());
		map.put("isDocumentReport", getIsDocumentReport());
		map.put("ownerId", getOwnerId());
		return map;
	}
}
