/*
 * Data access for requirement sources scoped to a project. It covers create, update, delete by id
 * list, filtered listing with a count, and fetch by ids. It also builds maps from id to source or
 * to source name.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementSource;

import java.util.List;
import java.util.Map;

public interface RequirementSourceDao extends BaseDao<RequirementSource, Long> {
	RequirementSource createSource(Long projectId, String name, String description) throws RMsisException;
	void deleteSources(List<Long> sourceIds) throws RMsisException;
	List<RequirementSource> getByIds(List<Long> ids);
	List<RequirementSource> getByProjectId(Long projectId, Map filter) throws RMsisException;
	Integer getCountByProjectId(Long projectId, Map filter) throws RMsisException;
	Map<Long,RequirementSource> getIdRequirementSourceHashMapByProjectId(Long projectId) throws RMsisException;
	Map<Long,String> getIdRequirementSourceNameHashMapByProjectId(Long projectId) throws RMsisException;
	RequirementSource updateSource(Long sourceId, Long projectId, String name, String description) throws RMsisException;
}
