/*
 * Provides Hibernate lookups and soft deletes for entities that carry an external id and a remove
 * flag, building each HQL query from the persistent class name. Every HQL query here filters on
 * remove=false, so flagged rows drop out of all lookups, lists and hashes in this class. Both sync
 * methods hand each map to the subclass's createByExternalEntityMapIfNotExists. Removal never
 * deletes a row: it sets the flag and saves through the base DAO. Every cast assumes T is a
 * subtype of ExternalEntityImpl, otherwise it fails with ClassCastException.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.ExternalEntityDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.base.ExternalEntityImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

public abstract class ExternalEntityDaoHibernate<T, PK extends Serializable> extends BaseDaoHibernate<T, PK> implements ExternalEntityDao<T, PK> {

	/**
	 * Kept alongside the copy passed to the base class because the HQL strings below and in
	 * subclasses need the entity name.
	 */
	public Class<T> persistentClass;

	public ExternalEntityDaoHibernate(final Class<T> persistentClass) {
        super(persistentClass);
		this.persistentClass = persistentClass;
    }
	
	public ExternalEntityDaoHibernate(final Class<T> persistentClass, final SessionFactory sessionFactory) {
        super(persistentClass, sessionFactory);
		this.persistentClass = persistentClass;
    }

    /**
     * Maps each non-removed entity's external id to its internal id; when two rows share an
     * external id, the one iterated later overwrites the earlier entry.
     */
    public Map<String, Long> getExternalIdInternalIdHash(){
		List<T> ees = getAllExceptDeleted();
		Map<String, Long> hash = new HashMap<String, Long>();
		
		for (T entity : ees) {
			ExternalEntityImpl ee = (ExternalEntityImpl)entity;
			hash.put(ee.getExternalId(), ee.getId());
		}
		return hash;
	}
	
	public Long getInternalIdByExternalId(String externalId) throws RMsisException{
		// Selects only ids and applies no ordering, so if several live rows share one external id,
		// whichever the query returns first wins.
		List ids = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("select ee.id from ").append(this.persistentClass.getName()).append(" ee where ee.externalId=:externalId and ee.remove=:remove")
                .toString())
				.setParameter("externalId", externalId)
				.setParameter("remove", false).list();
		// Null, not an exception, signals that no live row has this external id.
		if(ids != null && !ids.isEmpty()){
			return (Long)ids.get(0);
		}else return null;
	}
	
	public T getByExternalId(String externalId) throws RMsisException{
		List<T> ees = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("from ").append(this.persistentClass.getName()).append(" ee where ee.externalId=:externalId and ee.remove=:remove")
                .toString())
				.setParameter("externalId", externalId)
				.setParameter("remove", false).list();
		if(ees != null && !ees.isEmpty()){
			return ees.get(0);
		}else return null;
	}
	
	public List<T> getByExternalIds(List<String> externalIds){
		// Null or empty input returns a fresh empty list without running a query.
		if(externalIds == null || externalIds.isEmpty()) return new ArrayList<T>();
		// The external ids go into the HQL text through SQLRestrictions.inQuery rather than as
		// bound parameters; only remove is bound.
		List<T> ees = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("from ").append(this.persistentClass.getName()).append(" ee where ").append(SQLRestrictions.inQuery("ee.externalId", externalIds)).append(" and ee.remove=:remove")
                .toString())
				.setParameter("remove", false).list();
		return ees;
	}
	
	public List<Long> getInternalIdsByExternalIds(List<String> externalIds){
		if(externalIds == null || externalIds.isEmpty()) return new ArrayList<Long>();
        // Result order follows the query, not externalIds, and ids with no live row are simply
        // absent, so the result can be shorter than the input.
        String externalIdsSubQuery = SQLRestrictions.inQuery("ee.externalId", externalIds);
		List ids = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("select ee.id from ").append(this.persistentClass.getName()).append(" ee where ").append(externalIdsSubQuery).append(" and ee.remove=:remove")
                .toString())
				.setParameter("remove", false).list();
		return ids;
	}
	
    @SuppressWarnings("rawtypes")
    public List<T> sync(List<Map> externalEntitiesMap) throws RMsisException{
        // A null list yields an empty list, and a null element yields a null entry, so input [m1,
        // null] gives [entity1, null] with positions matching the input.
        List<T> ees = new ArrayList<T>();
        if(externalEntitiesMap != null){
            for(Map anExternalEntitiesMap: externalEntitiesMap){
                ees.add(sync(anExternalEntitiesMap));
            }
            return ees;
        }else return ees;
    }

	@SuppressWarnings("rawtypes")
    public T sync(Map externalEntityMap) throws RMsisException{
		// The subclass decides which map keys it reads and whether to create or update.
		if(externalEntityMap != null) return createByExternalEntityMapIfNotExists(externalEntityMap);
		else return null;
	}
	
	public List<T> getAllExceptDeleted(){
		List<T> ees = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("from ").append(this.persistentClass.getName()).append(" ee where ee.remove=:remove")
                .toString())
				.setParameter("remove", false).list();
		return ees;
	}
	
	public List<String> getAllExternalIdsExceptDeleted(){
		List<String> ids = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("select ee.externalId from ").append(this.persistentClass.getName()).append(" ee where ee.remove=:remove")
                .toString())
				.setParameter("remove", false).list();
		return ids;
	}

	public List<Long> getAllInternalIdsExceptDeleted(){
		List<Long> ids = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("select ee.id from ").append(this.persistentClass.getName()).append(" ee where ee.remove=:remove")
                .toString())
				.setParameter("remove", false).list();
		return ids;
	}

    /**
     * Called once per non-null map by sync; its result is what sync returns for that map.
     */
    public abstract T createByExternalEntityMapIfNotExists(Map externalEntityMap) throws RMsisException;

    /**
     * Loads live entities whose id is in internalIds; ids already flagged removed or with no row
     * are skipped. Null or empty input returns an empty list without querying.
     */
    private List<T> getByInternalIds(List<Long> internalIds){
		if(internalIds != null && internalIds.size() > 0){
            String internalIdsSubQuery = SQLRestrictions.inQuery("ee.id", internalIds);
			List<T> ees = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                    .append("from ").append(this.persistentClass.getName()).append(" ee where ").append(internalIdsSubQuery).append(" and ee.remove=:remove")
                    .toString())
					.setParameter("remove", false).list();
			return ees;
		}
		
		return new ArrayList<T>();
	}
	
	// Soft delete: the entity is only flagged as removed
	public void remove(T obj){
		// A null entity is ignored, which also covers remove(PK) when get yields null.
		if(obj != null){
			ExternalEntityImpl ee = (ExternalEntityImpl)obj;
			ee.setRemove(true);
			getHibernateTemplate().save(ee);
		}
	}

	@Override
	public void remove(PK id){
		// Loads by primary key through the base DAO, then flags through remove(T) instead of
		// deleting the row.
		remove(get(id));
	}

	/**
	 * Flags every entity in memory first and then persists the whole list in one saveOrUpdateAll
	 * call; the list must be non-null.
	 */
	public void removeAllEntities(List<T> ees){
		if(ees.isEmpty()) return;
		
		for(T entity : ees){
			ExternalEntityImpl ee = (ExternalEntityImpl)entity;
			ee.setRemove(true);
		}
		saveOrUpdateAll(ees);
	}
	
	public void removeByInternalIds(List<Long> internalIds){
		// Ids already flagged or with no row are dropped by getByInternalIds, so they are neither
		// re-saved nor reported.
		if(internalIds.isEmpty()) return;
		List<T> ees = this.getByInternalIds(internalIds);
		this.removeAllEntities(ees);
	}
	
}
