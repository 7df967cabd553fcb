/*
 * Base class for the stateless repositories. Each write goes straight to the session from the
 * injected StatelessSessionFactory. Entities that extend TimestampableEntity get their timestamps
 * set here before the write.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.BaseStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.base.TimestampableEntity;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseStatelessRepoImpl<T> implements BaseStatelessRepo<T> {
    protected final Log log = LogFactory.getLog(getClass());

    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Override
    public void insert(T o) {
        // An insert keeps a creation time the caller already set and fills it only when it is
        // null, while the update time is stamped on every insert.
        if (o instanceof TimestampableEntity) {
            if (((TimestampableEntity) o).getCreatedAt() == null) {
                ((TimestampableEntity) o).setCreatedAt(new Date());
            }
            ((TimestampableEntity) o).setUpdatedAt(new Date());
        }
        statelessSessionFactory.getSession().insert(o);
    }

    @Override
    public void update(T o) {
        // An update refreshes only the update time, and delete changes no timestamps at all.
        if (o instanceof TimestampableEntity) {
            ((TimestampableEntity) o).setUpdatedAt(new Date());
        }
        statelessSessionFactory.getSession().update(o);
    }

    @Override
    public void delete(T o) {
        statelessSessionFactory.getSession().delete(o);
    }
}
