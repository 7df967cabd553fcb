/*
 * Provides generic CRUD access for one entity class through a Spring HibernateTemplate, plus
 * static helpers that turn a Hibernate Criteria into a row count or apply paging limits from a
 * filter map. The template is built from the SessionFactory, either in the two-argument
 * constructor or in the autowired setter, so after the one-argument constructor it stays null
 * until the setter runs, and every CRUD method relies on it. A JPA EntityManager is injected
 * separately and backs only the criteria-builder accessors.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.GenericDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.utils.DataUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.orm.hibernate5.HibernateTemplate;

public class GenericDaoHibernate<T, PK extends Serializable> implements GenericDao<T, PK> {
	protected final Log log = LogFactory.getLog(getClass());
	/**
	 * Fixed entity type used for every load, lookup and JPA query this instance builds.
	 */
	private final Class<T> persistentClass;
    private HibernateTemplate hibernateTemplate;
    private SessionFactory sessionFactory;

    @PersistenceContext
    private EntityManager em;

    /**
     * Constructor that takes in a class to see which type of entity to persist
     *
     * @param persistentClass the class type you'd like to persist
     */
    public GenericDaoHibernate(Class<T> persistentClass) {
        this.persistentClass = persistentClass;
    }

    public GenericDaoHibernate(final Class<T> persistentClass, final SessionFactory sessionFactory) {
        this.persistentClass = persistentClass;
        this.sessionFactory = sessionFactory;
        this.hibernateTemplate = new HibernateTemplate(sessionFactory);
    }

    public HibernateTemplate getHibernateTemplate() {
        return hibernateTemplate;
    }

    public SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }
    
    @Autowired
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Rebuilding the template here keeps it bound to the same SessionFactory as the field; a
        // DAO made with the one-argument constructor has no template until this setter runs.
        this.hibernateTemplate = new HibernateTemplate(sessionFactory);
    }

    /**
     * {@inheritDoc}
     */
    public List<T> getAll() {
        return hibernateTemplate.loadAll(this.persistentClass);
    }

    /**
     * {@inheritDoc}
     */
    public T get(PK id) {
        // The template's get returns null for a missing row instead of throwing, which the check
        // below turns into an ObjectRetrievalFailureException.
        T entity = hibernateTemplate.get(this.persistentClass, id);

        if (entity == null) {
			log.warn(new StringBuilder("Uh oh, '").append(this.persistentClass).append("' object with id '").append(id).append("' not found...").toString());
            throw new ObjectRetrievalFailureException(this.persistentClass, id);
        }

        return entity;
    }

    /**
     * {@inheritDoc}
     */
    public T save(T object) {
        return hibernateTemplate.merge(object);
    }

    /**
     * {@inheritDoc}
     */
    public void remove(PK id) {
        // Loading through get first means removing an unknown id throws instead of silently doing
        // nothing.
        hibernateTemplate.delete(this.get(id));
    }


	public static Integer getCriteriaCount(Criteria c) {
		// Mutates the given Criteria by replacing any projection with a row count, so later list
		// calls on the same object return the count rather than entities.
		c.setProjection(Projections.projectionList().add(Projections.rowCount()));
		List count = c.list();
		// Returns null, not zero, when the query yields no result row.
		if (count != null && !count.isEmpty()) {
			return DataUtils.getInteger(count.get(0));
		}
		else {
			return null;
		}
	}

	public static Criteria setPaginatorFilter(Criteria c, Map<String, Object> filter) throws RMsisException {
		// Each key is optional, and a value for which DataUtils.getInteger gives null leaves that
		// limit unset; for example startIndex 20 with maxResults 10 selects rows 21 to 30.
		if (filter.get("startIndex") != null) {
			Integer startIndex = DataUtils.getInteger(filter.get("startIndex"));
			if (startIndex != null) {
				// Zero is a valid start index; only negatives are rejected.
				if(startIndex < 0) {
					throw new RMsisException(ET.START_INDEX_GREATER_THAN_EQUAL_TO_ZERO, null);
				}
				c.setFirstResult(startIndex);
			}
		}

		if (filter.get("maxResults") != null) {
			Integer maxResults = DataUtils.getInteger(filter.get("maxResults"));
			if (maxResults != null) {
				// Zero is rejected along with negatives, since a page must hold at least one row.
				if(maxResults <= 0) {
					throw new RMsisException(ET.MAX_RESULTS_GREATER_THAN_ZERO, null);
				}
				c.setMaxResults(maxResults);
			}
		}
		return c;
	}


    public EntityManager getEm() {
        return em;
    }

    public CriteriaBuilder getBuilder()  {
        return getEm().getCriteriaBuilder();
    }

    /**
     * Needs the injected EntityManager and returns a new typed JPA query for the entity class on
     * each call.
     */
    public CriteriaQuery<T> getQuery() {
        return getBuilder().createQuery(persistentClass);
    }

}
