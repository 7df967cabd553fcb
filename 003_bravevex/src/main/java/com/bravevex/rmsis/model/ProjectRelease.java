/*
 * Persistent release of a project, holding planned and actual effort and dates plus a status taken
 * from the release_status table. Mapping annotations sit on the getters, so JPA uses property
 * access and only the getter/setter pairs are columns. toMap turns an instance into a plain map of
 * values and formatted dates, and the EntityMap and ChangeLogActivity methods at the end expose
 * its name.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.ChangeLogActivity;
import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;

@Entity
@Table(name="project_release")
@org.hibernate.annotations.Table(appliesTo="project_release", indexes = {
	    @Index(name="p_r_n_idx",  columnNames = {"name" } )					
	})
public class ProjectRelease extends ExternalNameDescriptionEntityImpl implements EntityMap, ChangeLogActivity{
	// Per-instance formatter producing day, abbreviated month name and four-digit year; it has no
	// getter, so under property access it is never persisted.
	private DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
	private Double plannedEffort;
	private Date plannedDate;
	private Double actualEffort;
	private Date actualDate;
	private ReleaseStatus releaseStatus; 
	// Holds the same release_status_id column as releaseStatus; this field is the one JPA writes.
	private Long releaseStatusId;
	// New releases start as non-external until a caller sets the flag.
	private Boolean isExternalEntity = false;
	
	// Inverse side of a one-to-many, filled only when loaded from the database.
	private List<ArtifactRelease> artifactReleases;
	public ProjectRelease(){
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
	
	// This is the writable mapping of release_status_id, so changing a release's status in storage
	// means setting this id.
	@Column(name = "release_status_id", insertable=true, updatable=true)
	public Long getReleaseStatusId() {
		return releaseStatusId;
	}

	public void setReleaseStatusId(Long releaseStatusId) {
		this.releaseStatusId = releaseStatusId;
	}


	// Mapped read-only on the same column as releaseStatusId, so assigning a different
	// ReleaseStatus here alone does not change the stored column. CascadeType.PERSIST persists a
	// new, unsaved status together with the release.
	@ManyToOne(cascade=CascadeType.PERSIST)
	@JoinColumn(name="release_status_id", insertable=false,updatable=false)
	public ReleaseStatus getReleaseStatus() {
		return releaseStatus;
	}

	public void setReleaseStatus(ReleaseStatus releaseStatus) {
		this.releaseStatus = releaseStatus;
	}

	@Column(name="is_external_entity")
	public Boolean getIsExternalEntity() {
		return isExternalEntity;
	}

	public void setIsExternalEntity(Boolean isExternalEntity) {
		this.isExternalEntity = isExternalEntity;
	}

	// The ArtifactRelease property named releaseId owns this relation, so adding to this list does
	// not write any link. Being lazy, the list is fetched on first access, which needs an open
	// persistence session.
	@OneToMany(fetch=FetchType.LAZY, mappedBy="releaseId")
	public List<ArtifactRelease> getArtifactReleases() {
		return artifactReleases;
	}

	public void setArtifactReleases(List<ArtifactRelease> artifactReleases) {
		this.artifactReleases = artifactReleases;
	}

	// Builds a fresh map for display or serialization. Scalar keys are always present, even when
	// their value is null. Example: a release with only a planned date yields plannedDate plus
	// plannedDateStr, has actualDate mapped to null, and has no actualDateStr key.
	public Map<String, Object> toMap(){
		Map<String, Object> releaseMap = new HashMap<String, Object>();
		releaseMap.put("id", getId());
		releaseMap.put("name", getName());
		releaseMap.put("description", getDescription());
		releaseMap.put("plannedEffort", plannedEffort);
		releaseMap.put("plannedDate", plannedDate);
		releaseMap.put("actualEffort", actualEffort);
		releaseMap.put("actualDate", actualDate);
		releaseMap.put("externalId", getExternalId());
		
		// The status is nested as a small map of id and name only, and the releaseStatus key is
		// left out entirely when no status is set.
		ReleaseStatus rs = getReleaseStatus();
		if(rs != null){
			Map<String, Object> releaseStatusMap = new HashMap<String, Object>();
			releaseStatusMap.put("id", rs.getId());
			releaseStatusMap.put("name", rs.getName());
			releaseMap.put("releaseStatus", releaseStatusMap);
		}
		
		// Formatted strings are added only for non-null dates, because format would fail on null.
		if(null != plannedDate){
			releaseMap.put("plannedDateStr", DATE_FORMAT.format(plannedDate));
		}
		
		if(null != actualDate){
			releaseMap.put("actualDateStr", DATE_FORMAT.format(actualDate));
		}
		
		return releaseMap;
	}

	// Transient, so none of these three accessors is treated as a column despite following getter
	// naming.
	@Transient
	public String getEntityValue() {
		return null;
	}

	@Transient
	public String getEntityStringValue() {
		// The release name serves as its readable value.
		return getName();
	}

	@Transient
	public String getEntityVersion() {
		return null;
	}

	
}
