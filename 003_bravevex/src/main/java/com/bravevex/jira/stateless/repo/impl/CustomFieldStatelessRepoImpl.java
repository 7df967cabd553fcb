/*
 * Lists the ids of one organization's custom fields that are flagged both global and enabled.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.jira.stateless.repo.CustomFieldStatelessRepo;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.CustomField;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomFieldStatelessRepoImpl extends BaseStatelessRepoImpl<CustomField> implements CustomFieldStatelessRepo {
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Override
    public List<Long> getDefaultEnabledCustomFieldIdsByOrganizationId(Long organizationId) {
        Criteria criteria = statelessSessionFactory.getSession().createCriteria(CustomField.class);
        criteria.add(Restrictions.eq("organizationId", organizationId));
        criteria.add(Restrictions.eq("isGlobal", true));
        criteria.add(Restrictions.eq("isEnabled", true));
        // The projection makes list() return only the id values rather than whole CustomField
        // entities, so callers get a list of Long and nothing is loaded beyond that column.
        criteria.setProjection(Projections.property("id"));
        return criteria.list();
    }
}
