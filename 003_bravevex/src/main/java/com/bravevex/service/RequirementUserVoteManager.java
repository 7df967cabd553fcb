/*
 * Declares the service contract for user votes on requirements: adding and removing a vote by
 * requirement, user and project, checking whether a user has voted, and counting votes.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementUserVote;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.List;

public interface RequirementUserVoteManager extends GenericManager<RequirementUserVote, Long> {
	public RequirementUserVote addVote(Long requirementId, Long userId, Long projectId) throws RMsisException;
	public void removeVote(Long requirementId, Long userId, Long projectId) throws RMsisException;
	/**
	 * Batch form for many requirements, returning a MultiValueMap keyed by requirement id with
	 * Long values.
	 */
	public MultiValueMap<Long, Long> getRequirementIdVotesMap(List<Long> requirementIds);
	public boolean hasVoted(Long requirementId, Long userId) throws RMsisException;
	public Long getNoOfVotesByRequirementId(Long requirementId) throws RMsisException;
}
