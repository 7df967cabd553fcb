package com.bravevex.dao.hibernate;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.RequirementStatusDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.importer.RequirementFieldStructure;
import com.bravevex.rmsis.importer.RequirementImporter;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRequirementCounter;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.base.TimestampableEntity;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.counter.ProjectRequirementCounterManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("requirementDao")
public class RequirementDaoHibernate extends BaseDaoHibernate<Requirement, Long> implements RequirementDao, ApplicationContextAware{
	protected final Log log = LogFactory.getLog(getClass());
	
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
	private EntityTypeManager entityTypeManager;
	@Autowired
	private EntityLinkManager entityLinkManager;
	@Autowired
	private RequirementFieldManager requirementFieldManager;
	@Autowired
	private ConfigDao configDao;
	@Autowired
	private StatelessSessionFactory statelessSessionFactory;
	@Autowired
	private ProjectRequirementCounterManager requirementCounterManager;
	
	@SuppressWarnings("unchecked")
	@Override
	public void importMap(RequirementImporter importer) throws RMsisException {
		statelessSessionFactory.getSession().beginTransaction();
		try{
			Long projectId = importer.getProjectId(); 
			boolean isPlanned = importer.isPlanned;
			
			Project project = (Project) statelessSessionFactory.getSession().get(Project.class, projectId);
			
			ProjectRequirementCounter projectRequirementCounter = requirementCounterManager.getByProjectStateless(project.getId());
			
			Long lastUniqueId = projectRequirementCounter.getCount();
			
			List<Requirement> requirements = new ArrayList<Requirement>();
			List<Requirement> insertRequirements = new ArrayList<Requirement>();
			List<Requirement> updateRequirements = new ArrayList<Requirement>();
			List<RequirementHierarchy> rhs = new ArrayList<RequirementHierarchy>();
			Map<Long, Requirement> uniqueIdReqMap = new HashMap<Long, Requirement>();
			Map<Long, RequirementHierarchy> uniqueIdRHMap = new HashMap<Long, RequirementHierarchy>();
			Map<Long, List<Long>> uniqueIdCategoryIdsMap = new HashMap<Long, List<Long>>();
			Map<Long, List<Long>> reqIdCategoryIdsMap = new HashMap<Long, List<Long>>();
			Map<Long, Long> uniqueIdReleaseIdMap = new HashMap<Long, Long>();
			Map<Long, Long> reqIdReleaseIdMap = new HashMap<Long, Long>();
			Map<Long, Integer> uniqueIdLevelMap = new LinkedHashMap<Long, Integer>();
			Map<Long, Integer> reqIdLevelMap = new LinkedHashMap<Long, Integer>();
			Map<Long, Requirement> idRequirementMap = new HashMap<Long, Requirement>();
			
			Long userId = security.getUserId();
			Integer zeroLevelOrder = getLastZeroLevelOrder(projectId);
			Map<String, Long> entityTypeHash = entityTypeManager.getNameIdHash();
			Long reqEntityTypeId = entityTypeHash.get("REQUIREMENT");
			Long defaultPriorityId = priorityManager.getDefaultOptionId();
			Long defaultCriticalityId = criticalityManager.getDefaultOptionId();
			Long defaultFeasibilityId = feasibilityManager.getDefaultOptionId();
			Long defaultTechnicalRiskId = technicalRiskManager.getDefaultOptionId();
			Long defaultStatusId = requirementStatusDao.getDefaultRequirementStatusId(isPlanned);
			List<Long> reqIds = importer.reqIds; 
			MultiValueMap reverseFieldMapping = importer.getReverseFieldMapping();
			List<String> extraFields = new ArrayList<String>(importer.getInternalFields());
			Set fields = reverseFieldMapping.keySet();
			extraFields.removeAll(fields);
			
			updateSourceTargetValueMap(importer, entityTypeHash);
			
			List<Map<String, Object>> rows = importer.getTransformedRows();
			TimeTracking timeTracking = configDao.getTimeTracking();
			
			boolean hasReqIdMapped = reverseFieldMapping.containsKey("ID");
			boolean hasReqExternalIdMapped = reverseFieldMapping.containsKey("REQ_EXTERNAL_ID");
			boolean hasCategoryMapped = reverseFieldMapping.containsKey("CATEGORY");
			boolean hasReleaseMapped = reverseFieldMapping.containsKey("RELEASE");
			boolean hasLevelMapped = reverseFieldMapping.containsKey("REQ_LEVEL");
			
			List<RequirementField> rfs = requirementFieldManager.getByEntityIdsStateless(reqIds);
			MultiKeyMap reqIdFieldIdRFMap = Util.getEntityIdFieldIdEFMap(rfs);
			MultiValueMap<Requirement, RequirementField> reqRFMap = new MultiValueMap<Requirement, RequirementField>();
			List<RequirementField> sRFs = new ArrayList<RequirementField>();
			List<RequirementField> dRFs = new ArrayList<RequirementField>();
			List<RequirementField> newRFs = new ArrayList<RequirementField>();
			Map<Long, RequirementFieldStructure> uidRFSMap = new HashMap<Long, RequirementFieldStructure>();
			
			for(Map<String, Object> row: rows){
				Requirement req = fillImportedMap(project, lastUniqueId, isPlanned, row, importer, new ArrayList<String>(fields), timeTracking);
				
				if(req.getId() == null){
					insertRequirements.add(req);
					
					lastUniqueId = req.getUniqueId();
					
					// filling requirement hierarchy information					
					if(isPlanned){
						RequirementHierarchy rh = new RequirementHierarchy();
						rh.setOrder(++zeroLevelOrder);
						rhs.add(rh);
						uniqueIdRHMap.put(lastUniqueId, rh);
					}
					
					// setting default values
					for(String extraField : extraFields){
						if(extraField.equals("REQ_PRIORITY")){
							req.setPriorityId(defaultPriorityId);
						}else if(extraField.equals("REQ_CRITICALITY")){
							req.setCriticalityId(defaultCriticalityId);
						}else if(extraField.equals("REQ_FEASIBILITY")){
							req.setFeasibilityId(defaultFeasibilityId);
						}else if(extraField.equals("REQ_TECHNICAL_RISK")){
							req.setTechnicalRiskId(defaultTechnicalRiskId);
						}else if(extraField.equals("REQ_STATUS")){
							req.setRequirementStatusId(defaultStatusId);
						}
					}
				}else{
					updateRequirements.add(req);
				}
				
				uniqueIdReqMap.put(req.getUniqueId(),req);
				
				List<Long> categoryIds = Util.getListOfLongs(row.get("CATEGORY"));
				
				if(categoryIds != null && !categoryIds.isEmpty()){
					if(req.getId() == null){
						uniqueIdCategoryIdsMap.put(req.getUniqueId(), categoryIds);
					}else{
						reqIdCategoryIdsMap.put(req.getId(), categoryIds);
					}
				}
				
				if(req.getId() == null){
					Util.importCustomFields(RequirementField.class, req, importer.cfs, importer.fieldTypeHash, 
							reverseFieldMapping, row, reqIdFieldIdRFMap, dRFs, sRFs, newRFs, 
							reqRFMap, req.getIsLocked());
				}else{
					List<RequirementField> saveRFs = new ArrayList<RequirementField>();
					List<RequirementField> deleteRFs = new ArrayList<RequirementField>();
					List<RequirementField> insertRFs = new ArrayList<RequirementField>();
					Util.importCustomFields(RequirementField.class, req, importer.cfs, importer.fieldTypeHash, 
							reverseFieldMapping, row, reqIdFieldIdRFMap, deleteRFs, saveRFs, insertRFs, 
							reqRFMap, req.getIsLocked());
					uidRFSMap.put(req.getUniqueId(), new RequirementFieldStructure(saveRFs, insertRFs, deleteRFs));
				}
				
				if(isPlanned){
					Long releaseId = Util.getLong(row.get("RELEASE"));
					
					if(releaseId != null){
						if(req.getId() == null){
							uniqueIdReleaseIdMap.put(req.getUniqueId(), releaseId);
						}else{
							reqIdReleaseIdMap.put(req.getId(), releaseId);
						}
					}
					
					Integer level = Util.getInteger(row.get("REQ_LEVEL"));
					
					if(level != null){
						if(req.getId() == null){
							uniqueIdLevelMap.put(req.getUniqueId(), level);
						}else{
							reqIdLevelMap.put(req.getId(), level);
							idRequirementMap.put(req.getId(), req);
						}
					}
				}
			}
			
			if(!rhs.isEmpty()){
				insertAll(rhs);
				
				for(Map.Entry<Long, RequirementHierarchy> pairs: uniqueIdRHMap.entrySet()){
			    	Long uniqueId = pairs.getKey();
			    	RequirementHierarchy rh = (RequirementHierarchy)pairs.getValue();
			    	Requirement req = uniqueIdReqMap.get(uniqueId);
			    	req.setRequirementHierarchy(rh);
			    	req.setRequirementHierarchyId(rh.getId());
			    }				
			}
			
			if(!insertRequirements.isEmpty()){
				insertAll(insertRequirements);
				requirements.addAll(insertRequirements);
			}
			
			if(!updateRequirements.isEmpty()){
				updateAll(updateRequirements);
				requirements.addAll(updateRequirements);
			}
			
			if(!requirements.isEmpty()){
				List<ChangeGroup> cgs = new ArrayList<ChangeGroup>();
				List<Object> cis = new ArrayList<Object>();
				
				for(Requirement req: requirements){
					cgs.add(EntityFiller.fillChangeGroup(userId, req.getProjectId(), reqEntityTypeId, req.getId()));
				}
				
				insertAll(cgs);
				
				int count = requirements.size();
				for(int i=0;i<count;i++){
					Requirement req = requirements.get(i);
					cis.add(EntityFiller.fillChangeItem(reqEntityTypeId, "REQ_TEXT", "IMPORT", null, null, null, req.getText(), null, req.getId(), null, null, cgs.get(i).getId()));
				}
				insertAll(cis);
			}
			
			List<EntityLink> els = new ArrayList<EntityLink>();
			List<EntityLink> removeEls = new ArrayList<EntityLink>();
			List<EntityLink> updateEls = new ArrayList<EntityLink>();
			
			if(hasCategoryMapped){
				Long categoryEntityTypeId = entityTypeHash.get("CATEGORY");
				
				if(!uniqueIdCategoryIdsMap.isEmpty()){
					for(Map.Entry<Long, List<Long>> pairs: uniqueIdCategoryIdsMap.entrySet()){
				    	Long uniqueId = pairs.getKey();
				    	List<Long> categoryIds = pairs.getValue();
				    	Requirement req = uniqueIdReqMap.get(uniqueId);
				    	
				    	for(Long categoryId: categoryIds){
				    		els.add(EntityFiller.fillEntityLink(null, req.getId(), reqEntityTypeId, categoryId, categoryEntityTypeId));
				    	}
				    }
				}
				
				if(hasReqIdMapped || hasReqExternalIdMapped){
					List<EntityLink> rcEls = entityLinkManager.getByEntityIdsLongStateless(reqIds, reqEntityTypeId, categoryEntityTypeId);
					
					MultiValueMap<Long, Long> eReqIdCategoryIdsMap = new MultiValueMap<Long, Long>();
					MultiKeyMap reqIdCatIdElMap = new MultiKeyMap();
					
					for(EntityLink rcEl: rcEls){
						eReqIdCategoryIdsMap.put(rcEl.getEntityId(), rcEl.getLinkedEntityId());
						reqIdCatIdElMap.put(rcEl.getEntityId(), rcEl.getLinkedEntityId(), rcEl);
					}
					
					for(Long reqId: reqIds){ 
						List<Long> nCatIds = reqIdCategoryIdsMap.get(reqId);
						List<Long> eCatIds = eReqIdCategoryIdsMap.get(reqId);
						List<Long> newCatIds = new ArrayList<Long>();
						List<Long> removeCatIds = new ArrayList<Long>();
						
						if(eCatIds == null){
							if(nCatIds != null){
								newCatIds.addAll(nCatIds);
							}
						}else if (nCatIds == null){
							removeCatIds.addAll(eCatIds);
						}else{
							newCatIds.addAll(nCatIds);
							newCatIds.removeAll(eCatIds);
							eCatIds.removeAll(nCatIds);
							removeCatIds.addAll(eCatIds);
						}
						
						for(Long newCatId: newCatIds){
							els.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, newCatId, categoryEntityTypeId));
						}
						
						for(Long removeCatId: removeCatIds){
							removeEls.add((EntityLink)reqIdCatIdElMap.get(reqId,removeCatId));
						}
					}
				}
			}
			
			if(hasReleaseMapped){
				Long releaseEntityTypeId = entityTypeHash.get("RELEASE");
				
				if(!uniqueIdReleaseIdMap.isEmpty()){
					for(Map.Entry<Long, Long> pairs: uniqueIdReleaseIdMap.entrySet()){
				    	Long uniqueId = pairs.getKey();
				    	Long releaseId = pairs.getValue();
				    	Requirement req = uniqueIdReqMap.get(uniqueId);
				    	els.add(EntityFiller.fillEntityLink(null, req.getId(), reqEntityTypeId, releaseId, releaseEntityTypeId));
				    }
				}
				
				if(hasReqIdMapped || hasReqExternalIdMapped){
					List<EntityLink> rrEls = entityLinkManager.getByEntityIdsLongStateless(reqIds, reqEntityTypeId, releaseEntityTypeId);
					Map<Long, Long> eReqIdReleaseIdMap = new HashMap<Long, Long>();
					MultiKeyMap reqIdReleaseIdElMap = new MultiKeyMap();
					
					for(EntityLink rrEl: rrEls){
						eReqIdReleaseIdMap.put(rrEl.getEntityId(), rrEl.getLinkedEntityId());
						reqIdReleaseIdElMap.put(rrEl.getEntityId(), rrEl.getLinkedEntityId(), rrEl);
					}
					
					for(Long reqId: reqIds){ 
						Long nReleaseId = reqIdReleaseIdMap.get(reqId);
						Long eReleaseId = eReqIdReleaseIdMap.get(reqId);
						
						if(nReleaseId == null){
							if(eReleaseId != null){
								removeEls.add((EntityLink)reqIdReleaseIdElMap.get(reqId,eReleaseId));
							}
						}else if (eReleaseId == null){
							els.add(EntityFiller.fillEntityLink(null, reqId, reqEntityTypeId, nReleaseId, releaseEntityTypeId));
						}else if(!nReleaseId.equals(eReleaseId)){
							EntityLink el = (EntityLink) reqIdReleaseIdElMap.get(reqId,eReleaseId); 
							el.setLinkedEntityId(nReleaseId);
							updateEls.add(el);
						}
					}
				}
			}
			
			if(hasLevelMapped){
				if(!uniqueIdLevelMap.isEmpty()){
					for(Map.Entry<Long, Integer> pair: uniqueIdLevelMap.entrySet()){
						Long uniqueId = pair.getKey();
						Integer level = pair.getValue();
						Requirement req = uniqueIdReqMap.get(uniqueId);
						
						while(level>0){
							try {
								indentRequirementStateless(projectId, req.getId());
								--level;
							} catch (Exception e) {
								Util.handleException(e, new HashMap<String, Object>(), log);
								break;
							} 
						}
					}
				}
				
				if((hasReqIdMapped || hasReqExternalIdMapped) && !reqIdLevelMap.isEmpty()){
					for(Map.Entry<Long, Integer> pair: reqIdLevelMap.entrySet()){
						Long id = pair.getKey();
						Integer level = pair.getValue();
						Requirement req = idRequirementMap.get(id);
						RequirementHierarchy rh = req.getRequirementHierarchy();
						
						if(level >= 0){
							int originalLevel = rh.getLevel();
							
							if(originalLevel > level){
								while(originalLevel > level){
									try {
										outdentRequirementStateless(projectId, req.getId());
										++level;
									} catch (Exception e) {
										Util.handleException(e, new HashMap<String, Object>(), log);
										break;
									} 
								}
							}else{
								while(originalLevel < level){
									try {
										indentRequirementStateless(projectId, req.getId());
										--level;
									} catch (Exception e) {
										Util.handleException(e, new HashMap<String, Object>(), log);
										break;
									} 
								}
							}
						}
					}
				}
			}
			
			for(RequirementFieldStructure requirementFieldStructure: uidRFSMap.values()){
				newRFs.addAll(requirementFieldStructure.getInsertRequirementFields());
				sRFs.addAll(requirementFieldStructure.getSaveRequirementFields());
				dRFs.addAll(requirementFieldStructure.getDeleteRequirementFields());
			}
			
			postImportCustomFields(newRFs, sRFs, dRFs, reqRFMap);
			
			if(!els.isEmpty()){
				insertAll(els);
			}
			
			if(!removeEls.isEmpty()){
				removeAll(removeEls);
			}
			
			if(!updateEls.isEmpty()){
				updateAll(updateEls);
			}
			
			for (Requirement requirement : requirements) {				
				String externalId = requirement.getExternalId();
				if(externalId != null && !externalId.trim().isEmpty()){
					requirement.setIsLocked(true);
				}
			}

			updateAll(requirements);
			requirementCounterManager.updateStateless(projectRequirementCounter, lastUniqueId);
		}catch(Exception e){
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
			throw new RMsisException(e.getMessage(),e);
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();
	}
	
	private void postImportCustomFields(List<RequirementField> newEFs, List<RequirementField> sEFs, List<RequirementField> dEFs, MultiValueMap<Requirement, RequirementField> entityEFMap){
		if(!newEFs.isEmpty() || !sEFs.isEmpty())	{
			Map entityEFListMap = entityEFMap.getMap();
			List<RequirementField> EFs = null;
			Requirement entity = null;
			
			for(Object key: entityEFListMap.keySet()){
				entity = (Requirement)key;
				EFs = (List<RequirementField>) entityEFListMap.get(entity);
				
				for(RequirementField EF: EFs){
					EF.setEntityIdValue(entity.getId()); 
				}
			}
			
			newEFs.addAll(sEFs);
			
			if(!newEFs.isEmpty()){
				for(RequirementField field: newEFs) {
					if(field.getId()==null || field.getId().equals(0L)) {
						statelessSessionFactory.getSession().insert(field);
					} else {
						statelessSessionFactory.getSession().update(field);
					}
				}
			}
		}
		
		if(!dEFs.isEmpty()) {
			removeAll(dEFs);
		}
	}
	
	private void insertAll(Collection collection) {
		for (Object o : collection) {
			if(o instanceof TimestampableEntity) {
				if(((TimestampableEntity ) o).getCreatedAt() == null) {
					((TimestampableEntity ) o).setCreatedAt(new Date());
				}
				((TimestampableEntity ) o).setUpdatedAt(new Date());
			}
			statelessSessionFactory.getSession().insert(o);
		}
	}
	
	private void updateAll(Collection collection) {
		for (Object o : collection) {
			if(o instanceof TimestampableEntity) {
				((TimestampableEntity ) o).setUpdatedAt(new Date());
			}
			statelessSessionFactory.getSession().update(o);
		}
	}
	
	private void removeAll(Collection collection) {
		for (Object o : collection) {
			statelessSessionFactory.getSession().delete(o);
		}
	}
}
