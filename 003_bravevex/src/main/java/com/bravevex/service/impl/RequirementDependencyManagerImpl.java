/*
 * Service layer for dependency links between requirements, delegating each method to one
 * RequirementDependencyDao that also backs the GenericManagerImpl superclass. A single link is
 * addressed by a (requirementId, dependencyId) pair. The Dependency-named lookups take requirement
 * ids, and the Dependent-named lookups take dependency ids. Bulk variants accept any Collection,
 * so sets or lists can be passed without copying. Nothing here adds logic, so ordering, duplicates
 * and empty-collection results all come from the DAO.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RequirementDependencyDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.service.RequirementDependencyManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RequirementDependencyManagerImpl extends GenericManagerImpl<RequirementDependency, Long> implements RequirementDependencyManager {

	/**
	 * Same instance given to super, held with its RequirementDependencyDao type for the
	 * link-specific calls.
	 */
	private final RequirementDependencyDao requirementDependencyDao;

	public RequirementDependencyManagerImpl(RequirementDependencyDao requirementDependencyDao) {
		super(requirementDependencyDao);
		this.requirementDependencyDao = requirementDependencyDao;
	}

	/**
	 * state is an Integer code forwarded unchanged; its values are not interpreted in this class.
	 * createIfNotExists takes the same three arguments.
	 */
	public RequirementDependency create(Long requirementId, Long dependencyId, Integer state) throws RMsisException {
		return requirementDependencyDao.create(requirementId, dependencyId, state);
	}

	public RequirementDependency createIfNotExists(Long requirementId, Long dependencyId, Integer state) throws RMsisException {
		return requirementDependencyDao.createIfNotExists(requirementId, dependencyId, state);
	}

	public RequirementDependency get(Long requirementId, Long dependencyId) throws RMsisException {
		return requirementDependencyDao.get(requirementId, dependencyId);
	}

	public void remove(Long requirementId, Long dependencyId) throws RMsisException {
		requirementDependencyDao.remove(requirementId, dependencyId);
	}

	public List<RequirementDependency> getByRequirementId(Long requirementId) throws RMsisException {
		return requirementDependencyDao.getByRequirementId(requirementId);
	}

	/**
	 * The Integer caller argument is forwarded together with the entity and is not examined here.
	 */
	public RequirementDependency save(RequirementDependency requirementDependency, Integer caller) {
		return requirementDependencyDao.save(requirementDependency, caller);
	}

	public List<RequirementDependency> getByRequirementIdsAndDependencyIds(Collection<Long> requirementIds, Collection<Long> dependencyIds) throws RMsisException {
		return requirementDependencyDao.getByRequirementIdsAndDependencyIds(requirementIds, dependencyIds);
	}

	/**
	 * Removal comes in several forms: deleteAll takes loaded entities, while
	 * removeAllByRequirementIds and the id-based remove methods take ids.
	 */
	public void deleteAll(Collection<RequirementDependency> requirementDependencies) throws RMsisException {
		requirementDependencyDao.deleteAll(requirementDependencies);
	}

	public void removeAllByRequirementIds(Collection<Long> requirementIds) throws RMsisException {
		requirementDependencyDao.removeAllByRequirementIds(requirementIds);
	}

	public void saveOrUpdateAll(Collection<RequirementDependency> requirementDependencies) {
		requirementDependencyDao.saveOrUpdateAll(requirementDependencies);
	}

	public List<RequirementDependency> getByRequirementIds(Collection<Long> requirementIds) {
		return requirementDependencyDao.getByRequirementIds(requirementIds);
	}

	public List<Long> getDependencyIdsByRequirementIds(Collection<Long> requirementIds) {
		return requirementDependencyDao.getDependencyIdsByRequirementIds(requirementIds);
	}

	public List<Long> getDependentIdsByDependencyIds(Collection<Long> dependencyIds) {
		return requirementDependencyDao.getDependentIdsByDependencyIds(dependencyIds);
	}

	public List<Long> filterRequirementIdsHavingDependencies(Collection<Long> requirementIds) {
		return requirementDependencyDao.filterRequirementIdsHavingDependencies(requirementIds);
	}

	public List<Long> filterRequirementIdsHavingDependents(Collection<Long> requirementIds) {
		return requirementDependencyDao.filterRequirementIdsHavingDependents(requirementIds);
	}

	public List<RequirementDependency> getByDependencyIds(Collection<Long> dependencyIds) {
		return requirementDependencyDao.getByDependencyIds(dependencyIds);
	}

	/**
	 * ohash is a Long-to-Long map forwarded as given. The three Boolean flags are passed in the
	 * order responsibility, dependency, association, and because they are boxed any of them may be
	 * null.
	 */
	public void copyRequirementDependencies(List<Long> oldRequirementIds, Map<Long, Long> ohash, Boolean relateResponsibility, Boolean relateDependency, Boolean relateAssociation) {
		requirementDependencyDao.copyRequirementDependencies(oldRequirementIds, ohash, relateResponsibility, relateDependency, relateAssociation);
	}

	/**
	 * Each filtered lookup has a count counterpart taking the same requirementId and filter, so
	 * one filter map can serve both a page and its total; only the list versions declare
	 * RMsisException.
	 */
	public Integer getDependencyByFilterCount(Long requirementId, Map<String, Object> filter) {
		return requirementDependencyDao.getDependencyByFilterCount(requirementId, filter);
	}

	public List<RequirementDependency> getDependencyByFilter(Long requirementId, Map<String, Object> filter) throws RMsisException {
		return requirementDependencyDao.getDependencyByFilter(requirementId, filter);
	}

	public Integer getDependentByFilterCount(Long requirementId, Map<String, Object> filter) {
		return requirementDependencyDao.getDependentByFilterCount(requirementId, filter);
	}

	public List<RequirementDependency> getDependentByFilter(Long requirementId, Map<String, Object> filter) throws RMsisException {
		return requirementDependencyDao.getDependentByFilter(requirementId, filter);
	}

	/**
	 * Takes link ids (requirementDependencyIds), not requirement ids. Unlike remove(Long, Long),
	 * it declares no RMsisException.
	 */
	public void remove(List<Long> requirementDependencyIds) {
		requirementDependencyDao.remove(requirementDependencyIds);
	}
}
