package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.dao.WorkflowTransitionDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.importer.RequirementImporter;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.service.CustomFieldManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware{
	@Autowired
	private SecurityHelper security;
	@Autowired
	private RequirementStatusDao requirementStatusDao;
	@Autowired
	private CustomFieldManager customFieldManager;
	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;
	@Autowired
	private ConfigDao configDao;
	
	private Requirement fillImportedMap(Project project, Long lastUniqueId, boolean isPlanned, Map<String, Object> row, RequirementImporter importer, List<String> fields, TimeTracking timeTracking) throws RMsisException{
		Long userId = security.getUserId();
		
		Requirement req = importer.getRequirement(row);
		if(req == null){
			req = new Requirement();
		}
		
		for(String field : fields){
			Object value = row.get(field);
			
			// requirement summary
			if(field.equals("REQ_TEXT")){
				if(req.getId() != null && req.getIsLocked())
					continue;
				
				String summary = Util.getString(value);
				if(summary == null)
					throw new RMsisException("Requirement Summary is a required field.");
				if(configDao.isRequirementSummaryRte()){
					req.setHtmlText(Util.nlToBr(summary, false));
					req.setPlainText(Util.getHTMLToPlainText(summary));
				}else{
					req.setHtmlText(summary);
					req.setPlainText(summary);
				}
				
			//requirement description	
			}else if(field.equals("REQ_DESCRIPTION")){
				if(req.getId() != null && req.getIsLocked())
					continue;
				
				String description = Util.getString(value);
				req.setDescription(Util.nlToBr(description, false));
				req.setPlainDescription(Util.getHTMLToPlainText(description));
				
			//requirement effort	
			}else if(field.equals("REQ_EFFORT")){
				String valueStr = "0";
				if(value != null)
					valueStr = value.toString();
				Double effort = timeTracking.parseEffort(valueStr);
				req.setEffort(effort);
				
			//requirement actual effort
			}else if(field.equals("REQ_ACTUAL_EFFORT")){
				String valueStr = "0";
				if(value != null)
					valueStr = value.toString();
				Double actualEffort = timeTracking.parseEffort(valueStr);
				req.setActualEffort(actualEffort);
				
			//requirement size	
			}else if(field.equals("REQ_SIZE")){
				Double size = Util.getDouble(value);
				req.setSize(size);
				
			//requirement priority
			}else if(field.equals("REQ_PRIORITY")){
				Long priorityId = Util.getLong(value);
				if(priorityId == null)
					throw new RMsisException("Requirement priority is required.");
				else
					req.setPriorityId(priorityId);
				
			//requirement criticality
			}else if(field.equals("REQ_CRITICALITY")){
				Long criticalityId = Util.getLong(value);
				req.setCriticalityId(criticalityId);
				
			//requirement technical risk
			}else if(field.equals("REQ_TECHNICAL_RISK")){
				Long technicalRiskId = Util.getLong(value);
				req.setTechnicalRiskId(technicalRiskId);
				
			//requirement status
			}else if(field.equals("REQ_STATUS")){
				Long statusId = Util.getLong(value);
				req.setRequirementStatusId(statusId);
				
			//requirement feasibilty	
			}else if(field.equals("REQ_FEASIBILITY")){
				Long feasibilityId = Util.getLong(value);
				req.setFeasibilityId(feasibilityId);
				
			//requirement reporter
			}else if(field.equals("REQ_REPORTER") && req.getId() == null){
				Long reporterId = Util.getLong(value);
				if(reporterId != null)
					req.setOwnerId(reporterId);
				
			//requirement created at
			}else if(field.equals("CREATED_AT") && req.getId() == null){
				Long createdAtTimestamp = Util.getLong(value);
				Date createdAt = new Date();
				if(createdAtTimestamp != null)
					createdAt = new Date(createdAtTimestamp);
				req.setCreatedAt(createdAt);
				
			//requirement key alias
			}else if(field.equals("KEY_ALIAS") && req.getId() == null){
				req.setKeyAlias(Util.getString(value));
				
			//requirement assignee
			}else if(field.equals("REQ_ASSIGNEE")){
				Long assingneeId = Util.getLong(value);
				req.setAssigneeId(assingneeId);
				
			//requirement external id
			}else if(field.equals("REQ_EXTERNAL_ID")){
				req.setExternalId(Util.getString(value));
			}
		}
		
		if(req.getId() == null){
			req.setProjectId(project.getId());
			lastUniqueId++;
			req.setUniqueId(lastUniqueId);
			req.setRequirementKey(Util.getRequirementKey(project.getProjectKey(), lastUniqueId));
			req.setIsPlanned(isPlanned);
			if(req.getOwnerId() == null)
				req.setOwnerId(userId);
		}
		
		return req;
	}
	
	@Override
	public List<Requirement> getByUniqueIds(Long projectId, Collection<Long> uniqueIds, boolean sorting) {
		String query = new StringBuilder("from Requirement r where r.projectId=:projectId and ").append(SQLRestrictions.inQuery("r.uniqueId", uniqueIds)).append(" and r.remove=false").toString();
		
		if(sorting){
			query = new StringBuilder(query).append(" order by r.id asc").toString();
		}
		
		return getSessionFactory().getCurrentSession().createQuery(query).setParameter("projectId",projectId).list();
	}

	@Override
	public List<Requirement> getByUniqueIds(Long projectId,	Collection<Long> uniqueIds) {
		return getByUniqueIds(projectId, uniqueIds, false);
	}
	
	@SuppressWarnings("unchecked")
	private boolean validateBulkOperation(List<Requirement> requirements, Long optionId, String fieldName, final boolean isPlanned, final Boolean confirmForLeaf, Map result) throws RMsisException{
		boolean isValid = true;
		Long userId = security.getUserId();

		if(!requirements.isEmpty()){
			if(isPlanned){
				final List notLeaf = new ArrayList();
				final List notWTDefined = new ArrayList();
				final List wtDenied = new ArrayList();
				final List reqsMustBeAssigned	= new ArrayList();
				final List lockedReqs = new ArrayList();
				final List accessDenied = new ArrayList();		
				final List leafOperated = Arrays.asList(new String[]{"CATEGORY","RELEASE", "REQ_PRIORITY", "REQ_CRITICALITY", "REQ_TECHNICAL_RISK", "REQ_STATUS", "REQ_FEASIBILITY", "REQ_ASSIGNEE", "REQ_REPORTER"});
				final List nonleafOperated = Arrays.asList(new String[]{"REQUIREMENT_USER_SOURCE", "REQUIREMENTSOURCE"});
				
				if(!leafOperated.contains(fieldName)){
					if(nonleafOperated.contains(fieldName)){
						for(Requirement requirement : requirements){
							if(!Util.canEditRequirement(requirement, userId, security))
								accessDenied.add(requirement);
						}
					}else if(fieldName.startsWith("CustomField-")){
						Long customFieldId = Util.getLong(Util.getFixFormatString("CustomField-", fieldName));
						CustomField customField = (CustomField)customFieldManager.get(customFieldId);
						
						for(Requirement req : requirements){
							if(req.getIsLocked()){
								if(!Boolean.TRUE.equals(customField.getIsEditableForCommitted()))
									lockedReqs.add(req);
							}
						}
					}else{
						throw new RMsisException(127, FieldName.get(fieldName));
					}
					
				}else{
					Long wfId = null;
					Long assignedStatusId = null;
					if(fieldName.equals("REQ_STATUS") || fieldName.equals("REQ_ASSIGNEE")){
						wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));
						assignedStatusId = requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, true);
					}
					
					for(Requirement requirement : requirements){
						RequirementHierarchy rh = requirement.getRequirementHierarchy();
						
						if(!rh.getIsLeaf()){
							notLeaf.add(requirement);
						}else if(!Util.canEditRequirement(requirement, userId, security)){
							accessDenied.add(requirement);
						}else if(fieldName.equals("REQ_STATUS") || fieldName.equals("REQ_ASSIGNEE")){
							try{
								Long assigneeId = null;
								Long statusId = optionId;
								if(fieldName.equals("REQ_ASSIGNEE")){
									assigneeId = optionId;
									statusId = assignedStatusId;
								}
								
								workflowTransitionDao.canDoTransition(requirement, wfId, requirement.getRequirementStatusId(), statusId, assigneeId, true);
							}catch(RMsisException re){
								if(re.getErrorCode() == 108){
									notWTDefined.add(requirement);
								}else if(re.getErrorCode() == 109){
									wtDenied.add(requirement);
								}else if(re.getErrorCode() == 110){
									reqsMustBeAssigned.add(requirement);
								}
							}
						}
					}
				}
					
				if(!notLeaf.isEmpty()){
					isValid = handleLeafOnlyOperation(requirements.size() == notLeaf.size(), confirmForLeaf, result);
				}
				
				if(isValid){
					if(!accessDenied.isEmpty()){
						throw new RMsisException(128, accessDenied);
					}else if(!notWTDefined.isEmpty() || !wtDenied.isEmpty() || !reqsMustBeAssigned.isEmpty()){
						List exs = new ArrayList();
						if(!notWTDefined.isEmpty()){
							exs.add(new RMsisException(108, notWTDefined));
						}
						if(!wtDenied.isEmpty()){
							exs.add(new RMsisException(109, wtDenied));
						}
						if(!reqsMustBeAssigned.isEmpty()){
							exs.add(new RMsisException(110, reqsMustBeAssigned));
						}
						
						throw new RMsisException(4, exs);
					}else if(!lockedReqs.isEmpty()){
						throw new RMsisException(121, lockedReqs);
					}
				}
			}
		}else{
			throw new RMsisException(3, null);
		}
		
		return isValid;
	}
}
