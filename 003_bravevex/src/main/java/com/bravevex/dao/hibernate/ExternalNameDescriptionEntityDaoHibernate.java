/*
 * Adds name and description handling on top of the external-entity DAO. Syncing a map either
 * updates the live entity with the same external id or creates one through the subclass's
 * createInstance, and both paths end in save. It also offers id-to-name lookups over non-removed
 * rows.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ExternalNameDescriptionEntityDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntityImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

public abstract class ExternalNameDescriptionEntityDaoHibernate<T, PK extends Serializable> extends ExternalEntityDaoHibernate<T, PK> implements ExternalNameDescriptionEntityDao<T, PK> {
	
	public ExternalNameDescriptionEntityDaoHibernate(Class<T> persisentClass) {
		super(persisentClass);
	}
	
	public ExternalNameDescriptionEntityDaoHibernate(final Class<T> persistentClass, final SessionFactory sessionFactory) {
        super(persistentClass, sessionFactory);
    }

    public abstract T createInstance();

    /**
     * Fills a fresh entity through update, so new and existing entities get exactly the same field
     * assignments.
     */
    private T create(String name, String description, String externalId) throws RMsisException{
		T ee = createInstance();
		return update(ee, name, description, externalId);
	}
	
	private T update(T obj, String name, String description, String externalId) throws RMsisException{
		ExternalNameDescriptionEntityImpl ee = (ExternalNameDescriptionEntityImpl)obj;
		ee.setName(name);
		ee.setDescription(description);
		ee.setExternalId(Util.getString(externalId));
		return save(obj);
	}
	
	/**
	 * Upsert keyed on external id: with externalId "42" and a live row holding "42", that row's
	 * name and description are overwritten; if the only "42" row is flagged removed,
	 * getByExternalId skips it and a second row is created.
	 */
	public T createByExternalEntityMapIfNotExists(Map externalEntityMap) throws RMsisException{
		String name = Util.getString(externalEntityMap.get("name"));
		String description = Util.getString(externalEntityMap.get("description"));
		String externalId = Util.getString(externalEntityMap.get("externalId"));
		
		T ee = getByExternalId(externalId);
		if(ee != null) return update(ee, name, description, externalId);
		else return create(name, description, externalId);
	}
	
	public Map<Long, String> getIdNameHash(){
		List<T> ees = getAllExceptDeleted();
		Map<Long, String> hash = new HashMap<Long, String>();
		
		for (T entity : ees) {
			ExternalNameDescriptionEntityImpl ee = (ExternalNameDescriptionEntityImpl)entity;
			hash.put(ee.getId(), ee.getName());
		}
		return hash;
	}
	
	/**
	 * The remove filter is an HQL literal here, not a parameter; when several live rows share a
	 * name, the first returned wins, and null means none.
	 */
	public Long getIdByName(String name){
		List<Long> ids = getSessionFactory().getCurrentSession().createQuery(new StringBuilder()
                .append("select e.id from ").append(persistentClass.getName()).append(" e where e.name=:name and e.remove=false")
                .toString())
				.setParameter("name", name)
				.list();
		
		if(!ids.isEmpty()){
			return ids.get(0);
		}else return null;
	}
	
}
