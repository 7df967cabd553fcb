package com.bravevex.dao.hibernate;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class TestCaseDaoHibernate$AjcClosure1 extends AroundClosure {
  public TestCaseDaoHibernate$AjcClosure1 (Object[] args) {
    super(args);
  }

  public Object run(Object[] args) {
    Object[] state = super.state;
    TestCaseDaoHibernate
            .copyTestCasesToProject_aroundBody0((TestCaseDaoHibernate) state[0], (Long)state[1], (Long)state[2], (List)state[3], (JoinPoint)state[4]);
    return null;
  }
}
