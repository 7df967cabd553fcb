/*
 * Generic DAO base for entities carrying a name and a description, adding lookups and creation
 * keyed by name on top of BaseDaoHibernate. Subclasses pass their entity class, which is kept so
 * HQL queries can name it and create can instantiate it reflectively. Every stored entity is cast
 * to NameDescriptionEntityImpl, so T must extend that class.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.NameDescriptionEntityDao;
import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;

public abstract class NameDescriptionEntityDaoHibernate<T, PK extends Serializable> extends
		BaseDaoHibernate<T, PK> implements NameDescriptionEntityDao<T, PK> {
	private Class<T> persistentClass;

	public NameDescriptionEntityDaoHibernate(Class<T> persistentClass) {
		super(persistentClass);
		this.persistentClass = persistentClass;
	}

	public NameDescriptionEntityDaoHibernate(Class<T> persistentClass,
			SessionFactory sessionFactory) {
		super(persistentClass, sessionFactory);
		this.persistentClass = persistentClass;
	}

	@Override
	public Long getIdByName(String name) {
		// Delegates to getByName, so when several rows share the name, the id of the first one the
		// query returns is used.
		NameDescriptionEntityImpl ne = (NameDescriptionEntityImpl) getByName(name);
		if (ne != null) {
			return ne.getId();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public T getByName(String name) {
		// The entity name comes from the stored class, and the name is bound as a parameter. Only
		// the first match is returned, and null is returned when nothing matches.
		List<T> objects = (List<T>) getSessionFactory().getCurrentSession().createQuery(
						"from " + persistentClass.getName()
								+ " o where o.name=:name").setParameter("name", name).list();

		if (!objects.isEmpty()) {
			return objects.get(0);
		}

		return null;
	}

	public T create(String name, String description) {
		try {
			// Needs a public no-argument constructor. Any failure during instantiation or save is
			// swallowed and reported as null.
			T obj = persistentClass.newInstance();
			((NameDescriptionEntityImpl) obj).setName(name);
			((NameDescriptionEntityImpl) obj).setDescription(description);
			return save(obj);
		} catch (Exception e) {
			return null;
		}
	}

	public T createIfNotExists(String name, String description) {
		// A lookup followed by an insert. Two callers doing this at the same time could both miss
		// and both create.
		T obj = getByName(name);
		if (obj != null)
			return obj;
		return create(name, description);
	}

	public Map<Long, String> getIdNameHash() {
		List<T> list = getAll();
		Map<Long, String> hash = new HashMap<Long, String>();
		for (T aList : list) {
			NameDescriptionEntityImpl ne = (NameDescriptionEntityImpl) aList;
			// Names are trimmed before being used as values here.
			hash.put(ne.getId(), ne.getName().trim());
		}
		return hash;
	}

	public Map<String, Long> getNameIdHash() {
		List<T> list = getAll();
		Map<String, Long> hash = new HashMap<String, Long>();
		for (T aList : list) {
			NameDescriptionEntityImpl ne = (NameDescriptionEntityImpl) aList;
			// Keys are trimmed names, so two rows whose names differ only in surrounding spaces
			// collapse to one key, and the later row's id wins.
			hash.put(ne.getName().trim(), ne.getId());
		}
		return hash;
	}
	
	public String getNameById(PK id) {
		// Returns the name untrimmed, unlike the two hash methods.
		T obj = get(id);
		if (obj != null) {
			return ((NameDescriptionEntityImpl) obj).getName();
		}
		return null;
	}	
}
