/*
 * Generic DAO base for entities identified by a name, built on BaseDaoHibernate. Lookups by one
 * name or by a list of names run HQL against the entity class given to the constructor. create
 * instantiates that class reflectively and saves it. Every entity is cast to NameEntityImpl, so T
 * must extend it.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.NameEntityDao;
import com.bravevex.rmsis.model.base.NameEntityImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

public abstract class NameEntityDaoHibernate<T, PK extends Serializable>
		extends BaseDaoHibernate<T, PK> implements NameEntityDao<T, PK> {
	private Class<T> persistentClass;

	public NameEntityDaoHibernate(Class<T> persistentClass) {
		super(persistentClass);
		this.persistentClass = persistentClass;
	}

	public NameEntityDaoHibernate(Class<T> persistentClass,
			SessionFactory sessionFactory) {
		super(persistentClass, sessionFactory);
		this.persistentClass = persistentClass;
	}

	/** {@inheritDoc} */
	public Long getIdByName(String name) {
		// Uses getByName, so when names are duplicated, the id comes from whichever matching row
		// the query lists first.
		NameEntityImpl ne = (NameEntityImpl) getByName(name);
		if (ne != null) {
			return ne.getId();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	/** {@inheritDoc} */
	public T getByName(String name) {
		// Builds the HQL from the stored class name with the name as a bound parameter, and
		// returns the first match or null.
		List<T> objects =  (List<T>) getSessionFactory().getCurrentSession().createQuery(
						"from " + persistentClass.getName()
								+ " o where o.name=:name").setParameter("name", name).list();

		if (!objects.isEmpty()) {
			return objects.get(0);
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public List<Long> getIdsByNames(List<String> names) {
		// Returns an empty list without querying for null or empty input, so no empty list is ever
		// bound to the in clause.
		if(names==null || names.isEmpty()) {
			return new ArrayList<Long>();
		}
		// Returns ids only for names that exist, in the order the database returns them, not
		// matched to the input order.
		return (List<Long>) getSessionFactory().getCurrentSession().createQuery(
						"select o.id from " + persistentClass.getName()
								+ " o where o.name in (:names)").setParameterList("names", names).list();
	}

	public T create(String name) {
		try {
			// The class needs a public no-argument constructor. Any exception from instantiation
			// or saving becomes a null return.
			T obj = persistentClass.newInstance();
			((NameEntityImpl) obj).setName(name);
			return save(obj);
		} catch (Exception e) {
			return null;
		}
	}

	public T createIfNotExists(String name) {
		// Returns the existing entity when one has this name, and otherwise inserts a new one.
		T obj = getByName(name);
		if (obj != null)
			return obj;
		return create(name);
	}

	public Map<Long, String> getIdNameHash() {
		List<T> list = getAll();
		Map<Long, String> hash = new HashMap<Long, String>();
		for (T aList : list) {
			NameEntityImpl ne = (NameEntityImpl) aList;
			// Values are trimmed names. Ids are unique keys, so every row appears.
			hash.put(ne.getId(), ne.getName().trim());
		}
		return hash;
	}

	public Map<String, Long> getNameIdHash() {
		List<T> list = getAll();
		Map<String, Long> hash = new HashMap<String, Long>();
		for (T aList : list) {
			NameEntityImpl ne = (NameEntityImpl) aList;
			// Trimmed names are keys, so names that differ only by surrounding spaces share one
			// entry, and the row iterated last supplies the id.
			hash.put(ne.getName().trim(), ne.getId());
		}
		return hash;
	}
	
    public String getNameById(PK id) {
        T obj = get(id);
        if (obj != null) {
                return ((NameEntityImpl) obj).getName();
        }
        return null;
	}
}
