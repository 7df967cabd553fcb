/*
 * Generic repository for entities that carry an external id and a remove flag, typed by the entity
 * class passed to the constructor. Every lookup here skips rows whose remove flag is true, and the
 * single-result lookups return the first match. sync maps each incoming map of name, description
 * and externalId onto the matching live entity or a new one. It finds the match with
 * getByExternalId and writes with the inherited insert or update, so timestamps follow the base
 * class rules.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.Util;
import com.bravevex.jira.stateless.repo.ExternalStatelessRepo;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.base.ExternalNameDescriptionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class ExternalStatelessRepoImpl<T> extends BaseStatelessRepoImpl<T> implements ExternalStatelessRepo<T> {
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    /**
     * Entity class used both as the criteria root and to create new instances in sync, so it needs
     * a no-argument constructor that Class.newInstance can call.
     */
    private Class<T> clazz;

    public ExternalStatelessRepoImpl(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public List<Long> getInternalIdsByExternalIds(List externalIds) {
        // Null or empty input returns an empty list without running a query.
        if (externalIds == null || externalIds.isEmpty()) {
            return new ArrayList<Long>();
        }

        Criteria criteria = statelessSessionFactory.getSession().createCriteria(clazz);

        addExternalRestriction(criteria, externalIds);
        criteria.setProjection(Projections.property("id"));

        return criteria.list();
    }

    @Override
    public List<User> getByExternalIds(List<String> externalIds) {
        if (externalIds == null || externalIds.isEmpty()) {
            return new ArrayList<User>();
        }

        Criteria criteria = statelessSessionFactory.getSession().createCriteria(clazz);

        addExternalRestriction(criteria, externalIds);

        return criteria.list();
    }

    @Override
    public Long getIdByExternalId(String externalId) {
        // A null external id returns null without querying, and so does a lookup that finds no
        // live match.
        if (externalId != null) {
            Criteria criteria = statelessSessionFactory.getSession().createCriteria(clazz);
            criteria.add(Restrictions.eq("externalId", externalId));
            criteria.add(Restrictions.eq("remove", false));
            criteria.setProjection(Projections.property("id"));
            List<Long> ids = criteria.list();
            if (!ids.isEmpty()) {
                return ids.get(0);
            }
        }
        return null;
    }

    @Override
    public T getByExternalId(String externalId) {
        Criteria criteria = statelessSessionFactory.getSession().createCriteria(clazz);
        criteria.add(Restrictions.eq("externalId", externalId));
        criteria.add(Restrictions.eq("remove", false));

        List<T> entities = criteria.list();
        if (!entities.isEmpty()) {
            return entities.get(0);
        }

        return null;
    }

    @Override
    public List<T> sync(List<Map> externalEntityMapList) {
        // A null list yields an empty list. Otherwise the result has one entry per map, in input
        // order, and an entry is null wherever the single-map sync returned null.
        List<T> entityList = new ArrayList<T>();
        if (externalEntityMapList != null) {
            for (Map externalEntityMap : externalEntityMapList) {
                entityList.add(sync(externalEntityMap));
            }
            return entityList;
        } else {
            return entityList;
        }
    }

    /**
     * Creates or refreshes one entity from a map. For example, a map with name "Bug" and
     * externalId "10", with no live entity for "10", inserts a new entity with those values. When
     * a live entity exists, its name, description and externalId are overwritten and it is
     * updated. Null is returned for a null map, when the class does not extend
     * ExternalNameDescriptionEntity, or when instantiation fails.
     */
    public T sync(Map externalEntityMap) {
        if (externalEntityMap != null) {
            String name = Util.getString(externalEntityMap.get("name"));
            String description = Util.getString(externalEntityMap.get("description"));
            String externalId = Util.getString(externalEntityMap.get("externalId"));

            T entity = getByExternalId(externalId);
            if (entity == null) {
                try {
                    entity = clazz.newInstance();

                    // The type check runs after instantiation because the generic class gives no
                    // compile-time guarantee of these setters. When the check fails, the new
                    // instance is dropped without an insert.
                    if (!(entity instanceof ExternalNameDescriptionEntity)) {
                        return null;
                    }

                    ExternalNameDescriptionEntity externalNameDescriptionEntity = (ExternalNameDescriptionEntity) entity;
                    externalNameDescriptionEntity.setName(name);
                    externalNameDescriptionEntity.setDescription(description);
                    externalNameDescriptionEntity.setExternalId(externalId);
                    insert(entity);

                    return entity;
                } catch (InstantiationException e) {
                    log.error(e.getMessage(), e);
                    return null;
                } catch (IllegalAccessException e) {
                    log.error(e.getMessage(), e);
                    return null;
                }
            } else {
                if (entity instanceof ExternalNameDescriptionEntity) {
                    ExternalNameDescriptionEntity externalNameDescriptionEntity = (ExternalNameDescriptionEntity) entity;
                    externalNameDescriptionEntity.setName(name);
                    externalNameDescriptionEntity.setDescription(description);
                    externalNameDescriptionEntity.setExternalId(externalId);
                    update(entity);

                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Shared by the two list lookups: it matches any of the given external ids and excludes
     * removed rows.
     */
    private void addExternalRestriction(Criteria criteria, List<String> externalIds) {
        criteria.add(SQLRestrictions.in("externalId", externalIds));
        criteria.add(Restrictions.eq("remove", false));
    }
}
