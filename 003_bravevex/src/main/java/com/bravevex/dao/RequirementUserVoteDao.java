/*
 * Declares the data-access contract for RequirementUserVote records with Long keys, adding vote
 * operations addressed by requirement id and user id, some also by project id.
 */
package com.bravevex.dao;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.RequirementUserVote;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.List;

public interface RequirementUserVoteDao extends BaseDao<RequirementUserVote, Long> {
	RequirementUserVote addVote(Long projectId, Long requirementId, Long userId) throws RMsisException;
	Long getNoOfVotesByRequirementId(Long requirementId) throws RMsisException;
	/**
	 * Declares no RMsisException, unlike the other members here.
	 */
	MultiValueMap<Long,Long> getRequirementIdVotesMap(List<Long> requirementIds);
	boolean hasVoted(Long requirementId, Long userId) throws RMsisException;
	void removeVote(Long projectId, Long requirementId, Long userId) throws RMsisException;
}
