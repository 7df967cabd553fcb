/*
 * Stores and queries requirement sources, each tied to a project by projectId. Create and update
 * require a name of at most 255 characters that no other source in the same project uses, checked
 * through getByName before saving. Listing and counting share one criteria builder, which applies
 * the optional search, id include/exclude and paging filters and then restricts to the project.
 * Deletion first asks entityLinkManager for links to the sources and refuses the whole batch if
 * any exist.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.RequirementSourceDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.service.EntityLinkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("requirementSourceDao")
public class RequirementSourceDaoHibernate extends BaseDaoHibernate<RequirementSource, Long> implements RequirementSourceDao {
	
	/**
	 * Used only by deleteSources, to find entity links to the sources before anything is deleted.
	 */
	@Autowired
	private EntityLinkManager entityLinkManager;

	public RequirementSourceDaoHibernate() {
		super(RequirementSource.class);
	}

	@SuppressWarnings("rawtypes")
	public List<RequirementSource> getByProjectId(Long projectId, Map filter)
			throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId, filter);
		// Sorts newest first by descending id, and only in the list call, since
		// getCountByProjectId reuses the same criteria without an order.
		c.addOrder(Order.desc("id"));
		return c.list();
	}

	@SuppressWarnings("rawtypes")
	public Integer getCountByProjectId(Long projectId, Map filter)
			throws RMsisException {
		Criteria c = getByProjectIdCriteria(projectId, filter);
		// Counts with exactly the filters that getByProjectId applies, so a list and its count
		// agree for the same filter map.
		return Util.getCriteriaCount(c);
	}

	/**
	 * Matches the exact name within one project and returns the first row or null; the query has
	 * no ordering, so if several rows share the name, which one comes back is not fixed.
	 */
	private RequirementSource getByName(Long projectId, String name) throws RMsisException {
		
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(RequirementSource.class)
				.add(Restrictions.eq("name", name))
				.add(Restrictions.eq("projectId", projectId));
		
		List<RequirementSource> rss = c.list();
		if(!rss.isEmpty()) {
			return rss.get(0);
		}
		
		return null;
	}
	
	public RequirementSource createSource(Long projectId, String name, String description) throws RMsisException {
		// A null or empty name is rejected before any query runs, but a name of only spaces passes
		// this check.
		if(name==null||name.equals("")) {
			throw new RMsisException(ET.ENTITY_REQUIRED, "Requirement Source Name");
		}
		if(name.length()>255) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("entity", "Requirement Source name");
			map.put("limit", 255);
			throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
		}
		
		// Uniqueness holds only within the project, so the same name can be used in a different
		// project.
		RequirementSource rs = getByName(projectId, name);
		if(rs!=null) {
			throw new RMsisException("Requirement source with this name already exists in this project.");
		}
		
		rs = new RequirementSource();
		rs.setName(name);
		rs.setDescription(description);
		rs.setProjectId(projectId);
		rs = save(rs);
		return rs;
	}
	
	/**
	 * Applies a partial update: a null or empty name keeps the current name, and a null
	 * description or projectId keeps those values, while an empty description is stored.
	 */
	public RequirementSource updateSource(Long sourceId, Long projectId, String name, String description) throws RMsisException {
		
		RequirementSource rs = get(sourceId);
		if(rs==null) {
			throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement Source");
		}
		
		if(name!=null&&!name.equals("")) {
			if(name.length()>255) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("entity", "Requirement Source name");
				map.put("limit", 255);
				throw new RMsisException(ET.ENTITY_LENGTH_EXCEEDED, map);
			}
			
			RequirementSource rs1 = getByName(projectId, name);
			// A match with the same id as the source being updated is allowed, so saving a source
			// under its current name succeeds; a match with any other id blocks the rename.
			if(rs1!=null&&!rs1.getId().equals(sourceId)) {
				throw new RMsisException("Requirement source with this name already exists in this project.");
			}
			
			rs.setName(name);
		}
		if(description!=null) rs.setDescription(description);
		if(projectId!=null) rs.setProjectId(projectId);
		
		rs = save(rs);
		return rs;
	}
	
	public void deleteSources(List<Long> sourceIds) throws RMsisException {
		// A null or empty id list is rejected rather than treated as nothing to delete.
		if(sourceIds==null||sourceIds.isEmpty()) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		List<RequirementSource> rss = getByIds(sourceIds);
		
		List<EntityLink> els = entityLinkManager.getByLinkedEntityIds(sourceIds, "REQUIREMENT", "REQUIREMENTSOURCE");
		// Any link found for any of the ids blocks the whole batch, so no source is deleted when
		// even one is in use.
		if(!els.isEmpty()) {
			String msg = "";
			// The wording depends on how many ids were passed, not on how many are linked: one id
			// gives "This source is", two or more give "Some source(s) are".
			if(sourceIds.size()==1) msg += "This source is ";
			else msg += "Some source(s) are ";
			
			throw new RMsisException(msg+"linked with requirement(s) and can not be deleted", null);
		}
		
		// Ids that match no row are not in rss and are skipped without an error.
		getHibernateTemplate().deleteAll(rss);
	}

	@SuppressWarnings("rawtypes")
	private Criteria getByProjectIdCriteria(Long projectId, Map filter)
			throws RMsisException {
		Criteria c = getSessionFactory().getCurrentSession().createCriteria(
				RequirementSource.class);

		// With a null filter, only the project restriction is added and no paging is applied.
		if (filter != null) {
			if (filter.get("search") != null) {
				String search = Util.getString(filter.get("search"));
				if (!search.equals("")) {
					// Matches the search text case-insensitively anywhere in either the name or
					// the description.
					c.add(Restrictions.disjunction()
							.add(Restrictions.ilike("name", search, MatchMode.ANYWHERE))
							.add(Restrictions.ilike("description", search, MatchMode.ANYWHERE)));
				}
			}

			// The "in" filter takes precedence, so "not-in" is ignored whenever "in" is present.
			if (filter.get("in") != null) {
				List<Long> ids = Util.getListOfLongs(filter.get("in"));
				// An empty "in" list becomes the single id -1, so the restriction is still added
				// and is not dropped in a way that would return every source.
				if (ids == null || ids.isEmpty()) {
					ids = new ArrayList<Long>();
					ids.add(-1L);
				}

				c.add(SQLRestrictions.in("id", ids));
			} else if (filter.get("not-in") != null) {
				List<Long> ids = Util.getListOfLongs(filter.get("not-in"));
				// An empty "not-in" list adds no restriction, so every source of the project
				// passes.
				if (ids != null && !ids.isEmpty()) {
					c.add(Restrictions.not(SQLRestrictions.in("id", ids)));
				}
			}

			Util.setPaginatorFilter(c, filter);
		}
		// Added after the optional filters and for every call, so results never cross projects
		// whatever the filter holds.
		c.add(Restrictions.eq("projectId", projectId));
		return c;
	}

	public List<RequirementSource> getByIds(List<Long> ids) {
		// Returns a new empty list without querying; results are not limited to any one project.
		if(ids==null||ids.isEmpty()) return new ArrayList<RequirementSource>();
		
		return getSessionFactory().getCurrentSession().createCriteria(RequirementSource.class)
				.add(SQLRestrictions.in("id", ids)).list();
    }

	public Map<Long, RequirementSource> getIdRequirementSourceHashMapByProjectId(Long projectId) throws RMsisException {
		// Passes a null filter, so every source in the project is included without search or
		// paging.
		List<RequirementSource> rss = getByProjectId(projectId, null);
		Map<Long, RequirementSource> map = new HashMap<Long, RequirementSource>();
		
		for(RequirementSource rs : rss) {
			map.put(rs.getId(), rs);
		}
		return map;
	}

	@Override
	public Map<Long, String> getIdRequirementSourceNameHashMapByProjectId(
			Long projectId) throws RMsisException {
		List<RequirementSource> rss = getByProjectId(projectId, null);
		Map<Long, String> map = new HashMap<Long, String>();
		
		for(RequirementSource rs : rss) {
			map.put(rs.getId(), rs.getName());
		}
		return map;
	}
}
