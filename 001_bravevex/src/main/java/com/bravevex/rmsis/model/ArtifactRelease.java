/*
 * Links one artifact to one project release as a JPA row in artifact_release, with an affected
 * flag. The artifact_id and release_id columns are written through the plain Long id properties,
 * while the two ManyToOne associations read those same columns without writing them. toArray
 * exports the row's ids as a map.
 */
package com.bravevex.rmsis.model;

import com.bravevex.ToArrayMethod;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="artifact_release")
public class ArtifactRelease extends BaseEntity implements ToArrayMethod {

	/**
	 * The only writable mapping of artifact_id, so set this id to change which artifact the row
	 * points to.
	 */
	private Long artifactId;
	private Long releaseId;
	/**
	 * Defaults to false; the Boolean accessors box and unbox it, so the setter needs a non-null
	 * value.
	 */
	private boolean isAffected = false;
	
	/**
	 * Loaded through artifact_id, but setting only this object leaves the stored id unchanged
	 * because its join column is neither insertable nor updatable; the PERSIST cascade saves a new
	 * Artifact along with this row.
	 */
	private Artifact artifact;
	private ProjectRelease release;

	@Column(name="artifact_id")
	public Long getArtifactId() {
		return artifactId;
	}
	public void setArtifactId(Long artifactId) {
		this.artifactId = artifactId;
	}
	
	@Column(name="release_id", insertable=true, updatable=true)
	public Long getReleaseId() {
		return releaseId;
	}
	public void setReleaseId(Long releaseId) {
		this.releaseId = releaseId;
	}	
	
	@ManyToOne(cascade={CascadeType.PERSIST})	
	@JoinColumn(name="artifact_id", insertable=false, updatable=false)
	public Artifact getArtifact() {
		return artifact;
	}
	public void setArtifact(Artifact artifact) {
		this.artifact = artifact;
	}

	@ManyToOne(cascade={CascadeType.PERSIST})	
	@JoinColumn(name="release_id", insertable=false, updatable=false)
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
	

	@Override
	public Map toArray() {
		Map artifactReleaseMap = new HashMap();
		artifactReleaseMap.put("id", getId());
		artifactReleaseMap.put("artifactId", getArtifactId());
		artifactReleaseMap.put("releaseId", getReleaseId());
		
		return artifactReleaseMap;
	}
}
