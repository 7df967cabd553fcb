/*
 * Data access for named release statuses. It offers create-if-absent, name and id lookups, maps in
 * both directions, and a default status returned either as an entity or as an id.
 */
package com.bravevex.dao;

import com.bravevex.rmsis.model.ReleaseStatus;

import java.util.Map;

public interface ReleaseStatusDao extends BaseDao<ReleaseStatus, Long> {
	ReleaseStatus create(String name);
	ReleaseStatus createIfNotExists(String name);
	ReleaseStatus getByName(String name);
	ReleaseStatus getDefaultReleaseStatus();
	Long getDefaultReleaseStatusId();
	Long getIdByName(String name);
	Map<Long,String> getIdNameHash();
	String getNameById(Long id);
	Map<String,Long> getNameIdHash();
}
