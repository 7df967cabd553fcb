package com.bravevex.dao.hibernate;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RequirementDaoHibernate$AjcClosure1 extends AroundClosure {

	public RequirementDaoHibernate$AjcClosure1(Object[] args) { super(args); }

	public Object run(Object[] args) {
		Object[] state = this.state;
		return RequirementDaoHibernate.copyRequirementsToProject_aroundBody0((RequirementDaoHibernate)state[0], (Long)state[1], (List)state[2], (Long)state[3], (Boolean)state[4], (Boolean)state[5], (Boolean)state[6], (Boolean)state[7], (JoinPoint) state[8]);
	}

}
