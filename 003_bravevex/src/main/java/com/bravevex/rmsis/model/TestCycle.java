/*
 * Maps one row of test_cycle: a named test cycle with build and environment text, start and end
 * timestamps, an editable flag and a link to a project release. The release link is kept as a
 * writable projectReleaseId column plus a read-only ManyToOne association on the same column, so
 * only the id decides what is stored. toArray and toMap return the same map, which flattens the
 * cycle's fields and nests a short summary of the release when one is loaded.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.ToArrayMethod;
import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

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
@Table(name="test_cycle")
public class TestCycle extends NameDescriptionEntityImpl implements ToArrayMethod, EntityMap {

	/**
	 * New cycles start editable, though null can still be set and stored.
	 */
	private Boolean isEditable = true;
	private String versionAndBuild;
	private String environment;
	private Long projectReleaseId;
	private Date startDate;
	private Date endDate;
	private ProjectRelease projectRelease;

	public TestCycle() {
		super();
	}

	@Column(name = "is_editable")	
	public Boolean getIsEditable() {
		return isEditable;
	}

	public void setIsEditable(Boolean isEditable) {
		this.isEditable = isEditable;
	}
	
	@Column(name = "version_and_build", length=255)	
	public String getVersionAndBuild() {
		return versionAndBuild;
	}

	public void setVersionAndBuild(String versionAndBuild) {
		this.versionAndBuild = versionAndBuild;
	}

	@Column(name = "environment", length=255)	
	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	@Column(name = "project_release_id", insertable=true, updatable=true)
	public Long getProjectReleaseId() {
		return projectReleaseId;
	}

	public void setProjectReleaseId(Long projectReleaseId) {
		this.projectReleaseId = projectReleaseId;
	}

	@Column(name = "start_date")
    @Temporal(TemporalType.TIMESTAMP)	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	@Column(name = "end_date")
    @Temporal(TemporalType.TIMESTAMP)
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Setting only projectRelease does not change project_release_id in the database. Cascade
	 * PERSIST saves a new release along with the cycle.
	 */
	@ManyToOne (cascade = CascadeType.PERSIST)
	@JoinColumn (name = "project_release_id", insertable = false, updatable = false)
	public ProjectRelease getProjectRelease() {
		return projectRelease;
	}

	public void setProjectRelease(ProjectRelease projectRelease) {
		this.projectRelease = projectRelease;
	}
	
	@Override
	public Map toArray() {
		Map testCycleMap = new HashMap();
		testCycleMap.put("id", getId());
		testCycleMap.put("name", getName());
		testCycleMap.put("description", getDescription());
		testCycleMap.put("isEditable", getIsEditable());
		testCycleMap.put("versionAndBuild", getVersionAndBuild());
		testCycleMap.put("environment", getEnvironment());
		testCycleMap.put("projectReleaseId", getProjectReleaseId());
		testCycleMap.put("startDate", getStartDate());
		testCycleMap.put("endDate", getEndDate());
		// Uses the field, not the getter. If only projectReleaseId is set, e.g. 12 on an unsaved
		// cycle, this is null and the map has projectReleaseId 12 but no projectRelease key at
		// all, rather than a null entry.
		ProjectRelease pr = this.projectRelease;
		if( null != pr ){
			Map projectReleaseMap = new HashMap();
			projectReleaseMap.put("id", pr.getId());
			projectReleaseMap.put("name", pr.getName());
			projectReleaseMap.put("description", pr.getDescription());
			testCycleMap.put("projectRelease", projectReleaseMap);
		}
		return testCycleMap;
	}

	/**
	 * Gives the same map as toArray, including the nested projectRelease entry.
	 */
	@Override
	public Map<String, Object> toMap() {
		return toArray();
	}

}
