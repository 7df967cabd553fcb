/*
 * Maps a project release as a JPA entity, with planned and actual effort and dates and a status
 * stored as a writable id plus a read-only object. Both dates are mapped as TIMESTAMP, so the time
 * of day is kept. toArray copies the fields straight into a map and adds a nested id/name map for
 * the status when one is loaded.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "project_release")
public class ProjectRelease extends BaseEntity implements ToArrayMethod {

	private String name;
	/**
	 * Double objects, so effort can be null when not yet estimated or recorded. toArray passes
	 * null through unchanged.
	 */
	private Double plannedEffort;
	private Date plannedDate;
	private Double actualEffort;
	private Date actualDate;
	private ReleaseStatus releaseStatus;
	private Long releaseStatusId;

	@Column(name="name")
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@Column(name="actual_date")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getActualDate() {
		return actualDate;
	}
	public void setActualDate(Date actualDate) {
		this.actualDate = actualDate;
	}

	@Column(name="actual_effort")
	public Double getActualEffort() {
		return actualEffort;
	}
	public void setActualEffort(Double actualEffort) {
		this.actualEffort = actualEffort;
	}

	@Column(name="planned_date")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getPlannedDate() {
		return plannedDate;
	}
	public void setPlannedDate(Date plannedDate) {
		this.plannedDate = plannedDate;
	}

	@Column(name="planned_effort")
	public Double getPlannedEffort() {
		return plannedEffort;
	}
	public void setPlannedEffort(Double plannedEffort) {
		this.plannedEffort = plannedEffort;
	}

	/**
	 * The writable side of release_status_id. Set this to change the status; setReleaseStatus
	 * alone is not written.
	 */
	@Column(name="release_status_id", insertable=true, updatable=true)
	public Long getReleaseStatusId() {
		return releaseStatusId;
	}
	public void setReleaseStatusId(Long releaseStatusId) {
		this.releaseStatusId = releaseStatusId;
	}

	/**
	 * Being a ManyToOne, this is eagerly fetched by JPA default. That is why toArray can read the
	 * field directly.
	 */
	@ManyToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="release_status_id", insertable=false, updatable=false)
	public ReleaseStatus getReleaseStatus() {
		return releaseStatus;
	}
	public void setReleaseStatus(ReleaseStatus releaseStatus) {
		this.releaseStatus = releaseStatus;
	}

	/* (non-Javadoc)
	 * @see com.bravevex.ToArrayMethod#toArray()
	 */
	@Override
	public Map toArray() {
		// Fields are read directly instead of through their getters.
		Map releaseMap = new HashMap();

		releaseMap.put("id", getId());
		releaseMap.put("name", name);
		releaseMap.put("plannedEffort", plannedEffort);
		releaseMap.put("plannedDate", plannedDate);
		releaseMap.put("actualEffort", actualEffort);
		releaseMap.put("actualDate", actualDate);
		ReleaseStatus rs = releaseStatus;
		// Unlike the scalar fields, "releaseStatus" is left out entirely when no status is loaded,
		// rather than set to null.
		if(rs != null){
			Map releaseStatusMap = new HashMap();
			releaseStatusMap.put("id", rs.getId());
			releaseStatusMap.put("name", rs.getName());
			releaseMap.put("releaseStatus", releaseStatusMap);
		}

		return releaseMap;
	}

}
