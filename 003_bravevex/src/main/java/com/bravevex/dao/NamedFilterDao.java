/*
 * Data access for named filters saved per project and table. It covers lookup by project, name and
 * table, a grouped map by table names, and delete. Its save-or-update call carries a visibility
 * flag, a filter id, the visible columns and a result map.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.NamedFilter;

import java.util.List;
import java.util.Map;

public interface NamedFilterDao extends BaseDao<NamedFilter, Long> {
	void deleteNamedFilter(Long namedFilterId) throws RMsisException;
	NamedFilter getByProjectIdAndName(Long projectId, String filterName, String tableName) throws RMsisException;
	Map getNamedFilterMapByTableName(Long projectId, List<String> tableNames) throws RMsisException;
	NamedFilter saveOrUpdateNamedFilter(Long projectId, Long namedFilterId, String name, String description, boolean isPublic, Long filterId, String tableName, List<String> visibleColumns, Map result) throws RMsisException;
}
