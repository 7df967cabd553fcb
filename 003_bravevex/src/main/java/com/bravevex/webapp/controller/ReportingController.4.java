package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.report.ReportingNodes;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactReleaseManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCycleManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ReportingController  extends DefaultController {

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private RequirementManager requirementManager;

	@Autowired
	private ProjectReleaseManager releaseManager;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TestCaseManager testCaseManager;

	@Autowired
	private TestCycleManager testCycleManager;

	@Autowired
	private EntityLinkManager entityLinkManager;
	
	@Autowired
	private ArtifactReleaseManager artifactReleaseManager;

	@Autowired
	private ConfigManager configManager;
	
	@Autowired
	private TestCaseFieldManager testCaseFieldManager;
	
	@Autowired
	private HttpSession session;
	
	/**
	 * It returns Map having
	 * key as release id of rlList
	 * value as list of artifact ids linked to that release
	 * and adds the linked artifact ids to artifactIds
	 */
	private Map<Long, List<Long>> processReleaseArtifactMap(Map<String, Long> externalReleaseMap, List<Map> rlList, List<Long> artifactIds){
		Map linkMap = new HashMap();
		if(rlList != null && !rlList.isEmpty()){
			Map externalReleaseIdIdMap = new HashMap();
			for(Map aRlList : rlList){
				String externalId = Util.getString(aRlList.get("RL_EXTERNAL_ID"));
				if(externalId != null){
					Long externalReleaseId = externalReleaseMap.get(externalId);
					if(externalReleaseId != null){
						externalReleaseIdIdMap.put(externalReleaseId, Util.getLong(aRlList.get("RL")));
					}
				}
			}
			if(!externalReleaseIdIdMap.isEmpty()){
				MultiValueMap tLinkMap = artifactReleaseManager.getReleaseIdArtifactIdMap(new ArrayList(externalReleaseIdIdMap.keySet()));
				for(Map.Entry pair : (Set<Map.Entry>) externalReleaseIdIdMap.entrySet()){
					Long externalId = (Long) pair.getKey();
					Long id = (Long) pair.getValue();
					if(tLinkMap.get(externalId) != null){
						List aIds = Util.getListOfLongs(tLinkMap.get(externalId));
						if(!aIds.isEmpty()){
							linkMap.put(id, aIds);
							artifactIds.addAll(aIds);
						}
					}
				}
				return linkMap;
			}else{
				return linkMap;
			}
		}else{
			return linkMap;
		}
	}

	private Map<Long, List<Long>> processTestCaseArtifactLinkMap(Map<Long, List<Long>> eMap, Map<Long,List<Long>> linkIdIdMap){
		Map rMap = new HashMap();
		if(eMap != null){
			for(Map.Entry pair : eMap.entrySet()){
				Long key = (Long) pair.getKey();
				List value = (List) pair.getValue();
				rMap.put(key, value);
				List ids = linkIdIdMap.get(key);
				if(ids != null){
					for(Long id : (List<Long>) ids){
						rMap.put(id, value);
					}
				}
			}
			return rMap;
		}else{
			return rMap;
		}
	}

	// Committed test cases are replaced by their linked id; linkIdIdMap collects linked id -> original ids
	private List<Long> getTestCaseIdsForCommitedRelations(List<Map> tcs, Map<Long, List<Long>> linkIdIdMap){
		List ids = new ArrayList();
		if(tcs != null && !tcs.isEmpty()){
			for(Map tc : tcs){
				if(tc.get("TC") != null){
					Long id = Util.getLong(tc.get("TC"));
					if(!Util.getBoolean(tc.get("TC_IS_COMMITED"))){
						ids.add(id);
					}else{
						if(tc.get("TC_LINKED_ID") != null){
							Long lId = Util.getLong(tc.get("TC_LINKED_ID"));
							ids.add(lId);
							List list = null;
							if(linkIdIdMap.get(lId) == null){
								list = new ArrayList();
							}else{
								list = linkIdIdMap.get(lId);
							}
							if(!list.contains(id)){
								list.add(id);
								linkIdIdMap.put(lId, list);
							}
						}
					}
				}
			}
			return ids;
		}else{
			return ids;
		}
	}

	private List<Map> mapOneToOne(List<Map> masterList, List<Map> slaveList, String masterAttr, String slaveAttr){
		List mList = new ArrayList();
		Map slaveAttrMap = Util.getAttributeValueMap(slaveAttr, slaveList);
		for(Map m : masterList){
			Map out = new HashMap();
			Map add = (Map) slaveAttrMap.get(Util.getLong(m.get(masterAttr)));
			out.putAll(m);
			if(add != null){
				out.putAll(add);
			}
			mList.add(out);
		}
		return mList;
	}

	private List<Map> mapOneToMany(List<Map> masterList, List<Map> slaveList, String masterAttr, String slaveAttr, Map<Long,List<Long>> masterSlaveMap){
		List mList = new ArrayList();
		Map slaveAttrMap = Util.getAttributeValueMap(slaveAttr, slaveList);

		if(masterSlaveMap == null || masterSlaveMap.isEmpty()){
			mList = masterList;
		}else{
			for(Map m : masterList){
				if(m.get(masterAttr) == null){
					mList.add(m);
					continue;
				}
				List slaves = masterSlaveMap.get(m.get(masterAttr));
				int size = 0;
				if(slaves == null || slaves.isEmpty()){
					mList.add(m);
					continue;
				}else{
					size = mList.size();
					for(Long slave : (List<Long>) slaves){
						Map o = new HashMap();
						Long id = slave;
						if(slaveAttrMap.get(id) == null){
							continue;
						}else{
							o.putAll(m);
							o.putAll((Map) slaveAttrMap.get(id));
							mList.add(o);
						}
					}
				}

				if(size == mList.size()){
					mList.add(m);
				}
			}
		}

		return mList;
	}

	private List<Map> mapOneToAll(List<Map> masterList, String masterAttr, 
			List<Map> slaveListOne, String slaveAttrOne, Map<Long,List<Long>> masterSlaveMapOne, 
			List<Map> slaveListTwo, String slaveAttrTwo, Map<Long,List<Long>> masterSlaveMapTwo, 
			Map<Long,List<Long>> slavesMap){

		if((masterSlaveMapOne == null || masterSlaveMapOne.isEmpty()) 
				&& (masterSlaveMapTwo == null || masterSlaveMapTwo.isEmpty())){

			return masterList;
		}else{
			if(masterSlaveMapOne != null && masterSlaveMapOne.size() > 0){
				if(masterSlaveMapTwo != null && masterSlaveMapTwo.size() > 0){
					List mList = new ArrayList();
					Map slaveAttrMapOne = Util.getAttributeValueMap(slaveAttrOne, slaveListOne);
					Map slaveAttrMapTwo = Util.getAttributeValueMap(slaveAttrTwo, slaveListTwo);
					Boolean vSlavesMap = slavesMap != null && !slavesMap.isEmpty();
					for(Map m : masterList){
						Long mId = Util.getLong(m.get(masterAttr));
						if(mId == null){
							mList.add(m);
							continue;
						}else{
							List oSlaves = masterSlaveMapOne.get(mId);
							List tSlaves = masterSlaveMapTwo.get(mId);
							int oSize = 0;
							int tSize = 0;
							if(oSlaves != null){
								oSize = oSlaves.size();
							}
							if(tSlaves != null){
								tSize = tSlaves.size();
							}
							int size = mList.size();
							if(oSize > 0 && tSize > 0){
								List tUsed = new ArrayList();
								for(int j = 0; j < oSize; j++){
									Long id = (Long) oSlaves.get(j);
									if(slaveAttrMapOne.get(id) == null){
										continue;
									}else{
										Boolean oUsed = false;
										Map o = new HashMap();
										o.putAll(m);
										o.putAll((Map) slaveAttrMapOne.get(id));
										if(vSlavesMap){
											List slaves = slavesMap.get(id);
											if(slaves != null){
												for(int k = 0; k < tSize; k++){
													Map oo = new HashMap();
													oo.putAll(o);
													Long tId = (Long) tSlaves.get(k);
													if(slaveAttrMapTwo.get(tId) == null || !slaves.contains(tId)){
														continue;
													}else{
														oo.putAll((Map) slaveAttrMapTwo.get(tId));
														mList.add(oo);
														oUsed = true;
														tUsed.add(tId);
													}
												}
											}
										}
										if(!oUsed){
											mList.add(o);
										}
									}
								}
								for(int j = 0; j < tSize; j++){
									Map o = new HashMap();
									Long id = (Long) tSlaves.get(j);
									if(slaveAttrMapTwo.get(id) == null || tUsed.contains(id)){
										continue;
									}else{
										o.putAll(m);
										o.putAll((Map) slaveAttrMapTwo.get(id));
										mList.add(o);
									}
								}
							}else if(oSize > 0){
								for(int j = 0; j < oSize; j++){
									Map o = new HashMap();
									Long id = (Long) oSlaves.get(j);
									if(slaveAttrMapOne.get(id) == null){
										continue;
									}else{
										o.putAll(m);
										o.putAll((Map) slaveAttrMapOne.get(id));
										mList.add(o);
									}
								}
							}else if(tSize > 0){
								for(int j = 0; j < tSize; j++){
									Map o = new HashMap();
									Long id = (Long) tSlaves.get(j);
									if(slaveAttrMapTwo.get(id) == null){
										continue;
									}else{
										o.putAll(m);
										o.putAll((Map) slaveAttrMapTwo.get(id));
										mList.add(o);
									}
								}
							}
							if(size == mList.size()){
								mList.add(m);
							}
						}
					}
					return mList;
				}else{
					return mapOneToMany(masterList, slaveListOne, masterAttr, slaveAttrOne, masterSlaveMapOne);
				}
			}else{
				return mapOneToMany(masterList, slaveListTwo, masterAttr, slaveAttrTwo, masterSlaveMapTwo);
			}
		}
	}

	private List<Map> getRequirementMap(Long projectId, Long userId, Map filter) throws Exception{
		Long orgId = (Long) session.getAttribute("organizationId");
		Project project = (Project) projectManager.get(projectId);
		List requirements = requirementManager.getPlannedOrderedRequirementListByProject(project, filter);
		List rList = requirementManager.getRequirementsHashMap(orgId, projectId, userId, requirements, false, true);
		List subList = arrangeValueAsColumns(rList, "REQUIREMENT");
		List resultList = new ArrayList();
		Boolean include = null;
		
		if(filter.get("R_TYPE") != null){
			List values = Util.getListOfLongs(filter.get("R_TYPE"));
			if(1 == values.size()){
				include = !values.contains(ReportingNodes.R_CONTAINER_VALUE);
			}
		}
		
		for(Map aSubList : (List<Map>) subList){
			Boolean isParent = Util.getBoolean(aSubList.get("R_IS_PARENT"));
			if(isParent){
				if(include != null && include){
					continue;
				}
				aSubList.put("R_TYPE", "Container");
				resultList.add(aSubList);
			}else{
				if(include != null && !include){
					continue;
				}
				aSubList.put("R_TYPE", "Requirement");
				resultList.add(aSubList);
			}
		}
		return resultList;
	}

	private List<Map> getReleaseMap(Long projectId, Boolean isExternal, Map filter, 
			Map<String, Long> externalReleaseMap, TimeTracking timeTracking) throws RMsisException{
	    
		List releaseList = releaseManager.getReleaseListByProjectId(projectId, isExternal, filter);
		List releasesMap = Util.getDomainHashMap(releaseList);
		externalReleaseMap.putAll(releaseManager.getExternalIdExternalReleaseIdMap(releaseList));
		for(int i = 0; i < releasesMap.size(); i++){
			Map releaseMap = (Map) releasesMap.get(i);
			ProjectRelease release = (ProjectRelease) releaseList.get(i);
			Map effortMap = releaseManager.getReleaseEffort((Long) releaseMap.get("id"), requirementManager);
			releaseMap.put("plannedEffort", timeTracking.getEffortValue((Double) effortMap.get("plannedEffort")));
			releaseMap.put("actualEffort", timeTracking.getEffortValue((Double) effortMap.get("actualEffort")));
			
			Double artifactsPlannedEffort = 0.0d;
            Double artifactsActualEffort = 0.0d;
            if(release.getExternalId() != null){
                Long externalReleaseId = externalReleaseMap.get(release.getExternalId());
                if(externalReleaseId != null){
                    Map artifactsEffortMap = artifactManager.getReleaseEffort(projectId, externalReleaseId, false);
                    artifactsPlannedEffort = timeTracking.getEffortValue((Double) artifactsEffortMap.get("estimatedEffort"));
                    artifactsActualEffort = timeTracking.getEffortValue((Double) artifactsEffortMap.get("actualEffort"));
                }
            }
            releaseMap.put("artifactsPlannedEffort", artifactsPlannedEffort);
            releaseMap.put("artifactsActualEffort", artifactsActualEffort);
		}

		return arrangeValueAsColumns(releasesMap, "RELEASE");
	}

	private List<Map> getTestCaseMap(Long projectId, Map filter, Boolean onlyFilter) throws RMsisException{
		List testCaseList;
		if(onlyFilter){
			testCaseList = testCaseManager.getTestCaseListByFilter(projectId, filter, false);
		}else{
			testCaseList = testCaseManager.getTestCaseListByProjectId(projectId, filter);
		}
		List ids = Util.getDomainIdList(testCaseList);
		Map idCategoryIdMap = entityLinkManager.getLinkedEntityIdsMapByEntityIds(ids, 
				"TESTCASE", "TESTCASECATEGORY", null, null);
		List testCaseMap = new ArrayList();

		if(testCaseList != null && !testCaseList.isEmpty()){
			List conditionalIds = new ArrayList();
			for(TestCase tc : (List<TestCase>) testCaseList){
				conditionalIds.add(tc.getId());
			}
			Map idDependsOnMap = new HashMap();
			Map idDependentOfMap = new HashMap();
			testCaseManager.setTestCaseDependencies(conditionalIds, idDependsOnMap, idDependentOfMap);
			Map tcFieldMap = testCaseFieldManager.getMapByEntityIds(ids);

			for(TestCase aTestCaseList : (List<TestCase>) testCaseList){
				Map tMap = aTestCaseList.toMap();
				tMap.put("categories", idCategoryIdMap.get(aTestCaseList.getId()));
				tMap.put("dependsOn", getTCLinkedDependency(idDependsOnMap, aTestCaseList));
				tMap.put("dependentOf", getTCLinkedDependency(idDependentOfMap, aTestCaseList));
				MultiValueMap customFieldMap = (MultiValueMap) tcFieldMap.get(aTestCaseList.getId());
				if(customFieldMap != null){
				    tMap.put("customFieldMap", customFieldMap.getMap());
				}else{
				    tMap.put("customFieldMap", null);
				}
				testCaseMap.add(tMap);
			}
		}

		return arrangeValueAsColumns(testCaseMap, "TESTCASE");
	}

	private List<Map> getArtifactMap(Long projectId, Map filter) throws RMsisException{
		List artifactList = artifactManager.getArtifactsByProjectId(projectId, filter);
		List artifactMap = Util.getDomainHashMap(artifactList);
		List ids = Util.getAttributeList("id", artifactMap);
		if(ids != null && !ids.isEmpty()){
			MultiValueMap idReleaseIdsMap = artifactReleaseManager.getArtifactIdReleaseIdMap(ids);
			List nList = new ArrayList();
			for(Map o : (List<Map>) artifactMap){
				Long id = Util.getLong(o.get("id"));
				if(idReleaseIdsMap.get(id) != null){
					List list = Util.getListOfLongs(idReleaseIdsMap.get(id));
					o.put("releases", list);
				}
				nList.add(o);
			}
			artifactMap = nList;
		}

		return arrangeValueAsColumns(artifactMap, "ARTIFACT");
	}

	private List<Map> getTestRunMap(Long projectId, Map filter) throws RMsisException{
		List testRunList = testCycleManager.getByIds(projectId, Util.getListOfLongs(filter.get("ids")));
		List testRunMap = Util.getDomainHashMap(testRunList);
		return arrangeValueAsColumns(testRunMap, "TESTRUN");
	}

	private Map<String, String> getRequirementConfigBasedColumns(){
		Map map = new HashMap();
		if(configManager.isRequirementSummaryRte()){
			map.put("R_SUMMARY", "htmlText");
		}else{
			map.put("R_SUMMARY", "text");
		}
		return map;
	}

	private List<Map> arrangeValueAsColumns(List<Map> list, String domain){
		List l = new ArrayList();
		Map colMap = ReportingNodes.getColumnsMap(domain);
		List NULL_VALUE_COLUMS = new ArrayList();
		Map CONFIG_VALUE_COLUMNS = new HashMap();
		if(domain.equals("REQUIREMENT")){
			NULL_VALUE_COLUMS = ReportingNodes.R_NULL_PARENT_COLUMNS;
			CONFIG_VALUE_COLUMNS = getRequirementConfigBasedColumns();
		}
		if(list != null){
			for(Map n : list){
				Map m = new HashMap();
				for(Object o : n.entrySet()){
					Map.Entry pair = (Map.Entry) o;
					String key = (String) pair.getKey();
					String newKey = (String) colMap.get(key);
					if(newKey != null){
						if(domain.equals("REQUIREMENT") 
							&& Util.getBoolean(n.get("isParent")) 
							&& NULL_VALUE_COLUMS.contains(newKey)){

							m.put(newKey, null);
						}else if(domain.equals("REQUIREMENT") 
							&& CONFIG_VALUE_COLUMNS.containsKey(newKey)){

							m.put(newKey, n.get(CONFIG_VALUE_COLUMNS.get(newKey)));
						}else{
							m.put(newKey, pair.getValue());
						}
					}
				}
				l.add(m);
			}
			return l;
		}else{
			return l;
		}
	}

	private Map<String, Object> getFilter(Map filters, String domain){
		Map filter = new HashMap();
		Iterator itr = filters.entrySet().iterator();
		Map filterMap = ReportingNodes.getFilterMap(domain);
		Map rCustomFieldFilter = new HashMap();
		Map tcCustomFieldFilter = new HashMap();

		while(itr.hasNext()){
			Map.Entry pair = (Map.Entry) itr.next();
			String key = (String) pair.getKey();
			List values = (List) pair.getValue();
			String filterKey = (String) filterMap.get(key);
			if(key.startsWith("R_CUSTOM_FIELD") && domain.equals("REQUIREMENT")){
				filterKey = "R_CUSTOM_FIELD";
			}
			if(key.startsWith("TC_CUSTOM_FIELD") && domain.equals("TESTCASE")){
				filterKey = "TC_CUSTOM_FIELD";
			}

			if(filterKey == null || values == null || values.isEmpty()){
				continue;
			}

			if(key.equals("R_KEY") || key.equals("A_KEY") || key.equals("TC_KEY")){
				Long l = Util.getLong(values.get(0));
				if(l != null){
					if(key.equals("TC_KEY")){
						filter.put(filterKey, l.intValue());
						continue;
					}
					filter.put(filterKey, l);
				}
				continue;
			}

			if(filterKey.equals("R_CUSTOM_FIELD")){
				Long id = Util.getLong(Util.getFixFormatString("R_CUSTOM_FIELD_", key));
				if(id != null){
					rCustomFieldFilter.put(id, Util.getListOfStrings(values));
				}
				continue;
			}

			if(filterKey.equals("TC_CUSTOM_FIELD")){
				Long id = Util.getLong(Util.getFixFormatString("TC_CUSTOM_FIELD_", key));
				if(id != null){
					tcCustomFieldFilter.put(id, Util.getListOfStrings(values));
				}
				continue;
			}

			List ll = Util.getListOfLongs(values);
			if(ll != null && !ll.isEmpty()){
				filter.put(filterKey, ll);
			}
		}
		
		if(!rCustomFieldFilter.isEmpty()){
			filter.put((String) filterMap.get("R_CUSTOM_FIELD"), rCustomFieldFilter);
		}if(!tcCustomFieldFilter.isEmpty()){
			filter.put((String) filterMap.get("TC_CUSTOM_FIELD"), tcCustomFieldFilter);
		}
		return filter;
	}

	private List<Map> getTCLinkedDependency(Map<Long, List<Map>> tcIdDependencyMapList, TestCase tc){
		return tcIdDependencyMapList.get(tc.getId());
	}
}
