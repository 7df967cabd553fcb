package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.WorkflowTransitionDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.UserManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware{
	@Autowired
	private SecurityHelper security; 
	
	@Autowired
	private UserManager userManager;
	
	@Autowired
	private AttachmentDao attachmentDao;
	
	@Autowired
	private CommentManager commentManager;
	
	@Autowired
	private CategoryManager categoryManager;
	
	@Autowired
	private BaselineManager baselineManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;
	
	@Autowired
	private ConfigDao configDao;
	
	@Autowired
    private RequirementUserVoteManager requirementUserVoteManager;
	
	@Autowired
	private RequirementSourceManager requirementSourceManager;
	
	private Map getUnplannedRequirementHashMap(Long orgId, Requirement req, Long userId, Map<Long, List<Long>> rcMap, Map<Long, List<Map>> raMap, 
		Map<Long,List<Comment>> rCommentMap, Map<Long, Category> categoryMap, Boolean isExport, boolean orderedComments, 
		MultiValueMap<Long, Long> voteMap, Map<Long, MultiValueMap<Long, String>> reqFieldMap, Map<Long, List<Long>> isMap, Map<Long, List<Long>> esMap, 
		Map<Long,User> idUserMap, Map<Long,RequirementSource> externalSourceMap, TimeTracking timeTracking) throws RMsisException {	

		if(timeTracking==null)
			timeTracking = configDao.getTimeTracking();	
		
		Map requirement = Util.getRequirementHashMap(req, timeTracking, idUserMap, configDao.isDisplayAssigneeFullName());
		if(isExport)
			requirement.put("fullRequirementKey", Util.getFullRequirementKey(req));
		
		List comments = null;
		if(rCommentMap!=null)
			comments = rCommentMap.get(req.getId());
		else
			comments = commentManager.getByRequirementId(req.getId());
		
		//collect commenter ids missing from the user map and add them to cIdUserMap
		Map cIdUserMap = new HashMap();
		if(idUserMap!=null)
			cIdUserMap.putAll(idUserMap);
		
		Set cUserIds = new HashSet();
		for(Comment comment : (List<Comment>)comments) {
			Long cUserId = comment.getUserId();
			Long cDeletedById = comment.getDeletedById();
			Long cEditedById = comment.getEditedById();
			
			if(cUserId!=null && !cUserIds.contains(cUserId) && !cIdUserMap.containsKey(cUserId))
				cUserIds.add(cUserId);
			
			if(cDeletedById!=null && !cUserIds.contains(cDeletedById) && !cIdUserMap.containsKey(cDeletedById))
				cUserIds.add(cDeletedById);
			
			if(cEditedById!=null && !cUserIds.contains(cEditedById) && !cIdUserMap.containsKey(cEditedById))
				cUserIds.add(cEditedById);
		}
		
		if(!cUserIds.isEmpty())
			cIdUserMap.putAll(userManager.getIdUserHashByIds(cUserIds));
		
		boolean hasEditPermission = Util.canEditRequirement(req, userId, security);
		if(orderedComments) {
			Comment latestComment = new Comment();
			requirement.put("comments", commentManager.getOrderedComments(orgId, comments, latestComment, isExport, cIdUserMap, hasEditPermission, false, configDao.isDisplayCommentFullName()));
			requirement.put("latestComment", latestComment.getText());
		} else {
			requirement.put("comments", Util.getDomainHashMap(comments));
		}
		
		if(raMap!=null)
			requirement.put("attachments", raMap.get(req.getId()));
		else
			requirement.put("attachments", Util.getDomainHashMap(attachmentDao.getByRequirementId(req.getId())));
				
		if(rcMap!=null) {
			List categoryIds = rcMap.get(req.getId());
			
			if(!isExport) {
				requirement.put("categories", categoryIds);
			} else {
				List categories = new ArrayList();
				if(categoryIds!=null && !categoryIds.isEmpty()) {
					for(Long categoryId : (List<Long>)categoryIds) {
						if(categoryMap.get(categoryId)!=null) {
							categories.add(categoryMap.get(categoryId));
						}
					}
				}
				requirement.put("categories", Util.getDomainHashMap(categories));
			}
		} else {
			requirement.put("categories", Util.getDomainIdList(categoryManager.getByRequirementId(req.getId())));
		}
		
		if(isMap!=null) {
			List internalSourceIds = isMap.get(req.getId());
			if(!isExport) {
				requirement.put("internalSourceIds", internalSourceIds);
			} else {
				List internalSources = new ArrayList();
				if(internalSourceIds!=null && !internalSourceIds.isEmpty()) {
					for(Long internalSourceId : (List<Long>)internalSourceIds) {
						if(idUserMap.get(internalSourceId)!=null) {
							internalSources.add(idUserMap.get(internalSourceId));
						}
					}
				}
				requirement.put("internalSources", Util.getDomainHashMap(internalSources));
			}
		} else {
			requirement.put("internalSourceIds", entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE"));
		}
		
		List internalSrcIds = entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
		if(internalSrcIds!=null && !internalSrcIds.isEmpty()) {
			String internalSourceList = "";
			if(!internalSrcIds.isEmpty()) {
				List users = userManager.getByIds(internalSrcIds);
				for(User user : (List<User>)users) {
					if(internalSourceList.isEmpty()) {
						internalSourceList = internalSourceList.concat(user.getUsername());
					} else {
						internalSourceList = internalSourceList.concat(", ".concat(user.getUsername()));
					}
				}
			}
			requirement.put("internalSourceList", internalSourceList);
		}else {
			requirement.put("internalSourceList","");
		}
		
		
		if(esMap!=null) {
			List externalSourceIds = esMap.get(req.getId());
			
			if(!isExport) {
				requirement.put("externalSourceIds", externalSourceIds);
			} else {
				List externalSources = new ArrayList();
				if(externalSourceIds!=null && !externalSourceIds.isEmpty()) {
					for(Long externalSourceId : (List<Long>)externalSourceIds) {
						if(externalSourceMap.get(externalSourceId)!=null) {
							externalSources.add(externalSourceMap.get(externalSourceId));
						}
					}
				}
				requirement.put("externalSources", Util.getDomainHashMap(externalSources));
			}
		} else {
			requirement.put("externalSourceIds", entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "REQUIREMENTSOURCE"));
		}
		
		User owner = null;
		if(idUserMap!=null) {
			owner = idUserMap.get(req.getOwnerId());
		} else {
			Long ownerId = req.getOwnerId();
			if(ownerId!=null) {
				owner = userManager.get(ownerId);
			}
		}
		if(owner!=null)
			requirement.put("owner", owner.getUsername());
		else
			requirement.put("owner", null);
		
		requirement.put("edit", hasEditPermission);
		requirement.put("delete", Util.canDeleteRequirement(req, userId, security));
		
		// Setting user vote details
		Long noOfVotes = 0L;
		boolean hasVoted = false;
		if (voteMap != null) {
			List userIds = voteMap.get(req.getId());
			if (userIds != null) {
				noOfVotes = Util.getLong("" + userIds.size());
				hasVoted = userIds.contains(userId);
			}
		}
		else {
			noOfVotes = requirementUserVoteManager.getNoOfVotesByRequirementId(req.getId());
			hasVoted = requirementUserVoteManager.hasVoted(req.getId(), userId);
		}

		requirement.put("noOfVotes", noOfVotes);
		requirement.put("hasVoted", hasVoted);
	
		MultiValueMap customFieldMap = null;
		if(reqFieldMap!=null)
			customFieldMap = reqFieldMap.get(req.getId());
		else
			customFieldMap = requirementFieldManager.getMapByEntityId(req.getId());
		
		if(customFieldMap!=null) {
			requirement.put("customFieldMap", customFieldMap.getMap());
		}
		
		return requirement;
	}
	
	private Map getPlannedExtraHashMap(Map requirement, Requirement req, Map<Long,List<Long>> rbMap, Map<Long,Baseline> baselineMap, 
		MultiValueMap<Long, Long> rdMap, MultiValueMap<Long, Long> drMap, Map<Long,Requirement> dependencyIdReqMap, Map<Long,Long> releaseMap, Map<Long, MultiValueMap<Long, String>> transitionMap, boolean isExport) throws RMsisException {	
		
		RequirementHierarchy rh = req.getRequirementHierarchy();  
		requirement.put("level",rh.getLevel());
		
		if(releaseMap!=null) {
			requirement.put("projectReleaseId", releaseMap.get(req.getId()));
		} else {
			Long releaseId = entityLinkManager.getLinkedEntityIdByEntityId(req.getId(), "REQUIREMENT", "RELEASE");
			requirement.put("projectReleaseId", releaseId);
		}
		
		requirement.put("externalId",req.getExternalId());
		requirement.put("isParent", !rh.getIsLeaf());
		requirement.put("parentRequirementId", rh.getParentId());
		requirement.put("order", rh.getOrder());
		
		
		if(rbMap!=null) {
			List baselineIds = rbMap.get(req.getId());
			if(!isExport) {
				requirement.put("baselines", baselineIds);
			} else {
				List baselines = new ArrayList();
				if(baselineIds!=null && !baselineIds.isEmpty()) {
					for(Long baselineId : (List<Long>)baselineIds) {
						if(baselineMap.get(baselineId)!=null) {
							baselines.add(baselineMap.get(baselineId));
						}
					}
				}
				requirement.put("baselines", Util.getDomainHashMap(baselines));
			}
		} else {
			requirement.put("baselines", entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "BASELINE"));
		}
		
		if(rdMap!=null) {
			List dependencyIds = rdMap.get(req.getId());
			if(dependencyIds!=null) {
				List dependencies = new ArrayList();
				for(Long dependencyId : (List<Long>) dependencyIds) {
					dependencies.add(dependencyIdReqMap.get(dependencyId));
				}
				requirement.put("dependsOn", Util.getRequirementsLinkHashMap(dependencies));
			}
			
			if(drMap!=null) {
				List dependentIds = drMap.get(req.getId());
				if(dependentIds!=null) {
					List dependents = new ArrayList();
					for(Long dependentId : (List<Long>) dependentIds) {
						dependents.add(dependencyIdReqMap.get(dependentId));
					}
					requirement.put("dependents", Util.getRequirementsLinkHashMap(dependents));
				}
			}
		} else {
			List dependencies = getDependencies(req.getId());
			requirement.put("dependsOn", Util.getRequirementsLinkHashMap(dependencies));
			
			List dependents = getDependents(req.getId());
			requirement.put("dependents", Util.getRequirementsLinkHashMap(dependents));
		}
		
		requirement.put("baselineStatus",req.getBaselineStatus());
		
		MultiValueMap statusTransitionMap = null;
		if(transitionMap!=null) {
			statusTransitionMap = transitionMap.get(req.getRequirementStatusId());
		} else {
			Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
			statusTransitionMap = workflowTransitionDao.getWorkflowTransitionPermissionMap(wfId, req.getRequirementStatusId(), true);
		}
		requirement.put("activeStatusStates", Util.getActiveStatusStates(req, statusTransitionMap, security));
		
		return requirement;
	}
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Map> getRequirementsHashMap(Long orgId, Long projectId, Long userId, List<Requirement> reqs, boolean isExport, boolean orderedComments) throws RMsisException {
		if(isExport && orgId==null)
			throw new RMsisException(32, null);
		
		List reqsMap = new ArrayList();
		
		Map dependencyIdReqMap = new HashMap();
		Map<Long,Category> categoryMap = null;
		Map<Long,Baseline> baselineMap = null;
		Map<Long,RequirementSource> externalSourceMap = null;
		TimeTracking timeTracking = configDao.getTimeTracking();
		
		Set userIds = new HashSet();
		if(reqs != null) {
			for(Requirement requirement : reqs) {
				Long assigneeId = requirement.getAssigneeId();
				Long ownerId = requirement.getOwnerId();
				if(assigneeId!=null)
					userIds.add(assigneeId);
				if(ownerId!=null)
					userIds.add(ownerId);
			}
		}
		
		if(reqs!=null) {
			List reqIds = Util.getDomainIdList(reqs);
			Map rcMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "CATEGORY", null, null);
			Map rbMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "BASELINE", null, null);
			Map esMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENTSOURCE", null, null);
			Map isMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(reqIds, "REQUIREMENT", "REQUIREMENT_USER_SOURCE", userIds, null);
			MultiValueMap voteMap = requirementUserVoteManager.getRequirementIdVotesMap(reqIds);
			
			Map raMap = attachmentDao.getEntityIdAttachmentsMapByEntityIds(reqIds, "REQUIREMENT");
			Map rCommentMap = getRequirementCommentsByRequirementIds(reqIds);
			
			Set allDependencyIds = new HashSet();
			MultiValueMap rdMap = getRequirementDependenciesMapByRequirementIds(reqIds, allDependencyIds);		
			MultiValueMap drMap = getRequirementDependentsMapByRequirementIds(reqIds, allDependencyIds);
			
			Map releaseMap = entityLinkManager.getEntityLinkedEntityIdMapByEntityIds(reqIds, "REQUIREMENT", "RELEASE");
			Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
			Map transitionMap = workflowTransitionDao.getWorkflowTransitionPermissionMap(wfId, true);
			
			if(!allDependencyIds.isEmpty()) {
				List dependencyReqs = get(allDependencyIds);
				for(Requirement dependency : (List<Requirement>)dependencyReqs)
					dependencyIdReqMap.put(dependency.getId(), dependency);
			}
			
			if(isExport) {
				categoryMap = categoryManager.getIdCategoryHashMap(projectId);
				baselineMap = baselineManager.getIdBaselineHashMap(projectId);
				externalSourceMap = requirementSourceManager.getIdRequirementSourceHashMapByProjectId(projectId);
			}
			
			//map of assignee and owner ids to users
			Map idUserMap = userManager.getIdUserHashByIds(userIds);			
			Map reqFieldMap = requirementFieldManager.getMapByEntityIds(reqIds);
			
			for(Requirement req : reqs) {
				reqsMap.add(getRequirementHashMap(orgId, req, userId, rcMap, rbMap, rdMap, drMap, dependencyIdReqMap,
								raMap, rCommentMap, releaseMap, categoryMap, baselineMap, transitionMap, reqFieldMap, isExport, orderedComments, voteMap, isMap, esMap, idUserMap, externalSourceMap, timeTracking));
			}
			
			return reqsMap;
		}
		
		return reqsMap;
	}
	
	@Override
	public Map getRequirementHashMap(Long orgId, Requirement req, Long userId) throws RMsisException {
		return getRequirementHashMap(orgId, req, userId, null, null, null, null, null, null, null, null, null, null, null, null, false, true, null, null, null, null, null, null);
	}
	
	private Map getRequirementHashMap(Long orgId, Requirement req, Long userId , Map rcMap, Map<Long,List<Long>> rbMap, MultiValueMap<Long, Long> rdMap, 
		MultiValueMap<Long, Long> drMap, Map<Long,Requirement> dependencyIdReqMap, Map<Long,List<Map>> raMap, Map<Long,List<Comment>> rCommentMap, Map<Long,Long> releaseMap,
		Map<Long,Category> categoryMap, Map<Long,Baseline> baselineMap, Map<Long, MultiValueMap<Long, String>> transitionMap, Map<Long, MultiValueMap<Long, String>> reqFieldMap, boolean isExport, 
		boolean orderedComments, MultiValueMap<Long, Long> voteMap, Map<Long, List<Long>> isMap, Map<Long, List<Long>> esMap, Map<Long,User> internalSourceMap, Map<Long,RequirementSource> externalSourceMap, TimeTracking timeTracking) throws RMsisException {	
		Map reqMap =  getUnplannedRequirementHashMap(orgId, req, userId, rcMap, raMap, rCommentMap, categoryMap, isExport, orderedComments, voteMap, 
			reqFieldMap, isMap, esMap, internalSourceMap, externalSourceMap, timeTracking);
		if(req.getIsPlanned()!=null && req.getIsPlanned()) {
			getPlannedExtraHashMap(reqMap, req, rbMap, baselineMap, rdMap, drMap, dependencyIdReqMap, releaseMap, transitionMap, isExport);
		}
		return reqMap;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean validateHasAllRequirements(List<Long> reqIds, List<Requirement> reqs) throws RMsisException {
		if(reqIds.size()==reqs.size()) {
			return true;
		} else {
			List newReqIds = new ArrayList();
			for(Requirement req : reqs) {
				newReqIds.add(req.getId());
			}
			reqIds.removeAll(newReqIds);
			
			if(!reqIds.isEmpty())
				throw new RMsisException(3, reqIds);
			else
				throw new RMsisException(1, null);
		}
	}
	
	private boolean validatePasteRequirements(List<Long> reqIds, List<Requirement> reqs, Long previousRequirementId, Requirement prevReq, List<RMsisException> exs) throws RMsisException {
		if(validateHasAllRequirements(reqIds, reqs)){
			if(previousRequirementId!=null && previousRequirementId>0 && prevReq==null) {
				throw new RMsisException(60, previousRequirementId);
			} else if(prevReq!=null && !prevReq.getIsPlanned()) {
				throw new RMsisException(61, null);
			}
		}
		
		return exs.isEmpty();
	}
	
	
}
