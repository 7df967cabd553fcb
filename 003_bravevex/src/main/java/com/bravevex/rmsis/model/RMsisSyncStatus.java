/*
 * Persistent record of a synchronization run for a project, storing its type, status and the time
 * it last happened. toMap flattens it into a map keyed by property name, giving the project as an
 * id only.
 */
package com.bravevex.rmsis.model;

import com.bravevex.EntityMap;
import com.bravevex.rmsis.model.base.BaseEntityImpl;
import com.bravevex.rmsis.model.enums.SyncStatus;
import com.bravevex.rmsis.model.enums.SyncType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name="rmsis_sync_status")
public class RMsisSyncStatus extends BaseEntityImpl implements EntityMap {
	/**
	 * The mapping annotations on the getters mean JPA reads and writes these fields through the
	 * getters and setters.
	 */
	private Date lastSync;
	private SyncType syncType;
	
	private Project project;
	private SyncStatus syncStatus;
	
	public RMsisSyncStatus(){
	}

	/**
	 * Stored in a column named last_sync_at, not last_sync.
	 */
	@Column(name="last_sync_at")
	public Date getLastSync() {
		return lastSync;
	}

	public void setLastSync(Date lastSync) {
		this.lastSync = lastSync;
	}

	/**
	 * A writable link to the project through project_id, fetched eagerly by default, as is usual
	 * for ManyToOne.
	 */
	@ManyToOne
	@JoinColumn(name="project_id")	
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
	
	@Column(name="sync_type")
	@Enumerated
	public SyncType getSyncType() {
		return syncType;
	}

	public void setSyncType(SyncType syncType) {
		this.syncType = syncType;
	}
	
	/**
	 * Stored by ordinal as well, so the same care applies to the SyncStatus order.
	 */
	@Column(name="sync_status")
	@Enumerated
	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	/**
	 * Builds a new map on each call; the enums are placed as enum objects, not strings.
	 */
	public Map<String, Object> toMap(){
		Map<String, Object> retMap = new HashMap<String, Object>();
		retMap.put("id", getId());
		retMap.put("lastSync", lastSync);
		retMap.put("syncType", syncType);
		
		// projectId is always present as a key, holding null when no project is linked, so callers
		// can tell it apart from a missing key.
		if(project != null){
			retMap.put("projectId", project.getId());
		} else {
			retMap.put("projectId", null);
		}
		
		retMap.put("syncStatus", syncStatus);
		return retMap;
	}
}
