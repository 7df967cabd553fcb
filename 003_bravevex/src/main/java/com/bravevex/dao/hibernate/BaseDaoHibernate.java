/*
 * Extends the generic Hibernate DAO with helpers shared by the entity DAOs. Criteria sorting turns
 * UI sort keys into joins and orders, and some keys use a custom SQL order. Batch saves flush the
 * session periodically, and bulk updates are followed by a refresh of the affected rows. A
 * detached subquery selects the owning entity ids of live entity links. Change history is written
 * groups-first, so each item can take its group's generated id.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.BaseDao;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.utils.DBUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate5.HibernateTemplate;

public abstract class BaseDaoHibernate<T, PK extends Serializable> extends GenericDaoHibernate<T, PK> implements BaseDao<T, PK> {
	private final Class<T> persistentClass;
	
	/**
	 * The batch size: saveOrUpdateAll flushes once every this many saves.
	 */
	public final static int FLUSH_ON_SIZE = 20;

	public BaseDaoHibernate(final Class<T> persistentClass) {
		super(persistentClass);
		this.persistentClass = persistentClass;
	}
	
	public BaseDaoHibernate(final Class<T> persistentClass, SessionFactory sessionFactory) {
		super(persistentClass, sessionFactory);
		this.persistentClass = persistentClass;
	}
	
	/**
	 * Reads filter.sorting.sortOn and filter.sorting.sortOrder, and returns true only when an
	 * order was added to c.
	 */
	protected boolean addArtifactSorting(Criteria c, Map<String, Object> filter) {
		if(filter != null) {
			Map<String, Object> sorting = (Map<String, Object>)filter.get("sorting");
			if(sorting != null) {
				String sortOn = (String)sorting.get("sortOn");
				String sortOrder = (String)sorting.get("sortOrder");
				String sortColumn = null;
				if(sortOn != null && sortOrder != null) {
					if(sortOn.equals("artifactKey")) {
						// order is true for ascending. The "key" and !order values given to Order
						// are not used in the SQL, because toSqlString is overridden.
						final boolean order = SimpleConstants.ASC_ORDER.equals(sortOrder);
						final boolean isMSSQL = DBUtils.isMSSQL();
						//custom Order: sorts by length of external_id first, then by its value
						c.addOrder(new Order("key", !order) {
					        // The sort is by key length first, then by value. For example,
					        // ascending, "R-9" (length 3) comes before "R-10" (length 4), while
					        // plain string order would reverse them. MSSQL names the function LEN.
					        public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
					        	String lengthFunction = "length";
					        	if(isMSSQL) {
					        		lengthFunction = "LEN";
					        	}
					        	if(order) {
					        		return new StringBuilder(lengthFunction).append("(external_id) ASC,external_id ASC").toString();
					        	} else {
					        		return new StringBuilder(lengthFunction).append("(external_id) DESC,external_id DESC").toString();
					        	}
					        }
					    });
						return true;
					} else if(sortOn.equals("artifactPriorityId")) {
						// A left join keeps rows that have no related object; those rows sort with
						// a null name.
						c.createAlias("artifactPriority", "ap", CriteriaSpecification.LEFT_JOIN);
						sortColumn = "ap.name";
					} else if(sortOn.equals("artifactTypeId")) {
						c.createAlias("artifactType", "at", CriteriaSpecification.LEFT_JOIN);
						sortColumn = "at.name";
					} else if(sortOn.equals("assigneeId")) {
						c.createAlias("assignee", "assig", CriteriaSpecification.LEFT_JOIN);
						sortColumn = "assig.username";
					} else if(sortOn.equals("reporterId")) {
						c.createAlias("owner", "own", CriteriaSpecification.LEFT_JOIN);
						sortColumn = "own.username";
					} else if(sortOn.equals("artifactStatusId")) {
						c.createAlias("artifactStatus", "as", CriteriaSpecification.LEFT_JOIN);
						sortColumn = "as.name";
					} else if(sortOn.equals("dueDate") || sortOn.equals("estimatedEffort") || sortOn.equals("remainingEffort") ||sortOn.equals("actualEffort")) {
						sortColumn = sortOn;
					}
					// An unrecognised sortOn leaves sortColumn null, so no order is added and
					// false is returned.
					return addSortingOrder(c, sortColumn, sortOrder);
				}
			}
		}
		return false;
	}

	@Override
	public void saveOrUpdateAll(Collection collection) throws DataAccessException {
		if(collection == null || collection.isEmpty()) {
			return;
		}
		int i = 0;
		for (Object o : collection) {
			getHibernateTemplate().saveOrUpdate(o);
			// i starts at 0, so flushes happen after the 1st, 21st, 41st… saves. The flush after
			// the loop writes whatever remains.
			if(i % FLUSH_ON_SIZE == 0) {
				getHibernateTemplate().flush();
			}
			i++;
		}
		getHibernateTemplate().flush();
	}

	@Override
	public void saveOrUpdateAllAtOnce(Collection collection) {
		saveOrUpdateAll(collection);
	}
	
	@Override
	public int runUpdateQuery(Query query, List<PK> ids){
		// The pending session changes are flushed first so the bulk update sees them.
		// executeUpdate bypasses the session, so each listed id is then refreshed to match the
		// database.
		getHibernateTemplate().flush();
		int result = query.executeUpdate();
		if(result > 0){
			getHibernateTemplate().flush();
			for(PK id : ids){
				getSessionFactory().getCurrentSession().refresh(get(id));
			}
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * Builds a subquery of distinct owner entity ids for the given linked ids and types, counting
	 * only links not marked removed.
	 */
	protected DetachedCriteria getEntityIdCriteriaByLinkedEntityIds(List<Long> linkedEntityIds, String entityType, String linkedEntityType) {
		return DetachedCriteria.forClass(EntityLink.class)
			.add(SQLRestrictions.in("linkedEntityId", linkedEntityIds))
			.createAlias("entityType", "et")
			.add(Restrictions.eq("et.name", entityType))
			.createAlias("linkedEntityType", "let")
			.add(Restrictions.eq("let.name", linkedEntityType))
			.add(Restrictions.eq("remove", Boolean.FALSE))
			.setProjection(Projections.distinct(Projections.property("entityId")));
	}
	
	protected boolean addSortingOrder(Criteria c, String sortColumn, String sortOrder) {
		if(sortColumn != null){
			// A sortOrder matching neither constant adds no order but still returns true.
			if(sortOrder.equals(SimpleConstants.ASC_ORDER)){
				c.addOrder(Order.asc(sortColumn));
			}else if(sortOrder.equals(SimpleConstants.DESC_ORDER)){
				c.addOrder(Order.desc(sortColumn));
			}
			return true;
		}
		return false;
	}
	
	
	protected boolean addSortingOrder(DetachedCriteria dc, String sortColumn, String sortOrder) {
		if(sortColumn != null){
			if(sortOrder.equals(SimpleConstants.ASC_ORDER)){
				dc.addOrder(Order.asc(sortColumn));
			}else if(sortOrder.equals(SimpleConstants.DESC_ORDER)){
				dc.addOrder(Order.desc(sortColumn));
			}
			return true;
		}
		return false;
	}
	
	protected void saveHistoryByMap(Map<ChangeGroup, List<ChangeItem>> changeGroupListMap) {
		Set<ChangeGroup> cgs = changeGroupListMap.keySet();
		HibernateTemplate ht = getHibernateTemplate();
		// Groups are saved before items, because each item's changeGroupId is read from its group
		// after the save. For example, a new group saved with id 40 gives all its items
		// changeGroupId 40.
		if(!cgs.isEmpty()){
			cgs.forEach(ht::saveOrUpdate);
			Iterator<Map.Entry<ChangeGroup, List<ChangeItem>>> it = changeGroupListMap.entrySet()
					.iterator();
			List<ChangeItem> cis = new ArrayList<>();
			while(it.hasNext()){
				Map.Entry<ChangeGroup, List<ChangeItem>> pairs = it.next();
				ChangeGroup cg = pairs.getKey();
				List<ChangeItem> value = pairs.getValue();
				for(ChangeItem aValue : value){
					aValue.setChangeGroupId(cg.getId());
				}
				cis.addAll(value);
			}
			if(!cis.isEmpty()){
				cis.forEach(ht::saveOrUpdate);
			}
		}
	}
}
