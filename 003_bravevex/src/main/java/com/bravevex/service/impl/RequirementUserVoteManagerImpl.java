/*
 * Records, removes and queries user votes on requirements by passing each call unchanged to the
 * RequirementUserVoteDao from the constructor, which also backs the inherited GenericManagerImpl
 * operations.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RequirementUserVoteDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementUserVote;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.RequirementUserVoteManager;

import java.util.List;

public class RequirementUserVoteManagerImpl extends GenericManagerImpl<RequirementUserVote, Long> implements RequirementUserVoteManager {

	private final RequirementUserVoteDao requirementUserVoteDao;

	public RequirementUserVoteManagerImpl(RequirementUserVoteDao requirementUserVoteDao) {
		super(requirementUserVoteDao);
		this.requirementUserVoteDao = requirementUserVoteDao;
	}

	/**
	 * addVote and removeVote take the same requirement, user and project triple; nothing here
	 * checks whether the user has already voted, so any such rule is left to the DAO.
	 */
	public RequirementUserVote addVote(Long requirementId, Long userId, Long projectId) throws RMsisException {
		return requirementUserVoteDao.addVote(requirementId, userId, projectId);
	}

	public void removeVote(Long requirementId, Long userId, Long projectId) throws RMsisException {
		requirementUserVoteDao.removeVote(requirementId, userId, projectId);
	}

	/**
	 * Batch form for many requirements in one call, returning the DAO's MultiValueMap keyed by
	 * Long.
	 */
	public MultiValueMap<Long, Long> getRequirementIdVotesMap(List<Long> requirementIds) {
		return requirementUserVoteDao.getRequirementIdVotesMap(requirementIds);
	}

	public boolean hasVoted(Long requirementId, Long userId) throws RMsisException {
		return requirementUserVoteDao.hasVoted(requirementId, userId);
	}

	public Long getNoOfVotesByRequirementId(Long requirementId) throws RMsisException {
		return requirementUserVoteDao.getNoOfVotesByRequirementId(requirementId);
	}
}
