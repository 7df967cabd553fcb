package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.AttachmentDao;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.dao.WorkflowTransitionDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.forms.RequirementForm;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ChangeItemManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.webapp.event.EventSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;
import org.springframework.web.multipart.MultipartFile;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao,
    ApplicationContextAware {

	@Autowired
	private SecurityHelper security;

	@Autowired
	private PriorityManager priorityManager;

	@Autowired
	private TechnicalRiskManager technicalRiskManager;

	@Autowired
	private CriticalityManager criticalityManager;

	@Autowired
	private FeasibilityManager feasibilityManager;

	@Autowired
	private RequirementStatusDao requirementStatusDao;

	@Autowired
	private AttachmentDao attachmentDao;

	@Autowired
	private AttachmentTypeManager attachmentTypeManager;

	@Autowired
	private CommentManager commentManager;

	@Autowired
	private EntityTypeManager entityTypeManager;

	@Autowired
	private ChangeGroupManager changeGroupManager;

	@Autowired
	private ChangeItemManager changeItemManager;

	@Autowired
	private EntityLinkManager entityLinkManager;

	@Autowired
	private FieldTypeManager fieldTypeManager;

	@Autowired
	private RequirementFieldManager requirementFieldManager;

	@Autowired
	private FieldOptionManager fieldOptionManager;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private ConfigDao configDao;
	
	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;

	private ChangeGroup updateCustomField(Long projectId, Long reqId, Long userId, CustomField cf, Object oldValue, Object newValue, String fieldType, ChangeGroup cg, Map<String, String> fieldOptionHash) throws RMsisException{
		boolean isSingle = true;

		if(fieldType.equals(SimpleConstants.MULTI_SELECT_LIST_FIELD) || fieldType.equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)){
			isSingle = false;
		}

		//either both are null(because both are empty) or newValue is null(because nothing is selected)
		if((oldValue==null && newValue==null) ||
				(oldValue==null && fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) && newValue.toString().equals("0")) ||
				newValue==null) {
			requirementFieldManager.remove(reqId, cf.getId());
		}else{//newValue is not null
			if(oldValue==null) {
				if(isSingle)
					oldValue = "";
				else
					oldValue = new ArrayList<String>();
			}else if(isSingle && !((List)oldValue).isEmpty()) {
				oldValue = ((List)oldValue).get(0);
			}

			if(!isSingle){
				if(newValue instanceof String){
					String temp = Util.getString(newValue);
					newValue = new ArrayList<String>();
					((List)newValue).add(temp);
				}
				List newValues = Util.getListOfStrings(newValue);
				List oldValues = Util.getListOfStrings(oldValue);
				List removeValues = new ArrayList();

				for(String oldValue1 : (List<String>)oldValues){
					if(!newValues.contains(oldValue1)){
						removeValues.add(oldValue1);
					}
				}

				newValues.removeAll(oldValues);//this line has to come after the block (newValues after this point contains values to add)

				if(newValues.isEmpty() && removeValues.isEmpty()) return cg;

				if(cg==null) {
					cg = changeGroupManager.create(userId, projectId, "REQUIREMENT", reqId);
				}

				if(!newValues.isEmpty()){
					requirementFieldManager.create(reqId, cf.getId(), newValues);

					for(String newValue1 : (List<String>)newValues){
						changeItemManager.create(cg.getEntityTypeId(), cf.getName(),
									"LINK", null, null, null, fieldOptionHash.get(newValue1), null,
									Util.getLong(newValue1), null, null, cg.getId());
					}
				}

				if(!removeValues.isEmpty()){
					requirementFieldManager.remove(reqId, cf.getId(), removeValues);

					for(String removeValue : (List<String>)removeValues){
						changeItemManager.create(cg.getEntityTypeId(), cf.getName(),
									"UNLINK", null, null, fieldOptionHash.get(removeValue), null,
									Util.getLong(removeValue), null, null, null, cg.getId());

					}
				}


				return cg;
			}

			//Only if the old value is different from the new value we need to update otherwise there is no point in going to database
			if(!newValue.equals(oldValue)){
				if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD) && newValue.equals("0")){
					requirementFieldManager.remove(reqId, cf.getId());
				}else{
					//should be updated only if not already exists
					requirementFieldManager.updateSingleValueFieldIfNotExists(projectId, reqId, cf,
																				fieldType, newValue.toString(), false, null);
				}

				if(cg==null){
					cg = changeGroupManager.create(userId, projectId, "REQUIREMENT", reqId);
				}

				Long oldDBValue = null;
			    Long newDBValue = null;

				if(fieldType.equals(SimpleConstants.SINGLE_SELECT_LIST_FIELD)){
					oldDBValue = Util.getLong(oldValue);
					newDBValue = Util.getLong(newValue);

					oldValue = fieldOptionHash.get(oldValue);
					newValue = fieldOptionHash.get(newValue);
				}else if(fieldType.equals(SimpleConstants.DATE_FIELD)){
					if(oldValue!=null){
						Long oldValueLong = Util.getLong(oldValue);
						if(oldValueLong!=null)
							oldValue = Util.getFormattedDate(new Date(oldValueLong), "dd MMM yyyy");
					}

					Long newValueLong = Util.getLong(newValue);
					if(newValueLong!=null)
						newValue = Util.getFormattedDate(new Date(Util.getLong(newValueLong)), "dd MMM yyyy");
				}

				changeItemManager.create(cg.getEntityTypeId(), cf.getName(),
										"CHANGE", null, null,
										Util.getString(oldValue), Util.getString(newValue), oldDBValue, newDBValue,
										null, null, cg.getId());
			}
		}

		return cg;
	}

	@Override
	public Requirement submitRequirementForm(Long orgId, HttpServletRequest request, RequirementForm rf, Requirement req, MultipartFile document) throws Exception{
		Long reqId = req.getId();
		Long userId = security.getUserId();
		TimeTracking timeTracking = configDao.getTimeTracking();
		Map cMap = rf.getChangeMap(rf, req);
		boolean hasReqSpecModified = false;

		List<Long> categoryIds = rf.getCategoryIds();
		List<Long> oldCategoryIds = rf.getOldCategoryIds();
		List<Long> removeCategoryIds = new ArrayList();
		Long assigneeId = rf.getAssigneeId();

		for(Long oldCategoryId : oldCategoryIds){
			if(!categoryIds.contains(oldCategoryId)){
				removeCategoryIds.add(oldCategoryId);
			}
		}

		categoryIds.removeAll(oldCategoryIds);

		if(!categoryIds.isEmpty() || !removeCategoryIds.isEmpty()){
			cMap.put("categories", true);
		}

		//check if document is required to be attached
		if(document!=null && !document.isEmpty()){
			hasReqSpecModified = true;
			cMap.put("document", true);
		}

		//If assigneeId has changed
		if(assigneeId!=null && 0!=(assigneeId.longValue()) && !assigneeId.equals(req.getAssigneeId())){
			Long assignedStatusId = requirementStatusDao.getIdByName(SC.RPT_ASSIGNED, req.getIsPlanned());
			Long wfId = Util.getLong(configDao.getValueByName(SimpleConstants.WORKFLOW_ID));

			//If we can move the requirement to assigned status then let us do it and change the assigneeId
			//Otherwise no change in assigneeId
			if(workflowTransitionDao.canDoTransition(req, wfId, req.getRequirementStatusId(), assignedStatusId, assigneeId, false)){
				req.setRequirementStatusId(assignedStatusId);
				req.setAssigneeId(assigneeId);
			}else{
				String status = requirementStatusDao.getNameById(req.getRequirementStatusId());

				if(status.equals(SC.RPT_APPROVED) || status.equals(SC.RPT_COMPLETED) || status.equals(SC.RPT_CLOSED))
					throw new RMsisException(112, status);

				throw new RMsisException(109, null);
			}
		}

		ChangeGroup cg = null;

		List<CustomField> cFields = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, req.getProjectId(), "REQUIREMENT");
		Map fTypeHash = fieldTypeManager.getIdNameHash();
		Map<String,String> optionHash = fieldOptionManager.getIdStringOptionHash();
		MultiValueMap oldReqFieldMap = requirementFieldManager.getMapByEntityId(req.getId());

		for(CustomField cf : cFields){
			if((req.getIsLocked() && !cf.getIsEditableForCommitted())) continue;

			if(cf.getFieldTypeId()==null) continue;

			String fType = (String)fTypeHash.get(cf.getFieldTypeId());

			if(oldReqFieldMap==null){
				oldReqFieldMap = new MultiValueMap();
			}

			List singleValueFields = Util.getSingleValueFields();
			List multiValueFields = Util.getMultiValueFields();

			if(singleValueFields.contains(fType)){
				cg = updateCustomField(req.getProjectId(), req.getId(), userId, cf, oldReqFieldMap.get(cf.getId()),
										request.getParameter(cf.getFieldName()), fType, cg, optionHash);
			}else if(multiValueFields.contains(fType)){
				String[] values = request.getParameterValues(cf.getFieldName());

				List newValues = null;
				if(values!=null){
					newValues = new ArrayList<String>(Arrays.asList(values));
				}

				cg = updateCustomField(req.getProjectId(), req.getId(), userId, cf, oldReqFieldMap.get(cf.getId()),
						newValues, fType, cg, optionHash);
			}
		}

		if(!cMap.isEmpty() || cg!=null){

			if(cg==null)
				cg = changeGroupManager.create(userId, req.getProjectId(), "REQUIREMENT", req.getId());

			Long changeGroupId = cg.getId();
			Long reqEntityTypeId = cg.getEntityTypeId();


			if(cMap.get("text")!=null && (Boolean)cMap.get("text")){
				hasReqSpecModified = true;
				changeItemManager.create(reqEntityTypeId, "REQ_TEXT", "CHANGE", null, null, req.getText(), rf.getText(), null, null, null, null, changeGroupId);
			}

			if(cMap.get("technicalRiskId")!=null && (Boolean)cMap.get("technicalRiskId")){
				changeItemManager.create(reqEntityTypeId, "REQ_TECHNICAL_RISK", "CHANGE", null, null,
						technicalRiskManager.getNameById(req.getTechnicalRiskId()), technicalRiskManager.getNameById(rf.getTechnicalRiskId()),
						req.getTechnicalRiskId(), rf.getTechnicalRiskId(), null, null, changeGroupId);
			}

			if(cMap.get("priorityId")!=null && (Boolean)cMap.get("priorityId")){
				changeItemManager.create(reqEntityTypeId, "REQ_PRIORITY", "CHANGE", null, null,
						priorityManager.getNameById(req.getPriorityId()), priorityManager.getNameById(rf.getPriorityId()),
						req.getPriorityId(), rf.getPriorityId(), null, null, changeGroupId);
			}

			if(cMap.get("criticalityId")!=null && (Boolean)cMap.get("criticalityId")){
				changeItemManager.create(reqEntityTypeId, "REQ_CRITICALITY", "CHANGE", null, null,
						criticalityManager.getNameById(req.getCriticalityId()), criticalityManager.getNameById(rf.getCriticalityId()),
						req.getCriticalityId(), rf.getCriticalityId(), null, null, changeGroupId);
			}

			if(cMap.get("feasibilityId")!=null && (Boolean)cMap.get("feasibilityId")){
				changeItemManager.create(reqEntityTypeId, "REQ_FEASIBILITY", "CHANGE", null, null,
						feasibilityManager.getNameById(req.getFeasibilityId()), feasibilityManager.getNameById(rf.getFeasibilityId()),
						req.getFeasibilityId(), rf.getFeasibilityId(), null, null, changeGroupId);
			}

			if(cMap.get("requirementStatusId")!=null && (Boolean)cMap.get("requirementStatusId")){
				changeItemManager.create(reqEntityTypeId, "REQ_STATUS", "CHANGE", null, null,
						requirementStatusDao.getNameById(req.getRequirementStatusId()), requirementStatusDao.getNameById(rf.getRequirementStatusId()),
						req.getRequirementStatusId(), rf.getRequirementStatusId(), null, null, changeGroupId);
			}

			if(cMap.get("description")!=null && (Boolean)cMap.get("description")){
				hasReqSpecModified = true;
				changeItemManager.create(reqEntityTypeId, "REQ_DESCRIPTION", "CHANGE", null, null, req.getDescription(), rf.getDescription(), null, null, null, null, changeGroupId);
			}

			if(cMap.get("release")!=null && (Boolean)cMap.get("release")){
				if(rf.getReleaseId().equals(0L)){//for Unassigned releases
					entityLinkManager.remove(req.getProjectId(), reqId, "REQUIREMENT", rf.getOldReleaseId(),"RELEASE", true, changeGroupId);
				}else if(!rf.getReleaseId().equals(0L)){//selected release, not unassigned
					entityLinkManager.updateLinkedEntityIdIfNotExists(req.getProjectId(), reqId, "REQUIREMENT", rf.getReleaseId(), "RELEASE", true, changeGroupId);
				}

			}

			if(cMap.get("effort")!=null && (Boolean)cMap.get("effort")){
				Double newEffort = timeTracking.parseEffort(rf.getEffort());
				Double oldEffort = req.getEffort();

				if(!newEffort.equals(oldEffort)){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), newEffort, null, null, null, new HashMap(), changeGroupId);
				}
			}

			if(cMap.get("actualEffort")!=null && (Boolean)cMap.get("actualEffort")){
				Double newEffort = timeTracking.parseEffort(rf.getActualEffort());
				Double oldEffort = req.getActualEffort();
				
				if(!newEffort.equals(oldEffort)){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), null, newEffort, null, null, new HashMap(), changeGroupId);
				}
			}

			if(cMap.get("remainingEffort")!=null && (Boolean)cMap.get("remainingEffort")){
				Double newEffort = timeTracking.parseEffort(rf.getRemainingEffort());
				Double oldEffort = req.getRemainingEffort();
				
				if(!newEffort.equals(oldEffort)){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), null, null, newEffort, null, new HashMap(), changeGroupId);
				}
			}

			if(cMap.get("size")!=null && (Boolean)cMap.get("size")){
				Double newSize = rf.getSize();
				if(!newSize.equals(req.getSize())){
					updateRequirementEffort(orgId, req.getProjectId(), req.getId(), null, null, null, newSize, new HashMap(), changeGroupId);
				}
			}

			rf.updateRequirementAttributes(req);
			req.setUpdatedAt(new Date());
			//categories modified?
			if(cMap.get("categories")!=null && (Boolean)cMap.get("categories")){
				entityLinkManager.create(rf.getProjectId(), reqId, "REQUIREMENT", categoryIds, "CATEGORY", true, changeGroupId);
				entityLinkManager.remove(rf.getProjectId(), reqId, "REQUIREMENT", removeCategoryIds, "CATEGORY", true, changeGroupId);
			}

			if(cMap.get("comment")!=null && (Boolean)cMap.get("comment")){
				commentManager.create(req.getProjectId(), rf.getComment(), userId, null, "REQUIREMENT", reqId, changeGroupId, EventSource.RMT);
			}

			if(cMap.get("document")!=null && (Boolean)cMap.get("document") && document!=null){
				attachmentDao.attachDocument(req.getProjectId(), reqId, "REQUIREMENT", userId, document.getOriginalFilename(),
										document.getContentType(), document.getSize(), attachmentTypeManager.getIdByName("ATTACHMENT"), document.getBytes(), this, changeGroupId, null);
			}

			if(hasReqSpecModified){
			if(req.getIsLocked()){
                    throw new RMsisException(30, null);
                }else{
                    Util.fillBaselineStatus(req, null);
                }
			}

			save(req);
		}
		
		return req;
	}

	private boolean validateLeafOnlyOperation(List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException{
		if(reqIds==null ||reqIds.isEmpty()) {
			throw new RMsisException(39, null);
		}

		List<Long> parentIds = selectParentIds(reqIds);
		if(!parentIds.isEmpty()){
			boolean isValid = handleLeafOnlyOperation((reqIds.size()==parentIds.size()), confirmForLeaf, result);
			//only leaf level requirements are operated upon
			if(isValid){
				reqIds.removeAll(parentIds);
			}
			return isValid;

		}

		return true;
	}

	private boolean handleLeafOnlyOperation(boolean hasParentOnlyReqsSelected, Boolean confirmForLeaf, Map result) throws RMsisException{
		if(confirmForLeaf!=null && confirmForLeaf || hasParentOnlyReqsSelected){
			if(hasParentOnlyReqsSelected) throw new RMsisException("No Leaf level requirement(s) selected. " + RMsisException.generateMessage(40, null), null);
			return true;
		}else{
			result.put("confirm", RMsisException.generateMessage(40, null) + "\n\nDo you want to perform this operation on selected leaf level requirement(s)?");
			return false;
		}
	}

	@Override
	public void markForBaseline(Long projectId, List<Long> reqIds, Boolean confirmForLeaf, Map result) throws RMsisException{
		if(!security.hasPermission(projectId, "MARK_FOR_BASELINE"))
			throw new RMsisException(92, "mark requirements for baseline");

		boolean isValid = validateLeafOnlyOperation(reqIds, confirmForLeaf, result);

		if(isValid){
			List<Requirement> reqs = get(reqIds);
			Long userId = security.getUserId();
			Map baselineStatusMap = new HashMap();

			for(Requirement req : reqs){
				if(req.getBaselineStatus().intValue() != 4 && req.getBaselineStatus().intValue() != 5)
					req.setMarkedBaselineStatus(req.getBaselineStatus());

				req.setBaselineStatus(4);//baseline status is set to be marked for baseline
				baselineStatusMap.put(req.getId(), req.getBaselineStatus());
			}

			if(!reqs.isEmpty()){
				saveOrUpdateAll(reqs);

				Long reqEntityTypeId = entityTypeManager.getIdByName("REQUIREMENT");
				List<ChangeGroup> cgs = new ArrayList();
				List cis = new ArrayList();

				for(Requirement req : reqs){
					cgs.add(EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
				}

				saveOrUpdateAll(cgs);

				int count = reqs.size();

				for(int i=0; i< count; i++){
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, null, "MARKED_FOR_BASELINE", null, null, null, null, null, null, null, null, cgs.get(i).getId()));
				}

				saveOrUpdateAll(cis);
			}

			result.put("baselineStatusMap", baselineStatusMap);
		}
	}
}
