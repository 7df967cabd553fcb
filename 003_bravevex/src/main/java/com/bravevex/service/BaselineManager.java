/*
 * Service contract for Baseline entities. It covers create, update, delete and undelete by id
 * list, commit and uncommit, and queries that return lists, counts, id-keyed maps and map views.
 * Most operations that take a project id also declare RMsisException.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Baseline;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

public interface BaselineManager extends GenericManager<Baseline, Long> {
	void commitBaseline(Long baselineId);

	Baseline create(Long projectId, String name, String description) throws RMsisException;

	List<Baseline> deleteBaselines(Long projectId, List<Long> baselineIds) throws RMsisException;

	Baseline getBaselineByName(Long projectId, String blName);

	/**
	 * Takes an extra String-keyed map along with the baseline and returns a String-keyed map.
	 */
	Map<String, Object> getBaselineMap(Baseline baseline, Map<String, Object> extra);

	List<Baseline> getBaselinesByProjectId(Long projectId) throws RMsisException;

	/**
	 * This overload takes a filter map and a boolean flag, and the count query takes the same
	 * project id and filter.
	 */
	List<Baseline> getBaselinesByProjectId(Long projectId, Map filter, boolean addPaginator) throws RMsisException;

	Integer getBaselinesCountByProjectId(Long projectId, Map filter) throws RMsisException;

	List<Map<String, Object>> getBaselinesMap(Long projectId, List<Baseline> baselines);

	List<Baseline> getByRequirementId(Long requirementId) throws RMsisException;

	Map<Long,Baseline> getIdBaselineHashMap(Long projectId) throws RMsisException;

	Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException;

	/**
	 * Declares Spring's unchecked DataAccessException rather than RMsisException.
	 */
	void saveOrUpdateAll(Collection collection) throws DataAccessException;

	List<Baseline> unDeleteBaselines(Long projectId, List<Long> baselineIds) throws RMsisException;

	void uncommitBaseline(Long id);

	Baseline updateBaseline(Long projectId, Long baselineId, String name, String description) throws RMsisException;
}
