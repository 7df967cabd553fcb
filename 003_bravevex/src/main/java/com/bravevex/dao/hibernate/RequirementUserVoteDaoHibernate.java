/*
 * Records user votes on requirements as rows that pair a requirement id with a user id. Adding and
 * removing both look the pair up first through the private get, so a repeated add returns the
 * existing row and removing a missing vote does nothing. Vote counts and a map from requirement to
 * voting users are read with direct queries. The projectId argument of addVote and removeVote is
 * not read in this code.
 */
package com.bravevex.dao.hibernate;

import com.bravevex.dao.RequirementUserVoteDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.RequirementUserVote;
import com.bravevex.rmsis.util.MultiValueMap;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("requirementUserVoteDao")
public class RequirementUserVoteDaoHibernate extends
		BaseDaoHibernate<RequirementUserVote, Long> implements
		RequirementUserVoteDao {

	public RequirementUserVoteDaoHibernate() {
		super(RequirementUserVote.class);
	}
	
	public RequirementUserVote addVote(Long projectId, Long requirementId, Long userId) throws RMsisException {
		// Null ids throw inside get before anything is saved; an existing vote is returned as is,
		// so a repeated call adds no second row.
		RequirementUserVote userVote = get(requirementId, userId);
		if(userVote == null) {
			userVote = new RequirementUserVote();
			userVote.setRequirementId(requirementId);
			userVote.setUserId(userId);
			return save(userVote);
		}
		else return userVote;
	}
	
	public void removeVote(Long projectId, Long requirementId, Long userId) throws RMsisException {
		if(requirementId == null || userId == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		RequirementUserVote vote = get(requirementId, userId);
		// When the user has not voted, the call does nothing and throws nothing.
		if(vote != null) {
			getHibernateTemplate().delete(vote);
		}
	}
	
	/**
	 * Both ids are required; returns the first row for the pair or null.
	 */
	private RequirementUserVote get(Long requirementId, Long userId) throws RMsisException {
		if(requirementId == null || userId == null) {
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
	
		List<RequirementUserVote> votes = getSessionFactory().getCurrentSession().createQuery("from RequirementUserVote ruv where ruv.requirementId=:requirementId and ruv.userId=:userId")
				.setParameter("requirementId", requirementId)
				.setParameter("userId", userId)
				.list();
		
		if(!votes.isEmpty()) return votes.get(0);
		return null;
	}
	
	/**
	 * Null ids throw instead of returning false.
	 */
	public boolean hasVoted(Long requirementId, Long userId) throws RMsisException {
		RequirementUserVote vote = get(requirementId, userId);
		if(vote != null) return true;
		return false;
	}
	
	public Long getNoOfVotesByRequirementId(Long requirementId)  throws RMsisException {
		if(requirementId == null) throw new RMsisException(ET.INVALID_ARGS, null);
		List<Long> count = getSessionFactory().getCurrentSession().createQuery("select count(*) from RequirementUserVote ruv where ruv.requirementId=:requirementId")
				.setParameter("requirementId", requirementId).list();
		// A count query gives back one row, so the zero fallback applies only if the list comes
		// back empty.
		if(!count.isEmpty()) return count.get(0);
		
		return 0L;
	}
	
	public MultiValueMap<Long, Long> getRequirementIdVotesMap(List<Long> requirementIds) {
		MultiValueMap<Long, Long> voteMap = new MultiValueMap<Long, Long>();
		// A null or empty id list returns an empty map without a query.
		if(requirementIds == null || requirementIds.isEmpty()) return voteMap;
		
		List<RequirementUserVote> votes = getSessionFactory().getCurrentSession().createCriteria(RequirementUserVote.class)
				.add(SQLRestrictions.in("requirementId", requirementIds)).list();
		
		for(RequirementUserVote vote : votes) {
			// Adds one put for each vote row, grouping user ids under their requirement id;
			// requirements without votes get no key.
			voteMap.put(vote.getRequirementId(), vote.getUserId());
		}
		
		return voteMap;
	}
}
