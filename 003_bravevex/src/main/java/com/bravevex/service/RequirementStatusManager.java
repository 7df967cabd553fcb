/*
 * Declares the service contract for requirement statuses: lookups by id and name, creation with
 * action-state, end-state and order attributes, colour updates and option deletion. Many read
 * methods take a lightWeight flag whose meaning is left to the implementation.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface RequirementStatusManager extends GenericManager<RequirementStatus, Long> {
	public List<RequirementStatus> getRequirementStatusList(boolean lightWeight);
	public Long getDefaultRequirementStatusId(boolean lightWeight);
	public Long getIdByName(String name, boolean lightWeight);
	public RequirementStatus getByName(String name, boolean lightWeight);
	public RequirementStatus create(String name, boolean actionState, boolean endState, int order);
	/**
	 * createIfNotExists and updateIfNotExists share create's parameter list, so each receives the
	 * full attribute set rather than a partial change.
	 */
	public RequirementStatus createIfNotExists(String name, boolean actionState, boolean endState, int order);
	public RequirementStatus updateIfNotExists(String name, boolean actionState, boolean endState, int order);
	public Map<String, Long> getNameIdHash(boolean lightWeight);
	public Map<Long, String> getIdNameHash(boolean lightWeight);
	public String getNameById(Long id);
	/**
	 * The bulk flag on getIdsByNames, getByNames and upsurt is passed by the caller alongside the
	 * names; these three, unlike the lightWeight lookups, declare RMsisException.
	 */
	public List<Long> getIdsByNames(List<String> names, boolean bulk) throws RMsisException;
	public List<RequirementStatus> getByNames(List<String> names, boolean bulk) throws RMsisException;
	public void initializeColors();
	public RequirementStatus upsurt(Long releaseId, String name, boolean bulk) throws RMsisException;
	public RequirementStatus updateColor(Long id, String color) throws RMsisException;
	/**
	 * Takes explicit ids together with a filter map and a selectAll flag, and returns a map of
	 * named results rather than nothing.
	 */
	public Map<String, Object> deleteOptions(List<Long> ids, Map<String, Object> filterMap, Boolean selectAll) throws RMsisException;
	public List<Long> getCustomStatusIds(boolean lightWeightStatus);
	public List<Long> getAllIds(boolean lightWeightStatus);
	public Collection<RequirementStatus> getFullRequirementStatusList(boolean lightWeightStatus);
}
