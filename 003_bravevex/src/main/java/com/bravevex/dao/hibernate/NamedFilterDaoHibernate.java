/*
 * Manages named filters, meaning saved views that wrap a Filter with an owner, table name and
 * optional project. saveOrUpdateNamedFilter first validates into a caller-supplied result map,
 * then either updates the owner's existing Filter query or copies the latest one, records the
 * column display and saves the entity. All lookups are built by baseNamedFilterCriteria, which
 * joins the Filter and always restricts by table name and project. Ownership is decided by
 * comparing the Filter's userId with SecurityHelper's current user, both for edits and deletes and
 * for the edit/delete flags in listings.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.NamedFilterDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.FilterManager;
import com.bravevex.service.TableColumnDisplayManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("namedFilterDao")
public class NamedFilterDaoHibernate extends BaseDaoHibernate<NamedFilter, Long> implements NamedFilterDao{

	@Autowired
    FilterManager filterManager;
    
    @Autowired
    SecurityHelper security;
    
    @Autowired
    TableColumnDisplayManager tcdManager;

	public NamedFilterDaoHibernate() {
		super(NamedFilter.class);
	}
	
	/**
	 * Returns false and fills result when input is bad. Field problems go under "errors" as a map,
	 * while an empty column list goes under "error" as a string and is checked only after the
	 * fields pass. The trimmed name is used only for these checks and the duplicate lookup.
	 */
	private boolean validateSaveOrUpdate(Long projectId, Long namedFilterId, String name, String description, 
			boolean isPublic, Long filterId, String tableName, List<String> visibleColumns, Map result) throws RMsisException{
		Map<String,Object> errors = new HashMap<String, Object>();
		if(name != null){
			name = name.trim();
			if(name.isEmpty()){
				errors.put("name", RMsisException.generateMessage(ET.ENTITY_REQUIRED, "Filter name"));
			}else if(name.length() > 255){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Filter name");
				map.put("limit", 255);
				errors.put("name", RMsisException.generateMessage(ET.ENTITY_LENGTH_EXCEEDED, map));
			}
		}else{
			errors.put("name", RMsisException.generateMessage(ET.ENTITY_REQUIRED, "Filter name"));
		}
		
		if(description != null &&  description.trim().length() > 65535){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Filter Description");
			map.put("limit", 65535);
			errors.put("description", RMsisException.generateMessage(ET.ENTITY_LENGTH_EXCEEDED, map));
		}
		
		// Duplicate checks run only when the fields are valid. A same-named filter of the current
		// user's on this table and project counts as a clash unless it is the very filter being
		// edited.
		if(errors.isEmpty()){
			NamedFilter nf = getByNameAndTableName(projectId, name, tableName);
			if(nf != null && !nf.getId().equals(namedFilterId)){
				errors.put("name", RMsisException.generateMessage(ET.ENTITY_ALREADY_EXISTS, "Filter name"));
			}else if(isPublic){
				nf = getPublicFilterByNameAndTableNameExceptUser(projectId, name, tableName);
				if(nf != null ){
					errors.put("name", RMsisException.generateMessage(ET.ENTITY_ALREADY_EXISTS, "Filter name"));
				}
			}
		}
		
		if(!errors.isEmpty()){
			result.put("hasErrors", true);
			result.put("errors", errors);
			return false;
		}else{
			if(visibleColumns==null || visibleColumns.isEmpty()){
				result.put("hasErrors", true);
				result.put("error", "No Columns found");
				return false;
			}
		}
		return true;		
	}
	
	@Override
	public NamedFilter saveOrUpdateNamedFilter(Long projectId, Long namedFilterId, String name, String description, boolean isPublic, Long filterId, String tableName, List<String> visibleColumns, Map result) throws RMsisException {
		boolean isValid = validateSaveOrUpdate(projectId, namedFilterId, name, description, isPublic, filterId, tableName, visibleColumns, result);
		if(isValid){
			NamedFilter nf = null;
			Long newFilterId;
			// A positive id means update. A null or non-positive id creates a new named filter.
			if(namedFilterId != null && namedFilterId > 0){// update
				nf = get(namedFilterId);
				newFilterId = nf.getFilterId();
				// retrieve the old saved filter and update its query from the latest filter
				Filter existingFilter = nf.getFilter();
				// Only the owner of the stored Filter may update it. Everyone else gets
				// ONLY_SELF_FILTERS_CAN_BE_DELETED, and nothing has been changed at that point.
				if(existingFilter == null || !existingFilter.getUserId().equals(security.getUserId())){
					throw new RMsisException(ET.ONLY_SELF_FILTERS_CAN_BE_DELETED, null);
				}
				Filter latestFilter = filterManager.get(filterId);
				// The stored Filter keeps its id, and only its query text is replaced by the one
				// from filterId.
				existingFilter.setFilterQuery(latestFilter.getFilterQuery());
				filterManager.save(existingFilter);
			}else{
				// copy the filter unless it is already the latest one
				Filter f = filterManager.copyFilterIfNotLatest(filterId);
				newFilterId = f.getId();
			}
			// save the column display for the filter
			tcdManager.saveNamedFilterColumnDisplay(tableName, newFilterId, projectId);
			// nf is null on the create path and the loaded entity on update.
			nf = EntityFiller.fillNamedFilter(nf, name, description, isPublic, newFilterId, visibleColumns);
			
			// Saved once, then given the Filter loaded by the new id and saved again, so the
			// returned object holds the Filter object and not only its id.
			nf = save(nf);
			nf.setFilter(filterManager.get(newFilterId));
			nf = save(nf);
			return nf;
		}
		return null;
	}
	
	private NamedFilter getByNameAndTableName(Long projectId, String name, String tableName){
		Long userId = security.getUserId();
		
		// A null isPublic leaves visibility open, so both public and private filters of the
		// current user match.
		List<NamedFilter> nfs = baseNamedFilterCriteria(projectId, userId, null, tableName, name).list();
		
		if(!nfs.isEmpty()){
			return nfs.get(0);
		}
		return null;
	}
	
	private NamedFilter getPublicFilterByNameAndTableNameExceptUser(Long projectId, String name, String tableName){
		Long userId = security.getUserId();
		
		// Matches public filters of the same name owned by anyone except the current user.
		List<NamedFilter> nfs = baseNamedFilterCriteria(projectId, null, true, tableName, name).add(Restrictions.ne("f.userId", userId)).list();
		
		if(!nfs.isEmpty()){
			return nfs.get(0);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NamedFilter getByProjectIdAndName(Long projectId, String filterName, String tableName) throws RMsisException{
		// No user or visibility restriction is applied, so a filter of any owner with this name,
		// table and project can be returned.
		List<NamedFilter> list = baseNamedFilterCriteria(projectId, null, null, tableName, filterName).list();
		
		if(list != null && !list.isEmpty()){
			return list.get(0);
		}
		
		return null;
	}
	
	private List<NamedFilter> getPrivateNamedFiltersByUserIdAndProjectId(Long userId, Long projectId, List<String> tableNames){
		
		// Private filters of the given user, newest first.
		return baseNamedFilterCriteria(projectId, userId, false, tableNames, null).addOrder(Order.desc("createdAt")).list();
	}
	
	private List<NamedFilter> getPublicFiltersByProjectId(Long projectId, List<String> tableNames){
		
		return baseNamedFilterCriteria(projectId, null, true, tableNames, null).addOrder(Order.desc("createdAt")).list();
	}
	
	private Criteria baseNamedFilterCriteria(Long projectId, Long userId, Boolean isPublic, String tableName, String filterName){
		List<String> tableNames = new ArrayList<String>();
		tableNames.add(tableName);
		return baseNamedFilterCriteria(projectId, userId, isPublic, tableNames, filterName);
	}
	
	/**
	 * Each non-null argument adds one equality restriction. Table names are always restricted with
	 * an in clause, and a null projectId matches only filters with no project, not all projects.
	 */
	private Criteria baseNamedFilterCriteria(Long projectId, Long userId, Boolean isPublic, List<String> tableNames, String filterName){
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(NamedFilter.class);
		c.createAlias("filter", "f");
    	// Fetches the joined Filter in the same query, so callers can read nf.getFilter()
    	// directly.
    	c.setFetchMode("f", FetchMode.JOIN);
    	
    	if(userId != null){
    		c.add(Restrictions.eq("f.userId", userId));
    	}
    	
    	if(filterName != null){
    		c.add(Restrictions.eq("name", filterName));
    	}
    	
    	if(isPublic != null){
    		c.add(Restrictions.eq("isPublic", isPublic));
    	}
    	
    	c.add(Restrictions.in("f.tableName", tableNames));
    	
    	c.add(projectId == null ? Restrictions.isNull("f.projectId") : Restrictions.eq("f.projectId", projectId));
    	
		return c;
	}

	@Override
	public void deleteNamedFilter(Long namedFilterId) throws RMsisException{
		NamedFilter nf = get(namedFilterId);
		// Only the Filter's owner may delete. Others get ONLY_SELF_FILTERS_CAN_BE_DELETED before
		// anything is removed.
		Filter f = filterManager.get(nf.getFilterId());
		Long userId = security.getUserId();
		if(f.getUserId().equals(userId)){
			// The named filter goes first because it refers to the Filter. Then the column
			// displays keyed by that filter id are removed, and then the Filter itself.
			remove(namedFilterId);
			tcdManager.deleteByFilterId(nf.getFilterId());
			filterManager.remove(nf.getFilterId());
		}else{
			throw new RMsisException(ET.ONLY_SELF_FILTERS_CAN_BE_DELETED, null);
		}
	}
	
	// utility method
	private MultiValueMap getFiltersMapByTableName(List<NamedFilter> nfs, Long userId){
		MultiValueMap<String, Map> map = new MultiValueMap<String, Map>();
		for(NamedFilter nf: nfs){
			Filter f = nf.getFilter();
			Map nfMap = nf.toArrayWithFilter();
			// The edit and delete flags are true only for filters the given user owns. Each map is
			// stored under its Filter's table name.
			if(f.getUserId().equals(userId)){
				nfMap.put("edit", true);
				nfMap.put("delete", true);
			}else{
				// pass the editable attribute
				nfMap.put("edit", false);
				nfMap.put("delete", false);
			}
			map.put(f.getTableName(), nfMap);
		}
		
		return map;
	}

	@Override
	public Map getNamedFilterMapByTableName(Long projectId, List<String> tableNames) throws RMsisException{
		Long userId = security.getUserId();
		
		// Throws INVALID_ARGS when no user is logged in or no table names are given.
		if(userId == null || tableNames == null || tableNames.isEmpty()){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		// A user's own public filters show up only in the public list, flagged editable, because
		// the private query requires isPublic to be false.
		List<NamedFilter> privateNFs = getPrivateNamedFiltersByUserIdAndProjectId(userId, projectId, tableNames);
		List<NamedFilter> publicNFs = getPublicFiltersByProjectId(projectId, tableNames);
		
		MultiValueMap publicMap =  getFiltersMapByTableName(publicNFs, userId);
		MultiValueMap privateMap =  getFiltersMapByTableName(privateNFs, userId);
		
		Map<String, Map<String, List>> map = new HashMap<String, Map<String, List>>();
		
		// Builds one entry per requested table name, each holding "public" and "private" entries
		// taken from the grouped maps.
		for(String tableName: tableNames){
			Map<String, List> tableMap = new HashMap<String, List>();
			tableMap.put("public",  publicMap.get(tableName));
			tableMap.put("private", privateMap.get(tableName));
			map.put(tableName, tableMap);
		}
		return map;
	}
}
