/*
 * Stores per-user table column display settings (visibility, widths, sort order) as
 * TableColumnDisplay rows. Each row is either global (no project) or scoped to one project;
 * filter-bound copies are kept apart by a non-null filterId. Reads prefer project rows and fall
 * back to global ones. Settings changes go through updateIfNotExists, which updates the matching
 * row or calls create; both pass widths to setColumnWidth and sort moves to updateSortOrder, which
 * also change the user's other columns of the same table. When a project is given, global rows
 * that need changing are cloned into project rows, so global settings stay as they were.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.TableColumnDisplayDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.TableColumnDisplay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("tableColumnDisplayDao")
public class TableColumnDisplayDaoHibernate extends BaseDaoHibernate<TableColumnDisplay, Long> implements TableColumnDisplayDao {
	
	/**
	 * Source of the current user's id for the methods that take no userId: the shorter
	 * updateIfNotExists overload, isColumnVisible, the table reads and setColumnWidth all call it.
	 */
	@Autowired
	SecurityHelper security;
	
	public TableColumnDisplayDaoHibernate() {
		super(TableColumnDisplay.class);
	}
	
	/**
	 * Applies the widths in widthMap, keyed by column name, to tcd and to the user's other columns
	 * of the same table. Project rows that already exist get their adjusted width in place.
	 * Remaining names fall back to global rows, which are cloned into new project rows when
	 * projectId is set, or edited in place when it is null. Example: widthMap {a=100, b=80} and
	 * project 7 with a row only for a: a gets 100 and is dropped from the map, then the global b
	 * row is copied into project 7 with adjusted width 80. The caller's map is modified.
	 */
	private void setColumnWidth(TableColumnDisplay tcd, String tableName, String columnName, Map<String, Integer> widthMap, Long projectId) throws RMsisException{
		//dont set the column width if it is not sent from client.
			if(widthMap.get(columnName) != null){
				tcd.setWidth(widthMap.get(columnName));
			}

			// This is a live view of the map's keys, so the removals below also shrink the name
			// list used by the later global query.
			Set<String> columnNames = widthMap.keySet();
			
			if(!columnNames.isEmpty()){
					
					Long userId = security.getUserId();
					
					// first check for project entries
					if(projectId != null){
						List<TableColumnDisplay> projectedTCDS = get(userId, tableName, columnNames, projectId);
						if(!projectedTCDS.isEmpty()){
							for(TableColumnDisplay columnDisplay : projectedTCDS){
								String displayColumnName = columnDisplay.getColumnName();
								if(widthMap.get(displayColumnName) != null){
									columnDisplay.setAdjustedWidth(widthMap.get(displayColumnName));
									// Removing handled names keeps the global pass from making a
									// second project row for a column that already has one.
									widthMap.remove(displayColumnName);
								}							
							}
							
							saveOrUpdateAll(projectedTCDS);
						}
					}
					
					if(!widthMap.isEmpty()){
						List<TableColumnDisplay> tcds = get(userId, tableName, columnNames);
						
						if(!tcds.isEmpty()){
							List<TableColumnDisplay> saveableTableColumnDisplays = new ArrayList<TableColumnDisplay>();
							for(TableColumnDisplay columnDisplay : tcds){
								// With a project, tcd's own column is skipped because tcd itself
								// is saved by the caller; cloning its global row here as well
								// would add another project row for the same column.
								if(widthMap.get(columnDisplay.getColumnName()) != null && !(projectId != null && columnDisplay.getColumnName().equals(columnName))){
									if(projectId != null){
										// The global row is left unchanged; the copy carries the
										// width for this project only.
										TableColumnDisplay saveable = (TableColumnDisplay) columnDisplay.clone();
										
										saveable.setProjectId(projectId);
										saveable.setAdjustedWidth((widthMap.get(columnDisplay.getColumnName())));
										saveableTableColumnDisplays.add(saveable);
									}else {
										columnDisplay.setAdjustedWidth(widthMap.get(columnDisplay.getColumnName()));
										saveableTableColumnDisplays.add(columnDisplay);
									}
								} 
							}
							
							if(!saveableTableColumnDisplays.isEmpty()){
								saveOrUpdateAll(saveableTableColumnDisplays);
							}
						}
										
					}					
				}
	}
	
	/**
	 * Inserts a row for a column that has none in the requested scope, and throws INVALID_ARGS
	 * when userId, tableName or columnName is null. With a project, the user's global row for the
	 * column is cloned first, so the new project row inherits its settings and only the given
	 * visibility, width and sort order override them. With no global row, visibility and sort
	 * order are taken from the arguments even when null.
	 */
	private TableColumnDisplay create(Long userId, String tableName, String columnName, 
			Boolean isVisible, Map<String, Integer> widthMap, Integer sortOrder, 
			Integer oldSortOrder, Long projectId) throws RMsisException{
		if(userId != null && tableName != null && columnName != null){
			TableColumnDisplay global = projectId != null ? get(userId, tableName, columnName) : null;
			TableColumnDisplay tcd = global != null ? (TableColumnDisplay) global.clone() : new TableColumnDisplay();
			tcd.setTableName(tableName);
			tcd.setColumnName(columnName);
			tcd.setUserId(userId);
			if(global == null || isVisible != null) tcd.setIsVisible(isVisible);
			if(widthMap != null){
				// setColumnWidth sets only the plain width on tcd, so a clone of a global row also
				// gets the adjusted width here.
				if(global != null && widthMap.get(columnName) != null) tcd.setAdjustedWidth(widthMap.get(columnName));
				setColumnWidth(tcd, tableName, columnName, widthMap, projectId);
			}
			if(global == null || sortOrder != null) tcd.setSortOrder(sortOrder);
			tcd.setProjectId(projectId);
			// The row is saved before the shift so it falls inside the shifted range;
			// updateSortOrder may then move it by one.
			tcd = save(tcd);
			updateSortOrder(userId, tableName, oldSortOrder, sortOrder, projectId);
			// This resets the moved row after the shift. Example: old 5, new 2: rows 2..5 become
			// 3..6, which takes this row from 2 to 3, and this line puts it back at 2.
			if(global == null || sortOrder != null) tcd.setSortOrder(sortOrder);
			
			return save(tcd);
		}else {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}		
	}
	
	/**
	 * Updates the user's row for the column in the given scope (global when projectId is null), or
	 * creates one when none exists. On an existing row, a null argument leaves that setting
	 * unchanged.
	 */
	@Override
	public TableColumnDisplay updateIfNotExists(Long userId, String tableName, String columnName, 
			Boolean isVisible, Map<String, Integer> widthMap, Integer sortOrder, 
			Integer oldSortOrder, Long projectId) throws RMsisException{
		
		TableColumnDisplay tcd;
		if(projectId == null){
			tcd = get(userId, tableName, columnName);
		} else {
			tcd = get(userId, tableName, columnName, projectId);
		}
		
		if(tcd != null){
			if(isVisible != null){
				tcd.setIsVisible(isVisible);
			}
			
			if(widthMap != null){				
				setColumnWidth(tcd, tableName, columnName, widthMap, projectId);
			}
			
			// The shift runs first because tcd still holds its old order inside the range and may
			// be moved with the others; setting its order afterwards puts it at the requested
			// position.
			if(sortOrder != null){
				updateSortOrder(userId, tableName, oldSortOrder, sortOrder, projectId);
				tcd.setSortOrder(sortOrder);
			}
			
			return save(tcd);
		}else {
			return create(userId, tableName, columnName, isVisible, widthMap, sortOrder, oldSortOrder, projectId);
		}		
	}
	
	/**
	 * Returns the user's unfiltered row for the column in the given project, or null; when several
	 * match, the first one returned wins.
	 */
	private TableColumnDisplay get(Long userId, String tableName, String columnName, Long projectId){
		List<TableColumnDisplay> tcds =
				getSessionFactory().getCurrentSession()
									.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and "
									+ "tcd.tableName = :tableName and tcd.columnName=:columnName "
									+ "and tcd.filterId is null and tcd.projectId=:projectId")
							.setParameter("userId", userId)
							.setParameter("tableName", tableName)
							.setParameter("columnName", columnName)
							.setParameter("projectId", projectId)
							.list();
		if(!tcds.isEmpty()){
			return tcds.get(0);
		}
		
		return null;
	}
	
	/**
	 * Bulk form of the project lookup above, for several column names at once.
	 */
	private List<TableColumnDisplay> get(Long userId, String tableName, Collection<String> columnNames, Long projectId){
		return 
				getSessionFactory().getCurrentSession()
									.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and "
											+ "tcd.tableName = :tableName and tcd.columnName in (:columnNames) "
											+ "and tcd.filterId is null and tcd.projectId=:projectId")
							.setParameter("userId", userId)
							.setParameter("tableName", tableName)
							.setParameterList("columnNames", columnNames)
							.setParameter("projectId", projectId)
							.list();
	}
	
	//shifts the sort order of every column lying between the old and the new position by one
	private void updateSortOrder(Long userId, String tableName, Integer oldSortOrder, 
			Integer sortOrder, Long projectId){
		// This runs only when both the new and the old position are given. The closed range
		// between them moves one step toward the gap the column leaves: moving from 5 to 2 raises
		// rows 2..5 to 3..6, and moving from 2 to 5 lowers rows 2..5 to 1..4. The caller then sets
		// the moved column itself.
		if(sortOrder != null && oldSortOrder != null){ //that means a column is being moved to a new location						
			Integer smallIndex, largeIndex;		
			boolean isIncrement;
			
			if(sortOrder < oldSortOrder){
				//lets update all sortIndexes that lie between sortOrder and oldSortOrder.
				smallIndex = sortOrder;
				largeIndex = oldSortOrder;
				isIncrement = true;
			} else {
				smallIndex = oldSortOrder;
				largeIndex = sortOrder;
				isIncrement = false;
			}
			
			// Holds the names shifted in the project pass, so their global rows are not copied and
			// shifted a second time.
			Set<String> coveredColumnNames= new HashSet<String>();
			
			//first update sort order in case of projects
			if(projectId != null){
				List<TableColumnDisplay> projectedTCDs = 
						getSessionFactory().getCurrentSession()
								.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and "
								+ "tcd.tableName = :tableName and tcd.filterId is null "
								+ "and tcd.projectId = :projectId  and tcd.sortOrder is not null and tcd.sortOrder >= :smallIndex "
								+ "and tcd.sortOrder <= :largeIndex")
						.setParameter("userId", userId)
						.setParameter("tableName", tableName)
						.setParameter("smallIndex", smallIndex)
						.setParameter("largeIndex", largeIndex)
						.setParameter("projectId", projectId)
						.list();
				
				if(!projectedTCDs.isEmpty()){
					for(TableColumnDisplay tcd : projectedTCDs){
						if(isIncrement){
							tcd.setSortOrder(tcd.getSortOrder()+1);
						} else {
							tcd.setSortOrder(tcd.getSortOrder()-1);
						}	
						coveredColumnNames.add(tcd.getColumnName());
					}
					
					saveOrUpdateAll(projectedTCDs);
				}
			}

			// Global rows in the range: with a project they are cloned into project rows carrying
			// the shifted order, leaving the global order untouched; without one they are shifted
			// in place.
			List<TableColumnDisplay> tcds = 
					getSessionFactory().getCurrentSession()
										.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and "
										+ "tcd.tableName = :tableName and tcd.filterId is null "
										+ "and tcd.projectId is null  and tcd.sortOrder is not null and tcd.sortOrder >= :smallIndex "
										+ "and tcd.sortOrder <= :largeIndex")
								.setParameter("userId", userId)
								.setParameter("tableName", tableName)
								.setParameter("smallIndex", smallIndex)
								.setParameter("largeIndex", largeIndex)
								.list();
			
			if(!tcds.isEmpty()){
				List<TableColumnDisplay> saveableTableColumnDisplays = new ArrayList<TableColumnDisplay>();
				
				for(TableColumnDisplay tcd : tcds){
					if(!coveredColumnNames.contains(tcd.getColumnName())){
						if(projectId != null){
							TableColumnDisplay saveable = (TableColumnDisplay) tcd.clone();
							
							if(isIncrement){
								saveable.setSortOrder(tcd.getSortOrder()+1);
							} else {
								saveable.setSortOrder(tcd.getSortOrder()-1);
							}
							saveable.setProjectId(projectId);
							
							saveableTableColumnDisplays.add(saveable);
						} else {
							if(isIncrement){
								tcd.setSortOrder(tcd.getSortOrder()+1);
							} else {
								tcd.setSortOrder(tcd.getSortOrder()-1);
							}	
							
							saveableTableColumnDisplays.add(tcd);
						}
					}
				}
				
				if(!saveableTableColumnDisplays.isEmpty()){
					saveOrUpdateAll(saveableTableColumnDisplays);
				}
			}		
		}
	}

	@Override
	public TableColumnDisplay updateIfNotExists(String tableName, String columnName,
			Boolean isVisible, Map<String, Integer> widthMap, Integer sortOrder,
			Integer oldSortOrder, Long projectId) throws RMsisException {
		// Fills in the current user's id and delegates.
		Long userId = security.getUserId();
		return updateIfNotExists(userId, tableName, columnName, 
				isVisible, widthMap, sortOrder, oldSortOrder, projectId);		
	}

	/**
	 * Checks the project row first and the global row second; a missing row or a null visibility
	 * counts as visible. A null projectId matches no row in the equality query, so the global row
	 * decides.
	 */
	@Override
	public boolean isColumnVisible(Long projectId, String tableName, String columnName) throws RMsisException {
		Long userId = security.getUserId();
		
		TableColumnDisplay tcd = get(userId, tableName, columnName, projectId);
		
		if(tcd == null){
			tcd = get(userId, tableName, columnName);
		}
		
		return (tcd == null || tcd.getIsVisible() == null || tcd.getIsVisible());		
	}
	
	/**
	 * Global counterpart of the project lookup (projectId is null); returns the first match or
	 * null.
	 */
	private TableColumnDisplay get(Long userId, String tableName, String columnName) throws RMsisException{
		List<TableColumnDisplay> tcds =
				getSessionFactory().getCurrentSession()
									.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and "
									+ "tcd.tableName = :tableName and tcd.columnName=:columnName and tcd.filterId is null "
									+ "and tcd.projectId is null")
							.setParameter("userId", userId)
							.setParameter("tableName", tableName)
							.setParameter("columnName", columnName)
							.list();
		if(!tcds.isEmpty()){
			return tcds.get(0);
		}
		
		return null;
	}
	
	private List<TableColumnDisplay> get(Long userId, String tableName, Collection<String> columnNames) throws RMsisException{
		return 
				getSessionFactory().getCurrentSession()
									.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and "
											+ "tcd.tableName = :tableName and tcd.columnName in (:columnNames) and tcd.filterId is null "
											+ "and tcd.projectId is null")
							.setParameter("userId", userId)
							.setParameter("tableName", tableName)
							.setParameterList("columnNames", columnNames)
							.list();
	}

	/**
	 * Concatenates the per-table results in the order of tableNames.
	 */
	@Override
	public List<TableColumnDisplay> get(List<String> tableNames, Long projectId) throws RMsisException{
		List<TableColumnDisplay> tableColumnDisplays = new ArrayList<TableColumnDisplay>();
		for(String tableName : tableNames){
			tableColumnDisplays.addAll(get(tableName, projectId));
		}
		return tableColumnDisplays;
	}

	/**
	 * Returns all of the user's project rows for the table. When there are none, or projectId is
	 * null, it returns all global rows instead. The fallback covers the whole table, not each
	 * column, so a project with one saved column hides the global settings of the rest.
	 */
	@Override
	public List<TableColumnDisplay> get(String tableName, Long projectId) throws RMsisException{
		Long userId = security.getUserId();
		List<TableColumnDisplay> tableColumnDisplays = new ArrayList<TableColumnDisplay>();
		if(projectId != null){
			tableColumnDisplays =
				getSessionFactory().getCurrentSession()
				.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and tcd.tableName = :tableName "
						+ "and tcd.filterId is null and tcd.projectId = :projectId")
				.setParameter("userId", userId)
				.setParameter("tableName", tableName)
				.setParameter("projectId", projectId)
				.list();
		}
		
		if(tableColumnDisplays.isEmpty()){
			tableColumnDisplays = 
				getSessionFactory().getCurrentSession()
				.createQuery("from TableColumnDisplay tcd where tcd.userId = :userId and tcd.tableName = :tableName "
								+ "and tcd.filterId is null and tcd.projectId is null")
				.setParameter("userId", userId)
				.setParameter("tableName", tableName)
				.list();
		}
		
		return tableColumnDisplays;
	}

	/**
	 * Matches on table and filter only, so rows of every user are returned.
	 */
	@Override
	public List<TableColumnDisplay> getByTableNameAndFilterId(
			String tableName, Long filterId) throws RMsisException {
		return 
				getSessionFactory().getCurrentSession()
									.createQuery("from TableColumnDisplay tcd where tcd.tableName = :tableName and "
									+ "tcd.filterId = :filterId")
							.setParameter("tableName", tableName)
							.setParameter("filterId", filterId)
							.list();		
	}

	/**
	 * Copies each row with filterId set and persists the copies; the source rows keep their own
	 * filterId. An empty input returns an empty list without saving.
	 */
	@Override
	public List<TableColumnDisplay> cloneWithNewFilterId(
			List<TableColumnDisplay> tcds, Long filterId) throws RMsisException{
		List<TableColumnDisplay> newTCDs = new ArrayList<TableColumnDisplay>();
		
		if(!tcds.isEmpty()){
		
			for(TableColumnDisplay tcd : tcds){
				TableColumnDisplay newTCD = (TableColumnDisplay) tcd.clone();						
				newTCD.setFilterId(filterId);
				
				newTCDs.add(newTCD);
			}
			
			saveOrUpdateAll(newTCDs);
			
			return newTCDs;
		}
		
		return newTCDs;
	}

	/**
	 * Deletes whatever get(tableName, projectId) returns, so when the project has no rows of its
	 * own, the user's global rows for the table are deleted.
	 */
	@Override
	public void deleteCurrentTableColumnDisplay(String tableName, Long projectId) throws RMsisException {
		List<TableColumnDisplay> tcds = get(tableName, projectId);
		
		if(!tcds.isEmpty()){
			getHibernateTemplate().deleteAll(tcds);
		}
		
	}

	/**
	 * Throws INVALID_ARGS for a null id instead of querying.
	 */
	private List<TableColumnDisplay> getByFilterId(Long filterId) throws RMsisException {
		if(filterId == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}else{
			return 
					getSessionFactory().getCurrentSession()
										.createQuery("from TableColumnDisplay tcd where tcd.filterId = :filterId")
										.setParameter("filterId", filterId)
										.list();
		}
	}

	@Override
	public void deleteByFilterId(Long filterId) throws RMsisException {
		List<TableColumnDisplay> tcds = getByFilterId(filterId);
		
		if(!tcds.isEmpty()){
			getHibernateTemplate().deleteAll(tcds);
		}		
	}
	
	/**
	 * Makes the same project-then-global choice as deleteCurrentTableColumnDisplay, but for an
	 * explicit user. The flush sends the deletes to the database before returning.
	 */
	@Override
	public void deleteByTableNameAndUser(Long userId, String tableName, Long projectId){
		List<TableColumnDisplay> displays = new ArrayList<TableColumnDisplay>();
		
		if(projectId != null){
			Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(TableColumnDisplay.class);
			criteria.add(Restrictions.eq("userId", userId));
			criteria.add(Restrictions.eq("tableName", tableName));
			criteria.add(Restrictions.isNull("filterId"));
			criteria.add(Restrictions.eq("projectId", projectId));
			
			displays = criteria.list();
		}
		
		if(displays.isEmpty()){
			Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(TableColumnDisplay.class);
			criteria.add(Restrictions.eq("userId", userId));
			criteria.add(Restrictions.eq("tableName", tableName));
			criteria.add(Restrictions.isNull("filterId"));
			criteria.add(Restrictions.isNull("projectId"));			
			
			displays = criteria.list();
		}
		
		getHibernateTemplate().deleteAll(displays);
		getHibernateTemplate().flush();
	}
}
