package com.bravevex.dao.hibernate;

import org.aspectj.runtime.internal.AroundClosure;

public class ConfigDaoHibernate$AjcClosure3
  extends AroundClosure
{
  public ConfigDaoHibernate$AjcClosure3(Object[] state)
  {
    super(state);
  }
  
  public Object run(Object[] args)
  {
    ConfigDaoHibernate.postMigrateData_aroundBody2((ConfigDaoHibernate)args[0]);
    return null;
  }
}
