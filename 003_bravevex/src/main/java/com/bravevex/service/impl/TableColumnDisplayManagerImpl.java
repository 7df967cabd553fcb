/*
 * Stores which table columns are shown, with widths and sort order, for projects, users and named
 * filters, through the TableColumnDisplayDao from the constructor. Most methods forward to the DAO
 * unchanged. Two methods copy layouts between a named filter and the current layout:
 * saveNamedFilterColumnDisplay stores a table's current rows under a filter id, and
 * saveCurrentColumnDisplayByFilterId loads a filter's rows back as the current user's rows.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.TableColumnDisplayDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.TableColumnDisplay;
import com.bravevex.service.TableColumnDisplayManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class TableColumnDisplayManagerImpl extends GenericManagerImpl<TableColumnDisplay, Long> implements TableColumnDisplayManager {

	private final TableColumnDisplayDao tableColumnDisplayDao;

	/**
	 * Supplies the user id stamped on copies in saveCurrentColumnDisplayByFilterId; it is injected
	 * into the field, so it is set only after construction.
	 */
	@Autowired
	private SecurityHelper security;

	public TableColumnDisplayManagerImpl(TableColumnDisplayDao tableColumnDisplayDao) {
		super(tableColumnDisplayDao);
		this.tableColumnDisplayDao = tableColumnDisplayDao;
	}

	public void deleteByFilterId(Long filterId) throws RMsisException {
		tableColumnDisplayDao.deleteByFilterId(filterId);
	}

	public void deleteByTableNameAndUser(Long userId, String tableName, Long projectId) {
		tableColumnDisplayDao.deleteByTableNameAndUser(userId, tableName, projectId);
	}

	public List<TableColumnDisplay> get(List<String> tableNames, Long projectId) throws RMsisException {
		return tableColumnDisplayDao.get(tableNames, projectId);
	}

	public List<TableColumnDisplay> getByTableNameAndFilterId(String tableName, Long filterId) throws RMsisException {
		return tableColumnDisplayDao.getByTableNameAndFilterId(tableName, filterId);
	}

	public boolean isColumnVisible(Long projectId, String tableName, String columnName) throws RMsisException {
		return tableColumnDisplayDao.isColumnVisible(projectId, tableName, columnName);
	}

	public TableColumnDisplay updateIfNotExists(String tableName, String columnName, Boolean isVisible, Map<String,Integer> widthMap, Integer sortOrder, Integer oldSortOrder, Long projectId) throws RMsisException {
		return tableColumnDisplayDao.updateIfNotExists(tableName, columnName, isVisible, widthMap, sortOrder, oldSortOrder, projectId);
	}

	public void saveCurrentColumnDisplayByFilterId(String tableName, Long filterId, Long projectId) throws RMsisException {
		// The delete runs before the copies are saved, so the filter's rows replace the current
		// ones instead of adding to them; when the filter has no rows, the loop saves an empty
		// list and nothing is put back.
		tableColumnDisplayDao.deleteCurrentTableColumnDisplay(tableName, projectId);
		List<TableColumnDisplay> current = new ArrayList<TableColumnDisplay>();
		for (TableColumnDisplay tcd : tableColumnDisplayDao.getByTableNameAndFilterId(tableName, filterId)) {
			TableColumnDisplay copy = (TableColumnDisplay) tcd.clone();
			// Clearing the filter id and setting user and project turns each clone into a
			// current-layout row, while the filter's own rows stay as they were.
			copy.setFilterId(null);
			copy.setUserId(security.getUserId());
			copy.setProjectId(projectId);
			current.add(copy);
		}
		tableColumnDisplayDao.saveOrUpdateAll(current);
	}

	public void saveNamedFilterColumnDisplay(String tableName, Long filterId, Long projectId) throws RMsisException {
		// Deleting the filter's rows first means each save replaces what the filter held instead
		// of piling copies under the same filter id.
		tableColumnDisplayDao.deleteByFilterId(filterId);
		tableColumnDisplayDao.cloneWithNewFilterId(tableColumnDisplayDao.get(tableName, projectId), filterId);
	}

	/**
	 * Calls the DAO's eight-argument form with userId first and null last, whereas the overload
	 * above uses a seven-argument form that ends in projectId.
	 */
	public TableColumnDisplay updateIfNotExists(Long userId, String tableName, String columnName, Boolean isVisible, Map<String, Integer> widthMap, Integer sortOrder, Integer oldSortOrder) throws RMsisException {
		return tableColumnDisplayDao.updateIfNotExists(userId, tableName, columnName, isVisible, widthMap, sortOrder, oldSortOrder, null);
	}

	public List<TableColumnDisplay> get(String tableName, Long projectId) throws RMsisException {
		return tableColumnDisplayDao.get(tableName, projectId);
	}
}
