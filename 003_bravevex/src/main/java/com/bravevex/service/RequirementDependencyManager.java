/*
 * Declares the service operations on RequirementDependency records keyed by Long. Each record
 * links a requirement id to a dependency id with an Integer state. Single pairs are handled by id
 * pair, and bulk work goes through Collections of requirement or dependency ids.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementDependency;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.bravevex.service.GenericManager;

public interface RequirementDependencyManager extends GenericManager<RequirementDependency, Long> {
	/**
	 * The Integer state is stored with the pair, and createIfNotExists below takes the same three
	 * arguments.
	 */
	public RequirementDependency create(Long requirementId, Long dependencyId, Integer state) throws RMsisException;
	public RequirementDependency createIfNotExists(Long requirementId, Long dependencyId, Integer state) throws RMsisException;
	public RequirementDependency get(Long requirementId, Long dependencyId) throws RMsisException;
    public void remove(Long requirementId, Long dependencyId) throws RMsisException;
	public List<RequirementDependency> getByRequirementId(Long requirementId) throws RMsisException;
	/**
	 * Unlike the inherited save, this overload takes an extra Integer caller argument.
	 */
	public RequirementDependency save(RequirementDependency requirementDependency, Integer caller);
	public List<RequirementDependency> getByRequirementIdsAndDependencyIds(Collection<Long> requirementIds, Collection<Long> dependencyIds)  throws RMsisException;
	public void deleteAll(Collection<RequirementDependency> requirementDependencies) throws RMsisException;
	public void removeAllByRequirementIds(Collection<Long> requirementIds) throws RMsisException;
	public void saveOrUpdateAll(Collection<RequirementDependency> requirementDependencies);
	public List<RequirementDependency> getByRequirementIds(Collection<Long> requirementIds);
	/**
	 * Reads the link in one direction: from requirement ids to the ids they depend on. The next
	 * method goes from dependency ids back to their dependents.
	 */
	public List<Long> getDependencyIdsByRequirementIds(Collection<Long> requirementIds);
	public List<Long> getDependentIdsByDependencyIds(Collection<Long> dependencyIds);
	/**
	 * Narrows the given requirement ids to those on one side of a link, with the next method
	 * covering the other side.
	 */
	public List<Long> filterRequirementIdsHavingDependencies(Collection<Long> requirementIds);
	public List<Long> filterRequirementIdsHavingDependents(Collection<Long> requirementIds);
	public List<RequirementDependency> getByDependencyIds(Collection<Long> dependencyIds);
	/**
	 * The ohash map pairs Long ids used when copying links for the old requirement ids. Three
	 * Booleans select responsibility, dependency and association relations.
	 */
	public void copyRequirementDependencies(List<Long> oldRequirementIds, Map<Long, Long> ohash, Boolean relateResponsibility, Boolean relateDependency, Boolean relateAssociation);
	/**
	 * Count and list methods come in pairs sharing a Map<String,Object> filter, so a filter change
	 * should be applied to both.
	 */
	public Integer getDependencyByFilterCount(Long requirementId, Map<String, Object> filter);
	public List<RequirementDependency> getDependencyByFilter(Long requirementId, Map<String, Object> filter) throws RMsisException;
    public Integer getDependentByFilterCount(Long requirementId, Map<String, Object> filter);
    public List<RequirementDependency> getDependentByFilter(Long requirementId, Map<String, Object> filter) throws RMsisException;
    /**
     * Removes by the records' own ids, unlike remove(requirementId, dependencyId) above.
     */
    public void remove(List<Long> requirementDependencyIds);

}
