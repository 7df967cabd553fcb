/*
 * Entity for one row of the artifact_release link table, pairing an artifact with a project
 * release and marking whether that release is affected. As in Artifact, each link is held both as
 * a writable id column and as a read-only lazy entity on the same column. toMap exports only the
 * ids.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "artifact_release")
public class ArtifactRelease extends BaseEntityImpl implements EntityMap {

	private Long artifactId;
	private Long releaseId;
	/**
	 * A primitive, so a new link counts as not affected until set; setIsAffected(null) throws
	 * NullPointerException on unboxing.
	 */
	private boolean isAffected = false;
	private Artifact artifact;
	private ProjectRelease release;

	public ArtifactRelease() {
	}

	@Column(name = "artifact_id")
	public Long getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(Long artifactId) {
		this.artifactId = artifactId;
	}

	@Column(name = "release_id", insertable = true, updatable = true)
	public Long getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Long releaseId) {
		this.releaseId = releaseId;
	}

	/**
	 * artifact_id is written through getArtifactId, so this join is read-only; the same holds for
	 * release_id below.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name = "artifact_id", insertable = false, updatable = false)
	public Artifact getArtifact() {
		return artifact;
	}

	public void setArtifact(Artifact artifact) {
		this.artifact = artifact;
	}

	@ManyToOne(fetch = FetchType.LAZY, cascade={CascadeType.PERSIST})
	@JoinColumn(name = "release_id", insertable = false, updatable = false)
	public ProjectRelease getRelease() {
		return release;
	}

	public void setRelease(ProjectRelease release) {
		this.release = release;
	}
	
	@Column(name="is_affected")
	public Boolean getIsAffected() {
		return isAffected;
	}

	public void setIsAffected(Boolean isAffected) {
		this.isAffected = isAffected;
	}

	/**
	 * Only id, artifactId and releaseId go into the map; isAffected and the joined entities are
	 * left out.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> artifactReleaseMap = new HashMap<String, Object>();
		artifactReleaseMap.put("id", this.getId());
		artifactReleaseMap.put("artifactId", this.getArtifactId());
		artifactReleaseMap.put("releaseId", this.getReleaseId());
		return artifactReleaseMap;
	}
}
