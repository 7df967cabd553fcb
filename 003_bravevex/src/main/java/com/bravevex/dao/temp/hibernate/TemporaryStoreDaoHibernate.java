/*
 * Saves a collection of values as TemporaryStore rows that share one uuid, reads them back by
 * uuid, and deletes them for a set of uuids. The store and removeAll methods each open, commit and
 * close their own stateless session, while byUUID reads through the current session.
 */
package com.bravevex.dao.temp.hibernate;

import com.bravevex.dao.hibernate.GenericDaoHibernate;
import com.bravevex.dao.temp.TemporaryStoreDao;
import com.bravevex.rmsis.model.TemporaryStore;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.springframework.stereotype.Repository;

@Repository("temporaryStoreDao")
public class TemporaryStoreDaoHibernate extends GenericDaoHibernate<TemporaryStore, Long> implements TemporaryStoreDao {

	public TemporaryStoreDaoHibernate() {
		super(TemporaryStore.class);
	}
	
    @Override
	public boolean store(Long uuid, Collection values) {
    	
		StatelessSession session = getSessionFactory().openStatelessSession();
		Transaction tx = session.beginTransaction();
		try {
			// Becomes true once any element is a Long; other elements in the same collection are
			// still saved as their toString text.
			boolean isLong = false;
			Iterator iter = values.iterator();
			while(iter.hasNext()) {
				Object value = iter.next();
				TemporaryStore store =  new TemporaryStore();
				store.setUuid(uuid);
				if(value instanceof Long) {
					store.setLongValue((Long)(value));
					isLong = true;
				} else {
					store.setStringValue(value.toString());
				}
				session.insert(store);
			}
			return isLong;
		} finally {
			// The commit sits in finally, so rows inserted before an exception are still
			// committed.
			tx.commit();
			session.close();
		}
	}

    @Override
    public void removeAll(Collection<Long> uuids) {
	
		StatelessSession session = getSessionFactory().openStatelessSession();
		Transaction tx = session.beginTransaction();
		// A single bulk HQL delete removes every row whose uuid is in the list, without loading
		// any entities.
		Query query = session.createQuery("DELETE FROM TemporaryStore WHERE uuid IN (:uuids)");
		query.setParameterList("uuids", uuids);
		query.executeUpdate();
		tx.commit();
		session.close();
	}

    @Override
	public List<TemporaryStore> byUUID(Long uuid) {
		
		// Relies on a session already bound to the current context.
		return getSessionFactory().getCurrentSession().createCriteria(TemporaryStore.class)
				.add(Restrictions.eq("uuid", uuid))
				.list();
	}
}
