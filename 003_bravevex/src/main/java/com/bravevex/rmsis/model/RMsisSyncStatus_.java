/*
 * JPA static metamodel for RMsisSyncStatus, giving type-checked handles for the last sync time,
 * sync type, sync status and project. A query can, for example, select the row for one project and
 * sync type.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;
import com.bravevex.rmsis.model.enums.SyncStatus;
import com.bravevex.rmsis.model.enums.SyncType;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(value=RMsisSyncStatus.class)
public abstract class RMsisSyncStatus_ extends BaseEntityImpl_ {
	public static volatile SingularAttribute<RMsisSyncStatus, Date> lastSync;
	/**
	 * Only the association is listed for the project; there is no separate id attribute, so
	 * filtering by project id goes through this join.
	 */
	public static volatile SingularAttribute<RMsisSyncStatus, Project> project;
	public static volatile SingularAttribute<RMsisSyncStatus, SyncType> syncType;
	public static volatile SingularAttribute<RMsisSyncStatus, SyncStatus> syncStatus;
	/**
	 * String names matching the typed handles above.
	 */
	public static final String LAST_SYNC = "lastSync";
	public static final String PROJECT = "project";
	public static final String SYNC_TYPE = "syncType";
	public static final String SYNC_STATUS = "syncStatus";

}
