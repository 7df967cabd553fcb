/*
 * Data access for directed links from a requirement to a requirement it depends on. Lookups work
 * in both directions: from requirement ids to their dependencies and from dependency ids to their
 * dependents, returned as rows, id lists, or filtered results with matching counts. It also copies
 * links onto new requirement ids, creates links if absent, and removes them singly, by pair, by id
 * list or by requirement.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementDependency;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface RequirementDependencyDao extends BaseDao<RequirementDependency, Long> {
	/**
	 * The Boolean flags choose whether the dependencies and dependents are copied and whether
	 * links are removed; oldNewIdMap pairs old ids with new ones.
	 */
	void copyRequirementDependencies(List<Long> reqIds, Map<Long,Long> oldNewIdMap, Boolean copyDependency, Boolean copyDependents, Boolean removeLinks);
	RequirementDependency create(Long requirementId, Long dependencyId, Integer eventSourceId) throws RMsisException;
	RequirementDependency createIfNotExists(Long requirementId, Long dependencyId, Integer eventSourceId) throws RMsisException;
	void deleteAll(Collection<RequirementDependency> rds);
	List<Long> filterRequirementIdsHavingDependencies(Collection<Long> requirementIds);
	List<Long> filterRequirementIdsHavingDependents(Collection<Long> dependencyIds);
	RequirementDependency get(Long requirementId, Long dependencyId) throws RMsisException;
	List<RequirementDependency> getByDependencyIds(Collection<Long> dependencyIds);
	List<RequirementDependency> getByRequirementId(Long requirementId) throws RMsisException;
	List<RequirementDependency> getByRequirementIds(Collection<Long> reqIds);
	List<RequirementDependency> getByRequirementIdsAndDependencyIds(Collection<Long> requirementIds, Collection<Long> dependencyIds) throws RMsisException;
	List<RequirementDependency> getDependencyByFilter(Long projectId, Map<String,Object> filter) throws RMsisException;
	Integer getDependencyByFilterCount(Long projectId, Map<String,Object> filter);
	List<Long> getDependencyIdsByRequirementIds(Collection<Long> reqIds);
	List<RequirementDependency> getDependentByFilter(Long projectId, Map<String,Object> filter) throws RMsisException;
	Integer getDependentByFilterCount(Long projectId, Map<String,Object> filter);
	List<Long> getDependentIdsByDependencyIds(Collection<Long> dependencyIds);
	void remove(List<Long> ids);
	void remove(Long requirementId, Long dependencyId) throws RMsisException;
	void removeAllByRequirementIds(Collection<Long> requirementIds) throws RMsisException;
	/**
	 * Like create, this save overload carries an event-source id.
	 */
	RequirementDependency save(RequirementDependency rd, Integer eventSourceId);
}
