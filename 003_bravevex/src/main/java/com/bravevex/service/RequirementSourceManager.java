/*
 * Declares the service contract for requirement sources within a project: filtered listing with a
 * matching count, creation, an update that takes both the new and previous name, bulk deletion,
 * and id-keyed lookups, layered over the generic operations of GenericManager keyed by Long.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementSource;

import java.util.List;
import java.util.Map;

public interface RequirementSourceManager extends GenericManager<RequirementSource, Long> {
	public List<RequirementSource> getByProjectId(Long projectId, Map<String, Object> filterMap) throws RMsisException;
	/**
	 * Takes the same project id and filter map as getByProjectId, so the two can be called
	 * together to report a filtered list and its size.
	 */
	public Integer getCountByProjectId(Long projectId, Map<String, Object> filterMap) throws RMsisException;
	public RequirementSource createSource(Long projectId, String name, String summary) throws RMsisException;
	public RequirementSource updateSource(Long sourceId, Long projectId, String name, String oldName) throws RMsisException;
	public void deleteSources(List<Long> sourceIdsToDelete)	throws RMsisException;
	public List<RequirementSource> getByIds(List<Long> sourceIds);
	public Map<Long, RequirementSource> getIdRequirementSourceHashMapByProjectId(Long projectId) throws RMsisException;
	public Map<Long, String> getIdRequirementSourceNameHashMapByProjectId(Long projectId) throws RMsisException;
}
