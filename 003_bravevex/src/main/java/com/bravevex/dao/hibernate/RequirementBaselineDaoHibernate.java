/*
 * Provides Hibernate data access for requirement baseline records, registered as the
 * requirementBaselineDao bean. The base class supplies the persistence, and this class adds a
 * factory method that assembles a baseline row from raw values.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.RequirementBaselineDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.RequirementBaseline;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ChangeGroupManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("requirementBaselineDao")
public class RequirementBaselineDaoHibernate extends BaseDaoHibernate<RequirementBaseline, Long> implements RequirementBaselineDao {

	@Autowired BaselineManager baselineManager;
	@Autowired ChangeGroupManager changeGroupManager;
	@Autowired SecurityHelper security;

	public RequirementBaselineDaoHibernate() {
		super(RequirementBaseline.class);
	}
	
	/**
	 * Only builds and returns a new object with the given values copied in. Nothing is saved, so
	 * the caller must persist the result, and no argument is checked, so nulls are passed straight
	 * through.
	 */
	@Override
	public RequirementBaseline fill(Long requirementId, Long uniqueId, Long baselineId, Integer left, Integer right, Integer level, Double effort)
			throws RMsisException {
		RequirementBaseline rb = new RequirementBaseline();
		rb.setRequirementId(requirementId);
		rb.setUniqueId(uniqueId);
		rb.setBaselineId(baselineId);
		rb.setLeft(left);
		rb.setRight(right);
		rb.setLevel(level);
		rb.setEffort(effort);
		return rb;
	}
}
