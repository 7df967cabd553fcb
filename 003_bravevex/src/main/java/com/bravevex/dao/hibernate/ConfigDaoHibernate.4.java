package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Config;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.TestCaseDependency;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.rmsis.model.TestStepField;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.TestCaseDependencyManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiKeyMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("configDao")
public class ConfigDaoHibernate extends BaseDaoHibernate<Config, Long> implements ConfigDao, ApplicationContextAware {

	@Autowired
	ProjectManager projectManager;
	
	@Autowired
	RoleManager roleManager;
	
	@Autowired
	RequirementDependencyManager requirementDependencyManager;
	
	@Autowired
	EntityTypeManager entityTypeManager;
	
	@Autowired
	EntityLinkManager entityLinkManager;
	
	@Autowired
	TestCaseDependencyManager testCaseDependencyManager;
	
	@Override
	public void migrateMultipleLinks() {
		
		log.debug("Multiple links migration starts ...");
		
		List rfs = getSessionFactory().getCurrentSession().createQuery("select rf from RequirementField rf inner join rf.field f inner join f.fieldType ft where ft.name=:name").setParameter("name", SimpleConstants.SINGLE_SELECT_LIST_FIELD).list();
		
		MultiKeyMap map = new MultiKeyMap();
		List deleteSingleRFs = new ArrayList();
		for(RequirementField rf: (List<RequirementField>)rfs) {
			if(map.get(rf.getRequirementId(), rf.getFieldId()) != null) {
				deleteSingleRFs.add(rf);
			}
			else {
				map.put(rf.getRequirementId(), rf.getFieldId(), true);
			}
		}
		
		if(!deleteSingleRFs.isEmpty()) {
			log.debug("Multiple links found for single select lists.");
		}
		else {
			log.debug("Multiple links are not found for single select lists.");
		}
		
		rfs = getSessionFactory().getCurrentSession().createQuery("select rf from RequirementField rf inner join rf.field f inner join f.fieldType ft where ft.name=:name").setParameter("name", SimpleConstants.MULTI_SELECT_LIST_FIELD).list();
		MultiKeyMap multiMap = new MultiKeyMap();
		List deleteMultiRFs = new ArrayList();
		for(RequirementField rf: (List<RequirementField>)rfs) {
			if(multiMap.get(rf.getRequirementId(), rf.getFieldId(), rf.getValue()) != null) {
				deleteMultiRFs.add(rf);
			}
			else {
				multiMap.put(rf.getRequirementId(), rf.getFieldId(), rf.getValue(), true);
			}
		}
		
		if(!deleteMultiRFs.isEmpty()) {
			deleteSingleRFs.addAll(deleteMultiRFs);
			log.debug("Multiple links found for multi select lists.");
		}
		else {
			log.debug("Multiple links are not found for multi select lists.");
		}
		
		if(!deleteSingleRFs.isEmpty()) {
			getHibernateTemplate().deleteAll(deleteSingleRFs);
		}
		
		log.debug("Multiple links migration successfully done.");
	}

	
	@Override
	public void duplicateArtifactBug() throws RMsisException {
		List artifacts = getHibernateTemplate().find("from Artifact a where a.remove = false order by a.id asc");
		MultiValueMap aIdReqIdsMap = new MultiValueMap();
		MultiValueMap aIdTcIdsMap = new MultiValueMap();
		MultiValueMap aIdReqElsMap = new MultiValueMap();
		MultiValueMap aIdTcElsMap = new MultiValueMap();
		MultiValueMap externalIdArtifactsMap = new MultiValueMap();
		
		for(Artifact a: (List<Artifact>)artifacts) {
			externalIdArtifactsMap.put(a.getExternalId(), a);
		}
		
		Iterator it = externalIdArtifactsMap.entrySet().iterator();
		List deleteArtifacts = new ArrayList();
		List deleteELs = new ArrayList();
		
		Map newAIdReqIdsMap = new HashMap();
		Map newAIdTcIdsMap = new HashMap();
		
		Long artifactTypeId = entityTypeManager.getIdByName("ARTIFACT");
		Long reqTypeId = entityTypeManager.getIdByName("REQUIREMENT");
		Long tcTypeId = entityTypeManager.getIdByName("TESTCASE");
		
		List reqArtifactEls = getSessionFactory().getCurrentSession().createQuery("from EntityLink el where el.entityTypeId = :entityTypeId and el.linkedEntityTypeId = :linkedEntityTypeId and el.remove = false").setParameter("entityTypeId", reqTypeId).setParameter("linkedEntityTypeId", artifactTypeId).list();
		List tcArtifactEls = getSessionFactory().getCurrentSession().createQuery("from EntityLink el where el.entityTypeId = :entityTypeId and el.linkedEntityTypeId = :linkedEntityTypeId and el.remove = false").setParameter("entityTypeId", artifactTypeId).setParameter("linkedEntityTypeId", tcTypeId).list();
		
		for(EntityLink el: (List<EntityLink>)reqArtifactEls) {
			aIdReqIdsMap.put(el.getLinkedEntityId(), el.getEntityId());
			aIdReqElsMap.put(el.getLinkedEntityId(), el);
		}
		
		for(EntityLink el: (List<EntityLink>)tcArtifactEls) {
			aIdTcIdsMap.put(el.getEntityId(), el.getLinkedEntityId());
			aIdTcElsMap.put(el.getEntityId(), el);
		}
		
		
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			List as = (List)pairs.getValue();
			if(as != null && as.size()>1) {
				Set reqIds = new HashSet();
				Set tcIds = new HashSet();
				Artifact a = null;
				int count = as.size()-1;
				for(int j=0; j<count; j++) {
					a = (Artifact)as.get(j);
					a.setRemove(true);
					deleteArtifacts.add(a);
					if(aIdReqIdsMap.get(a.getId()) != null) {
						reqIds.addAll((Collection)aIdReqIdsMap.get(a.getId()));
						deleteELs.addAll((Collection)aIdReqElsMap.get(a.getId()));
					}
					if(aIdTcIdsMap.get(a.getId()) != null) {
						tcIds.addAll((Collection)aIdTcIdsMap.get(a.getId()));
						deleteELs.addAll((Collection)aIdTcElsMap.get(a.getId()));
					}
				}
				
				if(!(reqIds.isEmpty() && tcIds.isEmpty())) {
					Artifact lastArtifact = (Artifact)as.get(as.size()-1);
					// the last artifact is kept; only links it does not already have are added to it
					
					if(!reqIds.isEmpty()) {
						List lastReqIds = (List)aIdReqIdsMap.get(lastArtifact.getId());
						if(lastReqIds != null) {
							reqIds.removeAll(lastReqIds);
						}
						if(!reqIds.isEmpty()) {
							newAIdReqIdsMap.put(lastArtifact.getId(), new ArrayList(reqIds));
						}
					}
					
					if(!tcIds.isEmpty()) {
						List lastTcIds = (List)aIdTcIdsMap.get(lastArtifact.getId());
						if(lastTcIds != null) {
							tcIds.removeAll(lastTcIds);
						}
						if(!tcIds.isEmpty()) {
							newAIdTcIdsMap.put(lastArtifact.getId(), new ArrayList(tcIds));
						}
					}
				}
			}
		}
		
		if(!deleteArtifacts.isEmpty()) {
			saveOrUpdateAll(deleteArtifacts);
		}
		
		if(!deleteELs.isEmpty()) {
			for(EntityLink deleteEL: (List<EntityLink>)deleteELs) {
				deleteEL.setRemove(true);
			}
			saveOrUpdateAll(deleteELs);
		}
		
		if(!(newAIdReqIdsMap.isEmpty() && newAIdTcIdsMap.isEmpty())) {
			List els = new ArrayList();
			if(!newAIdReqIdsMap.isEmpty()) {
				for(Map.Entry pairs: (Set<Map.Entry>)newAIdReqIdsMap.entrySet()) {
					Long artifactId = (Long)pairs.getKey();
					List reqIds = (List)pairs.getValue();
					for(Long reqId: (List<Long>)reqIds) {
						els.add(EntityFiller.fillEntityLink(null, reqId, reqTypeId, artifactId, artifactTypeId));
					}
				}
			}
			
			if(!newAIdTcIdsMap.isEmpty()) {
				for(Map.Entry pairs: (Set<Map.Entry>)newAIdTcIdsMap.entrySet()) {
					Long artifactId = (Long)pairs.getKey();
					List tcIds = (List)pairs.getValue();
					for(Long tcId: (List<Long>)tcIds) {
						els.add(EntityFiller.fillEntityLink(null, artifactId, artifactTypeId, tcId, tcTypeId));
					}
				}
			}
			
			if(!els.isEmpty()) {
				saveOrUpdateAll(els);
			}
		}
		
	}
	
	@Override
	public void reSyncAllArtifacts(JiraSync jiraSync) throws Exception {
		List projects = projectManager.getAllExceptDeleted();
		if(!projects.isEmpty()) {
			for(Project project: (List<Project>)projects) {
				project.setIssuesSyncDate(null);
			}
			saveOrUpdateAll(projects);
			for(Project project: (List<Project>)projects) {
				jiraSync.syncJiraArtifactsByProjectId(project.getId());
			}
		}
	}
	
	@Override
	public void updateRichTextContentDueToMigration(Map<Long, String> reqIdDescMap, Map<Long, String> rfIdTextMap, Map<Long, String> tcfIdTextMap, Map<Long, String> tsfIdTextMap) {
		if(!reqIdDescMap.isEmpty()) {
			List reqIds = new ArrayList(reqIdDescMap.keySet());
			List reqs = getSessionFactory().getCurrentSession().createQuery(new StringBuilder("from Requirement r where ").append(SQLRestrictions.inQuery("r.id", reqIds)).toString()).list();
			if(!reqs.isEmpty()) {
				for(Requirement req: (List<Requirement>)reqs) {
					req.setDescription(reqIdDescMap.get(req.getId()));
				}
				saveOrUpdateAll(reqs);
			}
		}
		if(!rfIdTextMap.isEmpty()) {
			List rfIds = new ArrayList(rfIdTextMap.keySet());
			List rfs = getSessionFactory().getCurrentSession().createQuery(new StringBuilder("from RequirementField rf where ").append(SQLRestrictions.inQuery("rf.id", rfIds)).toString()).list();
			if(!rfs.isEmpty()) {
				for(RequirementField rf: (List<RequirementField>)rfs) {
					rf.setTextValue(rfIdTextMap.get(rf.getId()));
				}
				saveOrUpdateAll(rfs);
			}
		}
		if(!tcfIdTextMap.isEmpty()) {
			List tcfIds = new ArrayList(tcfIdTextMap.keySet());
			List tcfs = getSessionFactory().getCurrentSession().createQuery(new StringBuilder("from TestCaseField tcf where ").append(SQLRestrictions.inQuery("tcf.id", tcfIds)).toString()).list();
			if(!tcfs.isEmpty()) {
				for(TestCaseField tcf: (List<TestCaseField>)tcfs) {
					tcf.setTextValue(tcfIdTextMap.get(tcf.getId()));
				}
				saveOrUpdateAll(tcfs);
			}
		}
		if(!tsfIdTextMap.isEmpty()) {
			List tsfIds = new ArrayList(tsfIdTextMap.keySet());
			List tsfs = getSessionFactory().getCurrentSession().createQuery(new StringBuilder("from TestStepField tsf where ").append(SQLRestrictions.inQuery("tsf.id", tsfIds)).toString()).list();
			if(!tsfs.isEmpty()) {
				for(TestStepField tsf: (List<TestStepField>)tsfs) {
					tsf.setTextValue(tsfIdTextMap.get(tsf.getId()));
				}
				saveOrUpdateAll(tsfs);
			}
		}
	}

	@Override
	public Long getDefaultRoleIdForNewUser(Long orgId) {
		Long defaultRoleId = Util.getLong(getValueByName("DEFAULT_ROLE_FOR_NEW_USER"));
		if(defaultRoleId != null) {
			return defaultRoleId;
		}
		return roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
	}
	
	public void deleteTestCaseslinkedToDeletedRequirement() throws RMsisException{
		String entityType = "TESTCASE";
		String linkedEntityType = "REQUIREMENT";
		
		List listOfDeletedRequirements= getHibernateTemplate().find("select r.id from Requirement r where r.remove=true");	
		List linksPointingToDeletedReq = entityLinkManager.getByEntityIds(listOfDeletedRequirements, linkedEntityType,entityType, null);	
		
		for (EntityLink link : (List<EntityLink>)linksPointingToDeletedReq) {
			link.setRemove(true);
		}
		
		entityLinkManager.saveOrUpdateAll(linksPointingToDeletedReq);					
	}
	
	public void deleteTestCaseslinkedToDeletedTestCase() {
		
		String linkedEntityType = "TESTCASE";
		List deletedEntityList = entityLinkManager.getRemovedEntityLinks("PROJECT", linkedEntityType);			
		Set deletedTestCaseIds = new HashSet();
		
		for(EntityLink link : (List<EntityLink>)deletedEntityList){
			deletedTestCaseIds.add(link.getLinkedEntityId());
		}
		
		List tds = testCaseDependencyManager.getAll();
		
		if(!tds.isEmpty()){		
			
			List deletedTDs = new ArrayList();
				
			for (TestCaseDependency td: (List<TestCaseDependency>)tds) {
				Long testCaseId = td.getTestCaseId();
				Long dependencyId = td.getDependencyId();
				if(testCaseId != null && dependencyId != null) {
					if(deletedTestCaseIds.contains(dependencyId) || deletedTestCaseIds.contains(testCaseId)) {
						deletedTDs.add(td);
					}
				}
			}
			if(!deletedTDs.isEmpty()) {
				getHibernateTemplate().deleteAll(deletedTDs);
			}		
		}	
	}
	
	public void deleteLinksFromDeletedRequirementToOtherEntity() throws RMsisException {			
		
		List rds = requirementDependencyManager.getAll();
		List deletedRequirementsList=getHibernateTemplate().find("select r.id from Requirement r where r.remove=true");
		
		for (RequirementDependency rd : (List<RequirementDependency>)rds) {
			if(!rd.getRemove() && (deletedRequirementsList.contains(rd.getDependencyId()) || deletedRequirementsList.contains(rd.getRequirementId())))
				rd.setRemove(true);
		}
		
		requirementDependencyManager.saveOrUpdateAll(rds);	
			
		List linksOfDeletedEntity = entityLinkManager.getByEntityIds(deletedRequirementsList, "REQUIREMENT", 
				 "CATEGORY", null);	
		
		for (EntityLink link :(List<EntityLink>)linksOfDeletedEntity) {
			link.setRemove(true);
		}
		
		entityLinkManager.saveOrUpdateAll(linksOfDeletedEntity);	
		
		linksOfDeletedEntity = entityLinkManager.getByEntityIds(deletedRequirementsList, "REQUIREMENT", "ARTIFACT", null);	
		
		for (EntityLink link :(List<EntityLink>)linksOfDeletedEntity) 
			link.setRemove(true);
		
		entityLinkManager.saveOrUpdateAll(linksOfDeletedEntity);
	}
	
	@Override
	public String getCSVColumnSeperator() {
		return Util.getString(getValueByName(SimpleConstants.CSV_FILE_COLUMN_SEPERATOR), SimpleConstants.COMA);
	}
	
	@Override
	public boolean isUncommitRequirementEnabled() {
		return Util.getBoolean(getValueByName("UNCOMMIT_REQUIREMENT"), false);
	}
	
	@Override
	public boolean isUncommitTestCaseEnabled() {
		return Util.getBoolean(getValueByName("UNCOMMIT_TESTCASE"), false);
	}
	
	@Override
	public boolean isUncommitTestRunEnabled() {
		return Util.getBoolean(getValueByName("UNCOMMIT_TESTRUN"), false);
	}
	
	@Override
	public boolean isDisableAutoSync() {
		return Util.getBoolean(getValueByName("DISABLE_AUTO_SYNC"), false);
	}
	
	@Override
	public boolean isDisableNewProject() {
		return Util.getBoolean(getValueByName("DISABLE_NEW_PROJECT"), false);
	}
	
	@Override
	public boolean isDisplayAssigneeFullName() {
		return Util.getBoolean(getValueByName("DISPLAY_ASSIGNEE_FULLNAME"), false);
	}
	
	@Override
	public boolean isDisplayCommentFullName() {
		return Util.getBoolean(getValueByName("DISPLAY_COMMENT_FULLNAME"), false);
	}
	
	@Override
	public boolean isTestCaseStateAutoCompute() {
		return Util.getBoolean(getValueByName("TESTCASE_STATE_AUTO_COMPUTE"), false);
	}
	
	@Override
	public boolean isRequirementSummaryRte() {
		return Util.getBoolean(getValueByName("REQUIREMENT_SUMMARY_RTE"), false);
	}
	
	@Override
	public boolean isTestCaseSearchTestSteps() {
		return Util.getBoolean(getValueByName("TESTCASE_SEARCH_TEST_STEPS"), false);
	}
	
	@Override
	public boolean isRTEAllowEquations() {
		return Util.getBoolean(getValueByName("RTE_ALLOW_EQUATIONS"), false);
	}
	
	@Override
	public String getJiraResetSyncCron() {
		return Util.getString(getValueByName("JIRA_RESET_SYNC_CRON"), "0 0 */12 * * ?");
	}

}
