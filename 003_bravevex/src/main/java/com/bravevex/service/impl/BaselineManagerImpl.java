/*
 * Serves baselines for projects. Most methods hand their arguments to the BaselineDao, covering
 * creation, update, deletion and undeletion, commit state, and lookups by project, name or
 * requirement. The two map builders at the end are the only logic done here. They turn Baseline
 * objects into maps through toMap and merge optional extra entries.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.BaselineDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.service.BaselineManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

public class BaselineManagerImpl extends GenericManagerImpl<Baseline, Long> implements BaselineManager {

	private final BaselineDao baselineDao;

	public BaselineManagerImpl(BaselineDao baselineDao) {
		super(baselineDao);
		this.baselineDao = baselineDao;
	}

	public void commitBaseline(Long baselineId) {
		baselineDao.commitBaseline(baselineId);
	}

	public Baseline create(Long projectId, String name, String description) throws RMsisException {
		return baselineDao.create(projectId, name, description);
	}

	public List<Baseline> deleteBaselines(Long projectId, List<Long> baselineIds) throws RMsisException {
		return baselineDao.deleteBaselines(projectId, baselineIds);
	}

	public Baseline getBaselineByName(Long projectId, String blName) {
		return baselineDao.getBaselineByName(projectId, blName);
	}

	public List<Baseline> getBaselinesByProjectId(Long projectId) throws RMsisException {
		return baselineDao.getBaselinesByProjectId(projectId);
	}

	/**
	 * Passes the filter map and addPaginator flag through; the overload above takes only the
	 * project id.
	 */
	public List<Baseline> getBaselinesByProjectId(Long projectId, Map filter, boolean addPaginator) throws RMsisException {
		return baselineDao.getBaselinesByProjectId(projectId, filter, addPaginator);
	}

	public Integer getBaselinesCountByProjectId(Long projectId, Map filter) throws RMsisException {
		return baselineDao.getBaselinesCountByProjectId(projectId, filter);
	}

	public List<Baseline> getByRequirementId(Long requirementId) throws RMsisException {
		return baselineDao.getByRequirementId(requirementId);
	}

	public Map<Long,Baseline> getIdBaselineHashMap(Long projectId) throws RMsisException {
		return baselineDao.getIdBaselineHashMap(projectId);
	}

	public Map<Long,String> getIdNameHashByProjectId(Long projectId) throws RMsisException {
		return baselineDao.getIdNameHashByProjectId(projectId);
	}

	/**
	 * Takes a raw Collection and declares Spring's DataAccessException, both matching the DAO call
	 * it forwards to.
	 */
	public void saveOrUpdateAll(Collection collection) throws DataAccessException {
		baselineDao.saveOrUpdateAll(collection);
	}

	public List<Baseline> unDeleteBaselines(Long projectId, List<Long> baselineIds) throws RMsisException {
		return baselineDao.unDeleteBaselines(projectId, baselineIds);
	}

	public void uncommitBaseline(Long id) {
		baselineDao.uncommitBaseline(id);
	}

	public Baseline updateBaseline(Long projectId, Long baselineId, String name, String description) throws RMsisException {
		return baselineDao.updateBaseline(projectId, baselineId, name, description);
	}

	public Map<String, Object> getBaselineMap(Baseline baseline, Map<String, Object> extra) {
		// Extra entries are put into the map toMap returned, so a key present in both takes the
		// value from extra.
		Map<String, Object> map = baseline.toMap();
		// A null extra leaves the map exactly as toMap produced it.
		if (extra != null) {
			map.putAll(extra);
		}
		return map;
	}

	public List<Map<String, Object>> getBaselinesMap(Long projectId, List<Baseline> baselines) {
		// Converts each baseline in list order with no extra entries; an empty list gives an empty
		// result.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Baseline baseline : baselines) {
			list.add(getBaselineMap(baseline, null));
		}
		return list;
	}
}
