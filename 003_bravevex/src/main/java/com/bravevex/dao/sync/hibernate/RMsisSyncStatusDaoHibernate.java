package com.bravevex.dao.sync.hibernate;

import com.bravevex.dao.hibernate.BaseDaoHibernate;
import com.bravevex.dao.sync.RMsisSyncStatusDao;
import com.bravevex.rmsis.model.RMsisSyncStatus;
import com.bravevex.rmsis.model.enums.SyncType;

import java.util.List;

import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

/**
 * Implementation of <strong>RMsisSyncStatusDao</strong> using Hibernate.
 *
 *
 */


@Repository("rmsisSyncStatusDao")
public class RMsisSyncStatusDaoHibernate extends BaseDaoHibernate<RMsisSyncStatus, Long> implements RMsisSyncStatusDao {

	 /**
     * Constructor that sets the entity to RMsisSyncStatus.class.
     */
    public RMsisSyncStatusDaoHibernate() {
        super(RMsisSyncStatus.class);
    }

    @Override
	public RMsisSyncStatus getByProjectId(Long projectId, SyncType syncType) {

    	// Null arguments give null rather than an exception.
    	if(projectId == null || syncType == null) 	return null;

        DetachedCriteria criteria = getDetachedCriteria();
      	criteria.createAlias("project", "p");
       	criteria.add(Restrictions.eq("p.id", projectId));
       	criteria.add(Restrictions.eq("syncType", syncType));

    	List results = getHibernateTemplate().findByCriteria(criteria);

    	// Zero matches and several matches both give null, so duplicate rows read as absent.
    	if(results == null || results.size() != 1) return null;

   	    return (RMsisSyncStatus)results.get(0);
	}

	 /**
     * Gets sync status information based on its id and refreshes it from the database.
     *
     * @param id the sync status id
     * @return RMsisSyncStatus the refreshed sync status object
     */
    @Override
    public RMsisSyncStatus getFromDB(final Long id) {
        final RMsisSyncStatus syncStatus = this.get(id);
        // refresh re-reads the row and overwrites unsaved changes held on this instance.
        getHibernateTemplate().refresh(syncStatus);
		return syncStatus;
    }

    /**
     * Saves sync status information, flushes and refreshes it.
     * @param syncStatus the sync status to save
     * @return the refreshed sync status object
     */
    @Override
    public RMsisSyncStatus save(final RMsisSyncStatus syncStatus) {
		// Let the current session flush automatically
		try{
			// Failure to get a current session is only logged. The save still goes through the
			// template below.
			Session session = getSessionFactory().getCurrentSession();
	        session.setFlushMode(FlushMode.AUTO);
		}catch(HibernateException hbe){
			log.info(new StringBuilder("Error while extracting session(may be ignored):").append(hbe.getMessage()).toString());
		}
        getHibernateTemplate().saveOrUpdate(syncStatus);
		// The flush must come before refresh, so that refresh reads the row just written.
		// Refreshing first would overwrite the pending changes with the old row state.
		getHibernateTemplate().flush();
        getHibernateTemplate().refresh(syncStatus);
        return syncStatus;
    }

    private DetachedCriteria getDetachedCriteria(){
    	return DetachedCriteria.forClass(RMsisSyncStatus.class);
    }
}
