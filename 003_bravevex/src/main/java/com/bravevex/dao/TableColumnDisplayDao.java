/*
 * Declares a BaseDao contract for TableColumnDisplay settings addressed by table name and column
 * name within a project, and in some members by a user id or a filter id.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TableColumnDisplay;

import java.util.List;
import java.util.Map;

public interface TableColumnDisplayDao extends BaseDao<TableColumnDisplay, Long> {
	List<TableColumnDisplay> cloneWithNewFilterId(List<TableColumnDisplay> tcds, Long filterId) throws RMsisException;
	void deleteByFilterId(Long filterId) throws RMsisException;
	/**
	 * The only member here that declares no RMsisException.
	 */
	void deleteByTableNameAndUser(Long userId, String tableName, Long projectId);
	void deleteCurrentTableColumnDisplay(String tableName, Long projectId) throws RMsisException;
	List<TableColumnDisplay> get(List<String> tableNames, Long projectId) throws RMsisException;
	List<TableColumnDisplay> get(String tableName, Long projectId) throws RMsisException;
	List<TableColumnDisplay> getByTableNameAndFilterId(String tableName, Long filterId) throws RMsisException;
	boolean isColumnVisible(Long projectId, String tableName, String columnName) throws RMsisException;
	/**
	 * widthMap carries Integer widths under String keys; both the new sortOrder and the previous
	 * oldSortOrder are passed in.
	 */
	TableColumnDisplay updateIfNotExists(String tableName, String columnName, Boolean isVisible, Map<String,Integer> widthMap, Integer sortOrder, Integer oldSortOrder, Long projectId) throws RMsisException;
	/**
	 * Same as the overload above with a leading userId.
	 */
	TableColumnDisplay updateIfNotExists(Long userId, String tableName, String columnName, Boolean isVisible, Map<String,Integer> widthMap, Integer sortOrder, Integer oldSortOrder, Long projectId) throws RMsisException;
}
