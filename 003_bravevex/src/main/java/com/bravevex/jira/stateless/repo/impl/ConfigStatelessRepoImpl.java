/*
 * Reads named settings from Config rows and derives two new-user defaults from them. When no
 * default role id is configured, it falls back to a role lookup through the role repository.
 */
package com.bravevex.jira.stateless.repo.impl;

import com.bravevex.Util;
import com.bravevex.jira.stateless.repo.ConfigStatelessRepo;
import com.bravevex.jira.stateless.repo.RoleStatelessRepo;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Config;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigStatelessRepoImpl extends BaseStatelessRepoImpl<Config> implements ConfigStatelessRepo {
    @Autowired
    StatelessSessionFactory statelessSessionFactory;

    @Autowired
    RoleStatelessRepo roleStatelessRepo;

    @Override
    public Long getDefaultRoleIdForNewUser(Long organizationId) {
        // The configured value is converted with Util.getLong. When that yields null, for example
        // because no DEFAULT_ROLE_FOR_NEW_USER row exists, the code looks up the team-member role
        // id for the "PROJECT" scope of the organization instead.
        Long defaultRoleId = Util.getLong(getValueByName("DEFAULT_ROLE_FOR_NEW_USER"));
        if (defaultRoleId != null) {
            return defaultRoleId;
        }
        return roleStatelessRepo.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", organizationId);
    }

    @Override
    public boolean isActiveDefaultNewUser() {
        // getValueByName returns null when the setting is absent, and true is passed to
        // Util.getBoolean along with that value.
        return Util.getBoolean(getValueByName(SimpleConstants.IS_ACTIVE_DEFAULT_NEW_USER), true);
    }

    /**
     * Returns the first row with this name, or null when none match. No ordering is set, so this
     * query does not fix which of several same-named rows is picked.
     */
    private Config getByName(String name) {
        Criteria criteria = statelessSessionFactory.getSession().createCriteria(Config.class);
        criteria.add(Restrictions.eq("name", name));
        List<Config> configs = criteria.list();
        if (!configs.isEmpty()) {
            return configs.get(0);
        }
        return null;
    }

    public String getValueByName(String name) {
        Config config = getByName(name);
        if (config != null) {
            return config.getValue();
        }
        return null;
    }
}
