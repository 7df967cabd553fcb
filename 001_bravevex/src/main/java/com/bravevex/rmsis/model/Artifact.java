/*
 * Maps one row of the artifact table through JPA and converts it to a plain map for callers that
 * need loose key/value data. Status, type, priority and owner each appear twice: as a writable
 * Long id column and as a ManyToOne object on the same column. The object side is marked
 * insertable=false and updatable=false, so only the id setters decide what is stored. toArray
 * flattens the entity into a map that holds the raw reference ids and the owner's username, not
 * nested objects.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="artifact")
public class Artifact extends BaseEntity implements ToArrayMethod {

	private String artifactKey;
	private String summary;
	private Long artifactStatusId;
	private ArtifactStatus artifactStatus;
	private Long artifactTypeId;
	private ArtifactType artifactType;
	private Long priorityId;
	private Priority priority;
	private Long ownerId;
	private User owner;

	@Column(name="artifact_key", length=255)
	public String getArtifactKey() {
		return artifactKey;
	}

	public void setArtifactKey(String key) {
		this.artifactKey = key;
	}

	@Column(name="summary", length=65535)
	@Lob
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		// A blank summary is stored as null, not as whitespace. For example, "   " becomes null,
		// while " a " is kept as it is, without trimming.
		if(summary != null && summary.trim().equals("")){
			summary = null;
		}
		this.summary = summary;
	}

	/**
	 * This id column is the writable side of artifact_status_id. To change an artifact's status,
	 * set this id; calling setArtifactStatus alone does not change the stored column.
	 */
	@Column(name="artifact_status_id", insertable=true, updatable=true)
	public Long getArtifactStatusId() {
		return artifactStatusId;
	}

	public void setArtifactStatusId(Long artifactStatusId) {
		this.artifactStatusId = artifactStatusId;
	}

	/**
	 * This side is read-only on the shared column and is filled in from artifactStatusId when the
	 * entity loads. CascadeType.PERSIST means a new, unsaved ArtifactStatus set here is persisted
	 * along with the artifact.
	 */
	@ManyToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="artifact_status_id", insertable=false, updatable=false)
	public ArtifactStatus getArtifactStatus() {
		return artifactStatus;
	}

	public void setArtifactStatus(ArtifactStatus artifactStatus) {
		this.artifactStatus = artifactStatus;
	}

	@Column(name="artifact_type_id", insertable=true, updatable=true)
	public Long getArtifactTypeId() {
		return artifactTypeId;
	}

	public void setArtifactTypeId(Long artifactTypeId) {
		this.artifactTypeId = artifactTypeId;
	}

	@ManyToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="artifact_type_id", insertable=false, updatable=false)
	public ArtifactType getArtifactType() {
		return artifactType;
	}

	public void setArtifactType(ArtifactType artifactType) {
		this.artifactType = artifactType;
	}

	@Column(name="priority_id", insertable=true, updatable=true)
	public Long getPriorityId() {
		return priorityId;
	}

	public void setPriorityId(Long priorityId) {
		this.priorityId = priorityId;
	}

	@ManyToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="priority_id", insertable=false, updatable=false)
	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	@Column(name="owner_id", insertable=true, updatable=true)
	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	@ManyToOne(cascade=CascadeType.PERSIST)
    @JoinColumn(name="owner_id", insertable=false, updatable=false)
	public User getOwner() {
		return owner;
	}

	public void setOwner(User user) {
		this.owner = user;
	}

	/* (non-Javadoc)
	 * @see com.bravevex.ToArrayMethod#toArray()
	 */
	@Override
	public Map toArray() {
		// The map uses the key names below, and callers read it by those keys, so renaming a key
		// changes the output shape. Status, type and priority are given as ids only, with no
		// names.
		Map artifact = new HashMap();

		artifact.put("id", this.getId());
		artifact.put("artifactKey", this.getArtifactKey());
		artifact.put("summary", this.getSummary());
		artifact.put("artifactStatusId", this.getArtifactStatusId());
		artifact.put("artifactTypeId", this.getArtifactTypeId());
		artifact.put("priorityId", this.getPriorityId());
		User owner = this.getOwner();
        // The "owner" key is always present. It holds null when no owner is loaded, so callers see
        // null rather than a missing key.
        if(owner!=null) {
            artifact.put("owner", owner.getUsername());
        } else {
            artifact.put("owner", null);
	    }
		artifact.put("createdAt", this.getCreatedAt());

		return artifact;
	}
}
