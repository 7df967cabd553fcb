package com.bravevex.dao.hibernate;

import com.bravevex.jira.sync.JiraSync;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.RequirementManager;

import org.aspectj.runtime.internal.AroundClosure;

public class ConfigDaoHibernate$AjcClosure1
  extends AroundClosure
{
  public ConfigDaoHibernate$AjcClosure1(Object[] state)
  {
    super(state);
  }
  
  public Object run(Object[] args)
  {
    Object[] state = this.state;
    ConfigDaoHibernate.migrateData_aroundBody0((ConfigDaoHibernate)args[0], (RequirementManager)state[1], (ArtifactManager)state[2], (JiraSync)state[3]);
    return null;
  }
}
