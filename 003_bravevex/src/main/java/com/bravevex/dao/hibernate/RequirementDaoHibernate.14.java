package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiKeyMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware {

	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private UserManager userManager;
	
	@Autowired
	private PriorityManager priorityManager;
	
	@Autowired
	private TechnicalRiskManager technicalRiskManager;
	
	@Autowired
	private ProjectReleaseManager projectReleaseManager;
	
	@Autowired
	private CriticalityManager criticalityManager;
	
	@Autowired
	private FeasibilityManager feasibilityManager;
	
	@Autowired
	private RequirementStatusDao requirementStatusDao;
	
	@Autowired
	private CategoryManager categoryManager;
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private CustomFieldManager customFieldManager;

	@Autowired
	private FieldTypeManager fieldTypeManager;
	
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	
	@Autowired
	private FieldOptionManager fieldOptionManager;
	
	@Autowired
	private RequirementSourceManager requirementSourceManager;
	
	@Override
	public List<Requirement> bulkOperation(Long orgId, Long projectId, List<Long> ids, String fieldName, 
			Long optionId, List<Long> checked, List<Long> unchecked, List<Long> middleChecked, 
			boolean isPlanned, Boolean confirmForLeaf, Map result) throws RMsisException {
		List<Requirement> reqs = getByRequirementIds(ids, false, isPlanned);
		Long userId = security.getUserId();
		
		boolean isValid = validateBulkOperation(reqs, optionId, fieldName, isPlanned, confirmForLeaf, result);
		
		if (!isValid) return reqs;
		
		if (optionId != null || (checked != null && !checked.isEmpty()) || 
				(unchecked != null && !unchecked.isEmpty()) || (middleChecked != null && !middleChecked.isEmpty()) ||
				(optionId == null && fieldName.startsWith("CustomField-"))){
			List<Long> reqIds = Util.getDomainIdList(reqs);
			Map entityTypeHash = entityTypeManager.getNameIdHash();
			Long reqEntityTypeId = (Long)entityTypeHash.get("REQUIREMENT");
			Long releaseEntityTypeId = (Long)entityTypeHash.get("RELEASE");
			Long categoryEntityTypeId = (Long)entityTypeHash.get("CATEGORY");
			Long internalSourceTypeId = (Long)entityTypeHash.get("REQUIREMENT_USER_SOURCE");
			Long externalSourceTypeId = (Long)entityTypeHash.get("REQUIREMENTSOURCE");
			
			List<EntityLink> els = null;
			EntityLink el = null;
			List<EntityLink> removeEls = new ArrayList<EntityLink>();
			List<EntityLink> newEls = new ArrayList<EntityLink>();
			
			MultiValueMap eReqIdEntityIdsMap = new MultiValueMap();
			MultiKeyMap reqIdEntityIdElMap = new MultiKeyMap();
			
			if (fieldName.equals("RELEASE") || fieldName.equals("CATEGORY") || 
					fieldName.equals("REQUIREMENT_USER_SOURCE") || fieldName.equals("REQUIREMENTSOURCE")){
				Long entityTypeId = null;
				
				if (fieldName.equals("RELEASE")) {
					entityTypeId = releaseEntityTypeId;
				} else if (fieldName.equals("CATEGORY")) {
					entityTypeId = categoryEntityTypeId;
				} else if (fieldName.equals("REQUIREMENT_USER_SOURCE")) {
					entityTypeId = internalSourceTypeId;
				} else if (fieldName.equals("REQUIREMENTSOURCE")) {
					entityTypeId = externalSourceTypeId;
				}
				
				els = entityLinkManager.getByEntityIdsLong(reqIds, reqEntityTypeId, entityTypeId);
				for (Iterator<EntityLink> it = els.iterator(); it.hasNext();){
					el = (EntityLink)it.next();
					eReqIdEntityIdsMap.put(el.getEntityId(), el.getLinkedEntityId());
					reqIdEntityIdElMap.put(el.getEntityId(), el.getLinkedEntityId(), el);
				}
			}
			
			Long customFieldId = null;
			RequirementField rf = null;
			MultiValueMap reqIdRFMap = new MultiValueMap();
			MultiValueMap reqIdFieldValuesMap = new MultiValueMap();
			MultiKeyMap reqIdFieldValueRFMap = new MultiKeyMap();
			
			List<RequirementField> rfs = null;
			List<RequirementField> newRFs = new ArrayList<RequirementField>();
			List<RequirementField> removeRFs = new ArrayList<RequirementField>();
			
			if (isPlanned && fieldName.startsWith("CustomField-")){
				customFieldId = Util.getLong(Util.getFixFormatString("CustomField-", fieldName));
				
				rfs = requirementFieldManager.getByEntityIdsAndFieldId(reqIds, customFieldId);
				for (Iterator<RequirementField> it = rfs.iterator(); it.hasNext();){
					rf = (RequirementField)it.next();
					reqIdRFMap.put(rf.getRequirementId(), rf);
					reqIdFieldValuesMap.put(rf.getRequirementId(), Util.getLong(rf.getValue()));
					reqIdFieldValueRFMap.put(rf.getRequirementId(), Util.getLong(rf.getValue()), rf);
				}
			}
			
			Map optionHash = null;
			if (fieldName.equals("RELEASE")) optionHash = projectReleaseManager.getIdNameHashByProjectId(projectId, false);
			else if (fieldName.equals("CATEGORY")) optionHash = categoryManager.getIdNameHashByProjectId(projectId); 
			else if (fieldName.equals("REQ_PRIORITY")) optionHash = priorityManager.getIdNameHash();
			else if (fieldName.equals("REQ_CRITICALITY")) optionHash = criticalityManager.getIdNameHash();
			else if (fieldName.equals("REQ_TECHNICAL_RISK")) optionHash = technicalRiskManager.getIdNameHash();
			else if (fieldName.equals("REQ_STATUS")) optionHash = requirementStatusDao.getIdNameHash(isPlanned);
			else if (fieldName.equals("REQ_FEASIBILITY")) optionHash = feasibilityManager.getIdNameHash();
			else if (fieldName.equals("REQ_ASSIGNEE")) optionHash = userManager.getUsersIdUsernameHashByProjectId(projectId);
			else if (fieldName.equals("REQ_REPORTER")) optionHash = userManager.getUsersIdUsernameHashByProjectId(projectId);
			else if (fieldName.startsWith("CustomField-")) optionHash = fieldOptionManager.getIdOptionHash();
			else if (fieldName.equals("REQUIREMENT_USER_SOURCE")) optionHash = userManager.getIdUsernameMapByOrganizationId(orgId);
			else if (fieldName.equals("REQUIREMENTSOURCE")) optionHash = requirementSourceManager.getIdRequirementSourceNameHashMapByProjectId(projectId);

			
			List cis;
			Long reqId = null;
			Requirement req = null;
			ChangeGroup cg = null;
			
			Map cgciMap = new HashMap();
			for (Iterator<Requirement> it = reqs.iterator(); it.hasNext();) {
				req = (Requirement)it.next();
				cis = new ArrayList();
				reqId = req.getId();
				
				Long eOptionId = null;
				
				if (fieldName.equals("RELEASE")){
					List<Long> eReleaseIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					Long eReleaseId = null;
					if (eReleaseIds != null && !eReleaseIds.isEmpty()){
						eReleaseId = (Long)eReleaseIds.get(0);
					}
					
					if (optionId != null && !optionId.equals(0L)){
						if (eReleaseId == null){
							newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, optionId, releaseEntityTypeId));
							cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(optionId), null, optionId, null, null, null));
						} else if (!optionId.equals(eReleaseId)){
							el = (EntityLink)reqIdEntityIdElMap.get(reqId, eReleaseId);
							el.setLinkedEntityId(optionId);
							cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "CHANGE", null, null, (String)optionHash.get(eReleaseId), (String)optionHash.get(optionId), eReleaseId, optionId, null, null, null));
						}
					} else {
						if (eReleaseId != null){
							removeEls.add((EntityLink)reqIdEntityIdElMap.get(reqId, eReleaseId));
							cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(eReleaseId), null, eReleaseId, null, null, null, null));
						}
					}
				} else if (fieldName.equals("CATEGORY")){
					List<Long> eCatIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					if (eCatIds == null) eCatIds = new ArrayList<Long>();
					Collection disjunction = null;
					
					if (unchecked != null && !unchecked.isEmpty() && !eCatIds.isEmpty()){
						disjunction = CollectionUtils.intersection(eCatIds, unchecked);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								el = (EntityLink)reqIdEntityIdElMap.get(reqId, id);
								removeEls.add(el);
								els.remove(el);
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
							}
						}
					}
					
					if (checked != null && !checked.isEmpty()){
						disjunction = CollectionUtils.subtract(checked, eCatIds);
						if (!disjunction.isEmpty()){
							Long id = null;
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								id = (Long)it2.next();
								newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, id, categoryEntityTypeId));
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
							}
						}
					}
				} else if (fieldName.equals("REQUIREMENTSOURCE")){
					List<Long> eExternalSourceIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					if (eExternalSourceIds == null) eExternalSourceIds = new ArrayList<Long>();
					Collection disjunction = null;
					
					if (unchecked != null && !unchecked.isEmpty() && !eExternalSourceIds.isEmpty()){
						disjunction = CollectionUtils.intersection(eExternalSourceIds, unchecked);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								el = (EntityLink)reqIdEntityIdElMap.get(reqId, id);
								removeEls.add(el);
								els.remove(el);
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
							}
						}
					}
					
					if (checked != null && !checked.isEmpty()){
						disjunction = CollectionUtils.subtract(checked, eExternalSourceIds);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, id, externalSourceTypeId));
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
							}
						}
					}
				} else if (fieldName.equals("REQUIREMENT_USER_SOURCE")){
					List<Long> eInternalSourceIds = (List<Long>)eReqIdEntityIdsMap.get(reqId);
					if (eInternalSourceIds == null) eInternalSourceIds = new ArrayList<Long>();
					Collection disjunction = null;
					
					if (unchecked != null && !unchecked.isEmpty() && !eInternalSourceIds.isEmpty()){
						disjunction = CollectionUtils.intersection(eInternalSourceIds, unchecked);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								el = (EntityLink)reqIdEntityIdElMap.get(reqId, id);
								removeEls.add(el);
								els.remove(el);
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
							}
						}
					}
					
					if (checked != null && !checked.isEmpty()){
						disjunction = CollectionUtils.subtract(checked, eInternalSourceIds);
						if (!disjunction.isEmpty()){
							for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
								Long id = (Long)it2.next();
								newEls.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, id, internalSourceTypeId));
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
							}
						}
					}
				} else if (fieldName.equals("REQ_PRIORITY")){
					eOptionId = req.getPriorityId();
					req.setPriorityId(optionId);
				} else if (fieldName.equals("REQ_CRITICALITY")){
					eOptionId = req.getCriticalityId();
					req.setCriticalityId(optionId);
				} else if (fieldName.equals("REQ_TECHNICAL_RISK")){
					eOptionId = req.getTechnicalRiskId();
					req.setTechnicalRiskId(optionId);
				} else if (fieldName.equals("REQ_STATUS")){
					eOptionId = req.getRequirementStatusId();
					req.setRequirementStatusId(optionId);
				} else if (fieldName.equals("REQ_FEASIBILITY")){
					eOptionId = req.getFeasibilityId();
					req.setFeasibilityId(optionId);
				} else if (fieldName.equals("REQ_ASSIGNEE")){
					eOptionId = req.getAssigneeId();
					req.setAssigneeId(optionId);
					req.setRequirementStatusId(requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, true));
				} else if (fieldName.equals("REQ_REPORTER")){
					eOptionId = req.getOwnerId();
					req.setOwnerId(optionId);
				} else if (fieldName.startsWith("CustomField-")){
					CustomField cf = (CustomField)customFieldManager.get(customFieldId);
					String fType = fieldTypeManager.getNameById(cf.getFieldTypeId());
					
					if (fType != null && (fType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD))){
						List<Long> eOptionIds = (List<Long>)reqIdFieldValuesMap.get(reqId);
						if (eOptionIds == null) eOptionIds = new ArrayList<Long>();
						Collection disjunction = null;
						
						if (unchecked != null && !unchecked.isEmpty() && !eOptionIds.isEmpty()){
							disjunction = CollectionUtils.intersection(eOptionIds, unchecked);
							if (!disjunction.isEmpty()){
								for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
									Long id = (Long)it2.next();
									rf = (RequirementField)reqIdFieldValueRFMap.get(reqId, id);
									removeRFs.add(rf);
									rfs.remove(rf);
									cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "UNLINK", null, null, (String)optionHash.get(id), null, id, null, null, null, null));
								}
							}
						}
						
						Long id = null;
						if (checked != null && !checked.isEmpty()){
							disjunction = CollectionUtils.subtract(checked, eOptionIds);
							if (!disjunction.isEmpty()){
								for (Iterator it2 = disjunction.iterator(); it2.hasNext();){
									id = (Long)it2.next();
									newRFs.add(EntityFiller.fillRequirementField(null, reqId, cf.getId(), id.toString(), false));
									cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "LINK", null, null, null, (String)optionHash.get(id), null, id, null, null, null));
								}
							}	
						}
					} else if(fType != null && (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) || fType.equals(SimpleConstants.DATE_FIELD))){
						Long eCFOptionId = null;
						rf = null;
						List<RequirementField> eOptions = (List<RequirementField>)reqIdRFMap.get(reqId);
						List<Long> eOptionIds = (List<Long>)reqIdFieldValuesMap.get(reqId);
						if (eOptionIds != null && !eOptionIds.isEmpty()) {
							eCFOptionId = (Long)eOptionIds.get(0);
							rf = (RequirementField)eOptions.get(0);
						}
						
						if (eCFOptionId == null && optionId != null){
							newRFs.add(EntityFiller.fillRequirementField(null, req.getId(), cf.getId(), optionId.toString(), false));
							if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "CHANGE", null, null, null, (String)optionHash.get(optionId), null, optionId, null, null, null));
							}
						} else if (eCFOptionId != null && optionId != null && !eCFOptionId.equals(optionId)) {
							if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) { 
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "CHANGE", null, null, (String)optionHash.get(eCFOptionId), (String)optionHash.get(optionId), eCFOptionId, optionId, null, null, null));
							}
							rf.setValue(optionId.toString());
						} else if (eCFOptionId != null && ((optionId != null && optionId.equals(0L)) || optionId == null)){
							removeRFs.add(rf);
							rfs.remove(rf);
							if (fType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)) {
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "UNLINK", null, null, (String)optionHash.get(eCFOptionId), null, eCFOptionId, null, null, null, null));
							}
						}
						
						if (fType.equals(SimpleConstants.DATE_FIELD)) {
							String oldValue = null;
							String newValue = null;
							if (eCFOptionId != null) oldValue = Util.getFormattedDate(new Date(eCFOptionId), "dd MMM yyyy");
							if (optionId != null) newValue = Util.getFormattedDate(new Date(Util.getLong(optionId)), "dd MMM yyyy");
							if (oldValue == null || newValue == null || !oldValue.equals(newValue) || oldValue!=null || newValue!=null) {
								cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, cf.getName(), "CHANGE", null, null, oldValue, newValue, null, null, null, null, null));
							}
						}
					}								
				}
				
				if (eOptionId != null && !eOptionId.equals(optionId)) cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, fieldName, "CHANGE", null, null, (String)optionHash.get(eOptionId), (String)optionHash.get(optionId), eOptionId, optionId, null, null, null));
				if (!cis.isEmpty()) {
					cg = EntityFiller.fillChangeGroup(userId, projectId, reqEntityTypeId, req.getId());
					cgciMap.put(cg, cis);
				}
				req.setUpdatedAt(new Date());
			}
			
			if (els != null && !els.isEmpty()) newEls.addAll(els);
			if (!newEls.isEmpty()) saveOrUpdateAll(newEls);
			if (!removeEls.isEmpty()) getHibernateTemplate().deleteAll(removeEls);
			
			if (rfs != null && !rfs.isEmpty()) newRFs.addAll(rfs);
			if (!newRFs.isEmpty()) saveOrUpdateAll(newRFs);
			if (!removeRFs.isEmpty()) getHibernateTemplate().deleteAll(removeRFs);
			
			if (!reqs.isEmpty()) saveOrUpdateAll(reqs);  
			
			Util.saveHistoryByMap(cgciMap, getHibernateTemplate());
		}
		
		return reqs;
	}
}
