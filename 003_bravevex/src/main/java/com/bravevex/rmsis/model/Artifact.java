/*
 * Persists one artifact row in the "artifact" table and turns it into a map for the layers above.
 * Each reference (status, type, artifact priority, owner, assignee) is held twice: a raw id column
 * that is written, and a lazy entity view over the same column that is only read. Releases come
 * through the artifact_release join table in two ways: as plain ProjectRelease rows, and as
 * ArtifactRelease rows that carry extra link data. toMap, getEntityValue and getEntityStringValue
 * read the persisted state.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.ChangeLogActivity;
import com.bravevex.rmsis.model.base.ExternalEntityImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

/**
 * The unique key spans external_id, remove and unique_key, so two rows may share an external_id if
 * they differ in remove or unique_key.
 */
@Entity
@Table(name = "artifact", uniqueConstraints = { @UniqueConstraint(columnNames = { "external_id", "remove", "unique_key" }) })
public class Artifact extends ExternalEntityImpl implements EntityMap, ChangeLogActivity {
    private String artifactKey;
    private String summary;
    // Each id field and the entity field below it map the same column; the id is the one Hibernate
    // writes, so changing a reference means setting the id, not just the object.
    private Long artifactStatusId;
    private ArtifactStatus artifactStatus;
    private Long artifactTypeId;
    private ArtifactType artifactType;
    private Long priorityId;
    private Priority priority;
    private Long artifactPriorityId;
    private ArtifactPriority artifactPriority;
    private Long ownerId;
    private User owner;
    private Long assigneeId;
    private User assignee;
    private Date dueDate;
    private Long estimatedEffort;
    private Long remainingEffort;
    private Long actualEffort;
    private List<ProjectRelease> releases;
    private List<ArtifactRelease> artifactReleases;

	public Artifact() {
	}

	@Column(name = "artifact_key", length = 255)
	public String getArtifactKey() {
		return artifactKey;
	}

	public void setArtifactKey(String key) {
		this.artifactKey = key;
	}
	
	// The summary is mapped as a LOB but read through StringType, so it comes back as a plain
	// String of up to 65535 characters.
	@Column(name="summary", length=65535)
	@Lob
	@Type(type = "org.hibernate.type.StringType")
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Column(name = "artifact_status_id", insertable = true, updatable = true)
	public Long getArtifactStatusId() {
		return artifactStatusId;
	}

	public void setArtifactStatusId(Long artifactStatusId) {
		this.artifactStatusId = artifactStatusId;
	}

	// insertable and updatable are false here because artifact_status_id is already mapped by
	// getArtifactStatusId; setArtifactStatus alone changes nothing in the database.
	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name = "artifact_status_id", insertable = false, updatable = false)
	public ArtifactStatus getArtifactStatus() {
		return artifactStatus;
	}

	public void setArtifactStatus(ArtifactStatus artifactStatus) {
		this.artifactStatus = artifactStatus;
	}

	@Column(name = "artifact_type_id", insertable = true, updatable = true)
	public Long getArtifactTypeId() {
		return artifactTypeId;
	}

	public void setArtifactTypeId(Long artifactTypeId) {
		this.artifactTypeId = artifactTypeId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name = "artifact_type_id", insertable = false, updatable = false)
	public ArtifactType getArtifactType() {
		return artifactType;
	}

	public void setArtifactType(ArtifactType artifactType) {
		this.artifactType = artifactType;
	}

	// priority_id is only a raw column with no matching entity join, and toMap leaves it out;
	// artifact_priority_id is the priority that toMap exports.
	@Deprecated
	@Column(name = "priority_id", insertable = true, updatable = true)
	public Long getPriorityId() {
		return priorityId;
	}

	@Deprecated
	public void setPriorityId(Long priorityId) {
		this.priorityId = priorityId;
	}
	
	@Column(name = "artifact_priority_id", insertable = true, updatable = true)
	public Long getArtifactPriorityId() {
		return artifactPriorityId;
	}

	public void setArtifactPriorityId(Long artifactPriorityId) {
		this.artifactPriorityId = artifactPriorityId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name = "artifact_priority_id", insertable = false, updatable = false)
	public ArtifactPriority getArtifactPriority() {
		return artifactPriority;
	}

	public void setArtifactPriority(ArtifactPriority artifactPriority) {
		this.artifactPriority = artifactPriority;
	}

	@Column(name = "owner_id", insertable = true, updatable = true)
	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	// The owner is read only through owner_id; toMap exports it under the "reporter" keys.
	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name = "owner_id", insertable = false, updatable = false)
	public User getOwner() {
		return owner;
	}

	public void setOwner(User user) {
		this.owner = user;
	}

	@Column(name = "assignee_id", insertable = true, updatable = true)
	public Long getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(Long assigneeId) {
		this.assigneeId = assigneeId;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name = "assignee_id", insertable = false, updatable = false)
	public User getAssignee() {
		return assignee;
	}

	public void setAssignee(User user) {
		this.assignee = user;
	}

	@Column(name = "due_date", updatable = true, insertable = true)
	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	@Column(name = "estimated_effort", updatable = true, insertable = true)
	public Long getEstimatedEffort() {
		return estimatedEffort;
	}

	public void setEstimatedEffort(Long estimatedEffort) {
		this.estimatedEffort = estimatedEffort;
	}

	@Column(name = "remaining_effort", updatable = true, insertable = true)
	public Long getRemainingEffort() {
		return remainingEffort;
	}

	public void setRemainingEffort(Long remainingEffort) {
		this.remainingEffort = remainingEffort;
	}

	@Column(name = "actual_effort", updatable = true, insertable = true)
	public Long getActualEffort() {
		return actualEffort;
	}

	public void setActualEffort(Long actualEffort) {
		this.actualEffort = actualEffort;
	}

	// Writes and reads artifact_release directly, with artifact_id pointing here and release_id
	// pointing at ProjectRelease; PERSIST and MERGE cascade into the releases.
	@ManyToMany(cascade = { CascadeType.PERSIST, CascadeType.MERGE } , fetch = FetchType.LAZY)
	@JoinTable(name = "artifact_release",
			joinColumns = @JoinColumn(name = "artifact_id"),
			inverseJoinColumns = @JoinColumn(name = "release_id"))
	public List<ProjectRelease> getReleases() {
		return releases;
	}

	public void setReleases(List<ProjectRelease> releases) {
		this.releases = releases;
	}

	// Maps the same artifact_release table, seen from the ArtifactRelease side through its
	// artifactId field, so the is_affected flag stays reachable; this side owns no rows.
	@OneToMany(fetch=FetchType.LAZY, mappedBy="artifactId")
	public List<ArtifactRelease> getArtifactReleases() {
		return artifactReleases;
	}
	
	public void setArtifactReleases(List<ArtifactRelease> artifactRelease) {
		this.artifactReleases = artifactRelease; 
	}

	// Builds a new HashMap on each call from the id columns and plain values; referenced entities
	// are touched only for owner and assignee, and a lazy proxy is loaded at that point.
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> artifact = new HashMap<String, Object>();
		artifact.put("id", this.getId());
		artifact.put("artifactKey", this.getArtifactKey());
		artifact.put("summary", this.getSummary());
		artifact.put("artifactStatusId", this.getArtifactStatusId());
		artifact.put("artifactTypeId", this.getArtifactTypeId());
		artifact.put("artifactPriorityId", this.getArtifactPriorityId());
		artifact.put("dueDate", this.getDueDate());
		// The owner id goes out as "reporterId", so readers of the map see the reporter name, not
		// the owner name.
		artifact.put("reporterId", this.getOwnerId());
		artifact.put("assigneeId", this.getAssigneeId());
		// These three read the fields directly instead of the getters, and give the same values.
		artifact.put("estimatedEffort", estimatedEffort);
		artifact.put("remainingEffort", remainingEffort);
		artifact.put("actualEffort", actualEffort);
		
		// A missing owner still puts both reporter keys, with null values, so readers always find
		// them in the map.
		User usr = this.getOwner();
		if (usr != null) {
			artifact.put("reporterName", usr.getUsername());
		} else {
			artifact.put("reporterName", null);
		}

		if (usr != null) {
			// "reporterFullName" holds only the value of getFirstName().
			artifact.put("reporterFullName", usr.getFirstName());
		} else {
			artifact.put("reporterFullName", null);
		}
		
		usr = this.getAssignee();
		if (usr != null) {
			artifact.put("assigneeName", usr.getUsername());
			// Unlike the owner, the whole assignee User object goes into the map next to its
			// username, under "assignee".
			artifact.put("assignee", usr);
		} else {
			artifact.put("assigneeName", null);
			artifact.put("assignee", null);
		}
		
		artifact.put("createdAt", this.getCreatedAt());
		return artifact;
	}

	// @Transient keeps these three interface methods from being mapped as columns; the string
	// value is the summary and the value is the artifact key.
	@Override
	@Transient
	public String getEntityStringValue() {
		return this.getSummary();
	}

	@Override
	@Transient
	public String getEntityValue() {
		return this.getArtifactKey();
	}

	@Override
	@Transient
	public String getEntityVersion() {
		// Artifacts carry no version, so null is returned for it.
		return null;
	}
}
