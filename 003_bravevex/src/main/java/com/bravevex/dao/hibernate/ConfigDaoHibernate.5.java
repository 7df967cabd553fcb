package com.bravevex.dao.hibernate;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.jira.util.JiraUtil;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.SQLRestrictions;
import com.bravevex.rmsis.license.KeyParser;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.ArtifactPriority;
import com.bravevex.rmsis.model.ArtifactStatus;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.AttachmentType;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.ChangeGroup;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.Config;
import com.bravevex.rmsis.model.Criticality;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityLink;
import com.bravevex.rmsis.model.EntityType;
import com.bravevex.rmsis.model.Feasibility;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.FieldType;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.License;
import com.bravevex.rmsis.model.Operation;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.rmsis.model.OrganizationUser;
import com.bravevex.rmsis.model.Preference;
import com.bravevex.rmsis.model.Priority;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectArtifactType;
import com.bravevex.rmsis.model.ProjectCustomField;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;
import com.bravevex.rmsis.model.ReleaseStatus;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementBaseline;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementHierarchy;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.RequirementUserVote;
import com.bravevex.rmsis.model.ResourceType;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.RoleOperation;
import com.bravevex.rmsis.model.StatusComputeRule;
import com.bravevex.rmsis.model.StatusComputeRuleTestStepStatus;
import com.bravevex.rmsis.model.TechnicalRisk;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseCustomField;
import com.bravevex.rmsis.model.TestCaseDependency;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.rmsis.model.TestCaseFieldOption;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestCycleTestCaseLog;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.UserPreference;
import com.bravevex.rmsis.model.Workflow;
import com.bravevex.rmsis.model.WorkflowTransition;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ArtifactTypeManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.BaselineEntityManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ChangeItemManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.OrganizationUserManager;
import com.bravevex.service.PreferenceManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.ProjectUserRoleManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.ReportingManager;
import com.bravevex.service.RequirementBaselineManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.ResourceTypeManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.RoleOperationManager;
import com.bravevex.service.StatusComputeRuleTestStepStatusManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseCustomFieldManager;
import com.bravevex.service.TestCaseDependencyManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseFieldOptionManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCaseTestStepManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestStepFieldManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;
import com.bravevex.service.counter.ProjectRequirementCounterManager;
import com.bravevex.service.counter.ProjectTestCaseCounterManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.collections.map.MultiKeyMap;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("configDao")
public class ConfigDaoHibernate extends BaseDaoHibernate<Config, Long> implements ConfigDao, ApplicationContextAware{
	
	@Autowired
	DataSource ds;
    
    @Autowired
    BaselineEntityManager baselineEntityManager;
        
    @Autowired
    UserManager userManager;
        
    @Autowired
    ProjectManager projectManager;
    
    @Autowired
    LicenseManager licenseManager;
    
    @Autowired
    ProjectReleaseManager projectReleaseManager;
    
    @Autowired
    BaselineManager baselineManager;
    
    @Autowired
    RoleManager roleManager;
    
    @Autowired
    OperationManager operationManager;
    
    @Autowired
    RoleOperationManager roleOperationManager;
    
    @Autowired
    OrganizationManager organizationManager;
            
    @Autowired
    RequirementBaselineManager requirementBaselineManager;
    
    @Autowired
    RequirementDependencyManager requirementDependencyManager;
    
    @Autowired
    EntityTypeManager entityTypeManager;
    
    @Autowired
    ArtifactTypeManager artifactTypeManager;
    
    @Autowired
    ArtifactPriorityManager artifactPriorityManager;
    
    @Autowired
    ArtifactStatusManager artifactStatusManager;
    
    @Autowired
    RequirementStatusManager requirementStatusManager;
    
    @Autowired
    EntityLinkManager entityLinkManager;
    
    @Autowired
    TestCaseManager testCaseManager;
    
    @Autowired
    TestCycleManager testCycleManager;
    
    @Autowired
    TestCaseStatusManager testCaseStatusManager;
    
    @Autowired
    UserPreferenceManager userPreferenceManager;
    
    @Autowired
    PreferenceManager preferenceManager;
    
    @Autowired
    TableColumnDisplayManager tableColumnDisplayManager;

    @Autowired
    PriorityManager priorityManager;

    @Autowired
    CriticalityManager criticalityManager;

    @Autowired
    FeasibilityManager feasibilityManager;

    @Autowired
    TechnicalRiskManager technicalRiskManager;

    @Autowired
    HttpServletRequest request;

    @Autowired
    ReportingManager reportingManager;

    @Autowired
    ChangeItemManager changeItemManager;

    @Autowired
    FilterManager filterManager;

    @Autowired
    CustomFieldManager customFieldManager;

    @Autowired
    TestCaseFieldOptionManager testCaseFieldOptionManager;

    @Autowired
    CommentManager commentManager;

    @Autowired
    RequirementFieldManager requirementFieldManager;

    @Autowired
    TestCaseFieldManager testCaseFieldManager;

    @Autowired
    RequirementSourceManager requirementSourceManager;

    @Autowired
    AttachmentTypeManager attachmentTypeManager;

    @Autowired
    FieldOptionManager fieldOptionManager;

    @Autowired
    FieldTypeManager fieldTypeManager;

    @Autowired
    ReleaseStatusManager releaseStatusManager;

    @Autowired
    ResourceTypeManager resourceTypeManager;

    @Autowired
    ChangeGroupManager changeGroupManager;

    @Autowired
    ProjectArtifactTypeManager projectArtifactTypeManager;

    @Autowired
    RequirementUserVoteManager requirementUserVoteManager;
    
    @Autowired
    TestCaseCustomFieldManager testCaseCustomFieldManager;
    
    @Autowired
    TestCaseTestStepManager testCaseTestStepManager;
    
    @Autowired
    ProjectCustomFieldManager projectCustomFieldManager;
    
    @Autowired
    OrganizationUserManager organizationUserManager;
    
    @Autowired
    ProjectUserManager projectUserManager;
    
    @Autowired
    ProjectUserRoleManager projectUserRoleManager;
    
    @Autowired
    StatusComputeRuleTestStepStatusManager statusComputeRuleTestStepStatusManager;
    
    @Autowired
    TestCaseDependencyManager testCaseDependencyManager;
    
    @Autowired
    TestStepFieldManager testStepFieldManager;
    
    @Autowired
    RMsisSyncStatusManager rmsisSyncStatusManager;
    
    @Autowired
    ProjectRequirementCounterManager requirementCounterManager;
    
    @Autowired
    ProjectTestCaseCounterManager testCaseCounterManager;
    
    private ApplicationContext ctx;

	static final void migrateData(ConfigDaoHibernate configDao, RequirementManager requirementManager, ArtifactManager artifactManager, JiraSync jiraSync) {
		try {
		Integer fromStep = configDao.getLastMigratedStep().intValue() + 1;
		Integer toStep = SimpleConstants.MAX_MIGRATED_STEP;
		
		SessionFactory sf = configDao.getSessionFactory();
		Session session = sf.getCurrentSession();
		
		if(fromStep < SimpleConstants.POSTGRES_MIGRATION_STEP) {
			configDao.executePostgresIndirectStorageMigration(requirementManager);
		}
		
		try {
			Stack parentIdStack, orderStack;
			
			for(int step=fromStep;step<=toStep;step++) {
				configDao.log.debug("Executing migration step " + step);
				
				if(step==1) {
					Connection conn = configDao.ds.getConnection();
					Statement stmt = conn.createStatement();
					
					configDao.log.debug("update project set version = 0");
					stmt.executeUpdate("update project set version = 0");
					stmt.close();
					conn.close();
					
					configDao.log.debug("Migration step 1 executed");
					
				}else if(step==2) { //migrate baselines
					List projects = configDao.projectManager.getAllProjects();


					Baseline b;
					Project pr;
					Map projectBaselineMap = new HashMap();

					for(Iterator it=projects.iterator(); it.hasNext();) {
						pr = (Project)it.next();
						b = new Baseline();
						b.setName("Latest");
						b.setDescription("Latest Baseline for this project");
						b.setIsLatest(true);
						b.setProjectId(pr.getId());

						configDao.getHibernateTemplate().save(b);

						if(pr.getRemove()==null) pr.setRemove(false);

						if(pr.getNoOfRequirements()==null) {
							pr.setNoOfRequirements(0L);
						}

						projectBaselineMap.put(pr.getId(), b.getId());
					}

					configDao.projectManager.saveOrUpdateAll(projects);
					Map etMap = configDao.entityTypeManager.getNameIdHash();

					List bes = new ArrayList();
					Map reqBaselineMap = new HashMap();

					for(Iterator it=projects.iterator(); it.hasNext();) {
						Project project = (Project) it.next();
						Long projectId = project.getId();
						Long baselineId = (Long)projectBaselineMap.get(projectId);

						List urbs = new ArrayList();

						List ureqs = session.createSQLQuery("select id, unique_id, estimated_effort from requirement where is_planned=:isPlanned and project_id=:projectId")
							.addScalar("id", Hibernate.LONG)
							.addScalar("unique_id", Hibernate.LONG)
							.addScalar("estimated_effort", Hibernate.DOUBLE)
							.setParameter("isPlanned", false)
							.setParameter("projectId", projectId)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();

						for(Object ureq : ureqs) {
							Map req = (Map) ureq;
							Long id = (Long)req.get("id");
							Long uniqueId = (Long)req.get("unique_id");
							reqBaselineMap.put(id, baselineId);
							Double effort = (Double) req.get("estimated_effort");
							urbs.add(configDao.requirementBaselineManager.fill(id, uniqueId, baselineId, 0, 0, 0, effort));
						}

						configDao.requirementBaselineManager.saveOrUpdateAll(urbs);

						List reqs = session.createSQLQuery("select id, unique_id, estimated_effort, level, previous_requirement_id, parent_requirement_id, project_release_id from requirement where is_planned=:isPlanned and project_id=:projectId")
							.addScalar("id", Hibernate.LONG)
							.addScalar("unique_id", Hibernate.LONG)
							.addScalar("estimated_effort", Hibernate.DOUBLE)
							.addScalar("level", Hibernate.INTEGER)
							.addScalar("previous_requirement_id", Hibernate.LONG)
							.addScalar("parent_requirement_id", Hibernate.LONG)
							.addScalar("project_release_id", Hibernate.LONG)
							.setParameter("isPlanned", true)
							.setParameter("projectId", projectId)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();

						Map reqHash = new HashMap();

						for(Object req2 : reqs) {
							Map req = (Map) req2;
							Long id = (Long)req.get("id");
							Long prevReqId = (Long)req.get("previous_requirement_id");

							reqBaselineMap.put(id, baselineId);
							if(prevReqId==null) prevReqId = 0l;

							reqHash.put(prevReqId, req);
						}

						Long id = 0l;
						Long uniqueId = null;
						List orderedList = new ArrayList();
						Map req = null;

						while(reqHash.get(id)!=null) {
							req = (Map) reqHash.get(id);
							orderedList.add(req);
							id = (Long)req.get("id");
						}

						Integer prevLeft = 0;
						Integer prevRight = 0;
						Integer prevLevel = 0;
						List rbstack = new ArrayList();
						List rbs = new ArrayList();
						RequirementBaseline prb = null;

						for(Object req2 : orderedList) {
							Map req1 = (Map) req2;
							id = (Long)req1.get("id");
							uniqueId = (Long)req1.get("unique_id");
							Integer level = (Integer)req1.get("level");
							if(level==null) level = 0;

							Double effort = (Double)req1.get("estimated_effort");
							if(effort==null) effort = 0d;

							if(level.equals(prevLevel)) {
								prevLeft = prevRight + 1;
								prevRight = prevRight + 2;

								RequirementBaseline rb = configDao.requirementBaselineManager.fill(id, uniqueId, baselineId, prevLeft, prevRight, level, effort);
								rbs.add(rb);
								prb = rb;	
							}else if(level==prevLevel+1){
								//parent
								prevLeft = prevLeft + 1;
								prevRight = prevLeft + 1;
								prevLevel = level;

								RequirementBaseline rb = configDao.requirementBaselineManager.fill(id, uniqueId, baselineId, prevLeft, prevRight, level, effort);
								rbs.add(rb);

								if(prb!=null) {
									rbstack.add(prb);	
								}
								prb = rb;
							}else if(level < prevLevel) {
								int index = rbstack.size();
								int levelDiff = prevLevel-level;

								if(index >=0 && index >= levelDiff) {
									while(levelDiff > 0) {
										RequirementBaseline rb = (RequirementBaseline)rbstack.get(index-1);
										prevRight = prevRight + 1;
										rb.setRight(prevRight);
										rbstack.remove(index-1);
										levelDiff--;
										index--;
									}
								}

								prevRight = prevRight + 1;
								prevLeft = prevRight;
								prevRight = prevRight + 1;

								RequirementBaseline rb = configDao.requirementBaselineManager.fill(id, uniqueId, baselineId, prevLeft, prevRight, level, effort);
								rbs.add(rb);

								prb = rb;
								prevLevel = level;	
							}

							Long releaseId = (Long)req1.get("project_release_id");
							if(releaseId!=null) {
								bes.add(configDao.baselineEntityManager.fill(id, (Long)etMap.get("REQUIREMENT"), releaseId, (Long)etMap.get("RELEASE"), baselineId, null));
							}

						}

						configDao.requirementBaselineManager.saveOrUpdateAll(rbs);
					}

					List releases = session.createSQLQuery("select id, project_id from project_release")
							.addScalar("id", Hibernate.LONG)
							.addScalar("project_id", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();

					for(Object release2 : releases) {
						Map release = (Map) release2;
						Long releaseId = (Long)release.get("id");
						Long projectId = (Long)release.get("project_id");

						if(releaseId!=null && projectId!=null) bes.add(configDao.baselineEntityManager.fill(projectId, (Long)etMap.get("PROJECT"), releaseId, (Long)etMap.get("RELEASE"), (Long)projectBaselineMap.get(projectId), null));
						
					}

					List rcs = session.createSQLQuery("select requirement_id, category_id from requirement_category")
							.addScalar("requirement_id", Hibernate.LONG)
							.addScalar("category_id", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object rc2 : rcs) {
						Map rc = (Map) rc2;
						Long reqId = (Long)rc.get("requirement_id");
						Long categoryId = (Long)rc.get("category_id");
						if(reqId!=null && categoryId!=null) bes.add(configDao.baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), categoryId, (Long)etMap.get("CATEGORY"), (Long)reqBaselineMap.get(reqId), null));
					}

					List cats = session.createSQLQuery("select id, project_id from category")
							.addScalar("id", Hibernate.LONG)
							.addScalar("project_id", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object cat2 : cats) {
						Map c = (Map) cat2;
						Long catId = (Long)c.get("id");
						Long projectId = (Long)c.get("project_id");

						if(catId!=null && projectId!=null) bes.add(configDao.baselineEntityManager.fill(projectId, (Long)etMap.get("PROJECT"), catId, (Long)etMap.get("CATEGORY"), (Long)projectBaselineMap.get(projectId), null));
					}

					List ras = session.createSQLQuery("select requirement_id, artifact_id from requirement_artifact")
							.addScalar("requirement_id", Hibernate.LONG)
							.addScalar("artifact_id", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object ra2 : ras) {
						Map ra = (Map) ra2;
						Long reqId = (Long)ra.get("requirement_id");
						Long artifactId = (Long)ra.get("artifact_id");
						if(reqId!=null && artifactId!=null) bes.add(configDao.baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), artifactId, (Long)etMap.get("ARTIFACT"), (Long)reqBaselineMap.get(reqId), null));
					}

					List artifacts = session.createSQLQuery("select id, project_id from artifact")
							.addScalar("id", Hibernate.LONG)
							.addScalar("project_id", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object artifact2 : artifacts) {
						Map a = (Map) artifact2;
						Long artifactId = (Long)a.get("id");
						Long projectId = (Long)a.get("project_id");
						if(artifactId!=null && projectId!=null) bes.add(configDao.baselineEntityManager.fill(projectId, (Long)etMap.get("PROJECT"), artifactId, (Long)etMap.get("ARTIFACT"), (Long)projectBaselineMap.get(projectId), null));
					}

					List attachments = session.createSQLQuery("select id, requirement_id from attachment")
							.addScalar("id", Hibernate.LONG)
							.addScalar("requirement_id", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object attachment2 : attachments) {
						Map a = (Map) attachment2;
						Long attachmentId = (Long)a.get("id");
						Long reqId = (Long)a.get("requirement_id");
						if(attachmentId!=null && reqId!=null) bes.add(configDao.baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), attachmentId, (Long)etMap.get("ATTACHMENT"), (Long)reqBaselineMap.get(reqId), null));
					}

					List comments = session.createSQLQuery("select id, requirement_id from comment")
							.addScalar("id", Hibernate.LONG)
							.addScalar("requirement_id", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object comment2 : comments) {
						Map c = (Map) comment2;
						Long commentId = (Long)c.get("id");
						Long reqId = (Long)c.get("requirement_id");
						if(commentId!=null && reqId!=null) bes.add(configDao.baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), commentId, (Long)etMap.get("COMMENT"), (Long)reqBaselineMap.get(reqId), null));
					}

					configDao.baselineEntityManager.saveOrUpdateAll(bes);

					List rds = configDao.requirementDependencyManager.getAll();

					for(Iterator it3 = rds.iterator();it3.hasNext();) {
						RequirementDependency rd = (RequirementDependency)it3.next();

						rd.setBaselineId((Long)reqBaselineMap.get(rd.getDependencyId()));
						if(rd.getRemove()==null) {
							rd.setRemove(false);
						}
					}

					configDao.requirementDependencyManager.saveOrUpdateAll(rds);
				}else if(step==4) { //populate requirement hierarchy
					List orgs = configDao.organizationManager.getAll();

					for(Iterator it4=orgs.iterator(); it4.hasNext();) {
						Organization org1 = (Organization)it4.next();
						Long orgId = org1.getId();

						Long managerRoleId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long adminRoleId = configDao.roleManager.getIdByName(RoleConstants.ADMIN, "ORGANIZATION", orgId);
						Long teamMemberRoleId = configDao.roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);

						String[] oprNames = new String[]{"CREATE_BASELINE", "MARK_FOR_BASELINE", "UNMARK"};
						for(String oprName : oprNames) {
							Long opId = configDao.operationManager.getIdByName(oprName, "PROJECT");

							if(managerRoleId!=null && adminRoleId!=null && opId!=null && orgId!=null) {
								configDao.roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
								configDao.roleOperationManager.createIfNotExists(adminRoleId, opId, orgId);
							}
						}

						String[] oprNames2 = new String[]{Permission.CREATE_TEST_CASE, Permission.EDIT_TEST_CASE, Permission.VIEW_TEST_CASE, Permission.DELETE_TEST_CASE};
						for(String oprName : oprNames2) {
							Long opId = configDao.operationManager.getIdByName(oprName, "PROJECT");

							if(managerRoleId!=null && adminRoleId!=null && teamMemberRoleId!=null && opId!=null && orgId!=null) {
								configDao.roleOperationManager.createIfNotExists(teamMemberRoleId, opId, orgId);
								configDao.roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
								configDao.roleOperationManager.createIfNotExists(adminRoleId, opId, orgId);
							}
						}
					}

					List bls = session.createSQLQuery("select id, projectId from baseline where is_latest=1")
							.addScalar("id", Hibernate.LONG)
							.addScalar("projectId", Hibernate.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					
					RequirementHierarchy rh;
					List rhs = new ArrayList();
					Map reqIdRHMap = new HashMap();
					List els = new ArrayList();

					List reqs = requirementManager.getAll();
					List projects = configDao.projectManager.getAll();
					Map pMap = new HashMap();

					for(Iterator it=projects.iterator();it.hasNext();){
						Project project = (Project) it.next();
						pMap.put(project.getId(), project.getProjectKey());
					}

					Map rMap = new HashMap();
					for(Iterator it5=reqs.iterator();it5.hasNext();) {
						Requirement req = (Requirement)it5.next();
						if(req.getRemove()==null) req.setRemove(false);
						req.setVersion(Requirement.DEFAULT_VERSION);
						req.setSequentialVersion(Requirement.DEFAULT_VERSION);
						req.setBranchNumber(Requirement.DEFAULT_BRANCH_NUMBER);
						req.setIsLocked(false);
						req.setIsLatest(true);
						req.setRequirementKey(Util.getRequirementKey((String)pMap.get(req.getProjectId()), req.getUniqueId()));

						rMap.put(req.getId(), req);
					}

					for(Object bl1 : bls) {
						Map bl = (Map) bl1;
						Long id = (Long)bl.get("id");
						Long projectId = (Long)bl.get("projectId");

						if(id == null || projectId == null) continue;

						List rbs = session.createSQLQuery("select lft, rgt, effort, level, requirement_id from requirement_baseline where baseline_id=:baselineId and remove=:remove order by lft asc")
								.addScalar("requirement_id", Hibernate.LONG)
								.addScalar("effort", Hibernate.DOUBLE)
								.addScalar("level", Hibernate.INTEGER)
								.addScalar("lft", Hibernate.INTEGER)
								.addScalar("rgt", Hibernate.INTEGER)
								.setParameter("baselineId", id)
								.setParameter("remove", false)
								.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
								.list();

						int order=0;
						int oldLevel = -1;
						Long parentId = null;
						Long oldReqId = null;
						RequirementHierarchy oldRH = null;

						orderStack = new Stack();
						parentIdStack = new Stack();

						for(Object rb1: rbs) {
							Map rb = (Map) rb1;
							Long reqId = (Long)rb.get("requirement_id");

							Integer level = (Integer)rb.get("level");
							Integer lft = (Integer)rb.get("lft");
							Integer rgt = (Integer)rb.get("rgt");

							Requirement req = (Requirement)rMap.get(reqId);

							req.setEffort((Double)rb.get("effort"));

							if(req.getIsPlanned()) {
								if(level < 0) level = 0;

								if(level>oldLevel) {
									if(level-oldLevel != 1) {
										//reset tree																							
										parentId = null;

										for(int l=0;l<orderStack.size();l++) {
											order = (Integer)orderStack.pop();
										}

										order++;
										orderStack.push(order);
										level=0;
									}else {
										//sub level i.e higher
										parentId=oldReqId;
										order=1;
										orderStack.push(1);
										if(oldRH!=null && oldRH.getIsLeaf()) oldRH.setIsLeaf(false);
									}
								}else if(level==oldLevel) {
									if(oldRH!=null && !oldRH.getIsLeaf()) oldRH.setIsLeaf(true);

									order = (Integer)orderStack.pop();
									order = order + 1;
									orderStack.push(order);
									
									//replce parent id
									parentIdStack.pop();
									if(parentIdStack.empty()) parentId=null;
									else parentId = (Long)parentIdStack.peek();
								}else {
									//one or more level previous
									// we can use oldLevel - level... to count how many level above we go
									if(oldRH!=null  && !oldRH.getIsLeaf()) oldRH.setIsLeaf(true);

									int count3 = oldLevel-level;

									for(int k=0;k<=count3;k++) {
										order = (Integer)orderStack.pop();
										parentIdStack.pop();
									}

									order = order + 1;
									orderStack.push(order);

									if(!parentIdStack.empty()) parentId = (Long)parentIdStack.peek();
									else parentId=null;
								}

								parentIdStack.push(reqId);

								rh = new RequirementHierarchy();
								rh.setIsLeaf(rgt - lft ==1);
								rh.setParentId(parentId);
								rh.setOrder(order);
								rh.setLevel(level);

								reqIdRHMap.put(req.getId(), rh);
								rhs.add(rh);

								oldLevel = level;
								oldReqId = reqId;
								oldRH = rh;
							}	
						}

						List bes = session.createSQLQuery("select entity_id, entity_type_id, linked_entity_id, linked_entity_type_id, created_at, updated_at from baseline_entity where baseline_id=:baselineId and remove=:remove")
						.addScalar("entity_id", Hibernate.LONG)
						.addScalar("entity_type_id", Hibernate.LONG)
						.addScalar("linked_entity_id", Hibernate.LONG)
						.addScalar("linked_entity_type_id", Hibernate.LONG)
						.addScalar("created_at", Hibernate.DATE)
						.addScalar("updated_at", Hibernate.DATE)
						.setParameter("baselineId", id)
						.setParameter("remove", false)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

						EntityLink el;

						for(Object be : bes) {
							Map elMap = (Map) be;
							el = new EntityLink();
							el.setEntityId((Long)elMap.get("entity_id"));
							el.setEntityTypeId((Long)elMap.get("entity_type_id"));
							el.setLinkedEntityId((Long)elMap.get("linked_entity_id"));
							el.setLinkedEntityTypeId((Long)elMap.get("linked_entity_type_id"));
							el.setCreatedAt((Date)elMap.get("created_at"));
							el.setUpdatedAt((Date)elMap.get("updated_at"));
							els.add(el);
						}
					}

					configDao.saveOrUpdateAll(rhs);
					for(Iterator it6=reqs.iterator();it6.hasNext();) {
						Requirement req = (Requirement)it6.next();
						rh = (RequirementHierarchy)reqIdRHMap.get(req.getId());
						if(rh!=null) req.setRequirementHierarchyId(rh.getId());
					}

					configDao.saveOrUpdateAll(reqs);
					configDao.saveOrUpdateAll(els);

					List baselines = configDao.baselineManager.getAll();
					Baseline baseline;

					for(Iterator it7=baselines.iterator();it7.hasNext();) {
						baseline = (Baseline) it7.next();
						baseline.setRemove(true);
					}

					configDao.saveOrUpdateAll(baselines);
				}else if(step==5) { //update passcodes
					List licenses = configDao.licenseManager.getAll();
					int count = licenses.size();

					for(int i=count-1;i>=0;i--) {
						License license = (License)licenses.get(i);
						String passcode = KeyParser.getPasscode(Util.getSystemCode(configDao.request), license.getKey());
						license.setPasscode(passcode);
					}

					configDao.saveOrUpdateAll(licenses);
				}else if(step==6) {
					List releases = configDao.projectReleaseManager.getAll();

					for(Iterator it8=releases.iterator();it8.hasNext();) {
						ProjectRelease release = (ProjectRelease)it8.next();

						if(release.getRemove()==null) release.setRemove(false);
					}

					configDao.saveOrUpdateAll(releases);

					List jats = session.createSQLQuery("select artifact_type_id, issue_type_id from jira_artifact_type")
						.addScalar("artifact_type_id", Hibernate.LONG)
						.addScalar("issue_type_id", Hibernate.LONG)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map jiraArtifactTypeMap = new HashMap();

					for(Object jat : jats) {
						Map jatMap = (Map) jat;
						jiraArtifactTypeMap.put((Long)jatMap.get("artifact_type_id"), Util.getString(jatMap.get("issue_type_id")));
					}

					List ats = configDao.artifactTypeManager.getAll();

					for(Iterator it=ats.iterator();it.hasNext();) {
						ArtifactType at = (ArtifactType)it.next();

						at.setExternalId((String)jiraArtifactTypeMap.get(at.getId()));
						if(at.getRemove()==null) at.setRemove(false);
					}

					configDao.saveOrUpdateAll(ats);

					Map result = jiraSync.getJiraOrganization();
					Map jiraResponse = Util.getMap(JiraUtil.handleResponse(result));

					if(jiraResponse!=null) {
						List priorities = Util.getList(jiraResponse.get("priorities"));
						List statuses = Util.getList(jiraResponse.get("statuses"));

						Map pMap =  null;
						Map externalNameIdHash = new HashMap();

						for(Object priority : priorities) {
							pMap = Util.getMap(priority);
							externalNameIdHash.put((String)pMap.get("name"), (Long)pMap.get("externalId"));
						}

						List aps = configDao.artifactPriorityManager.getAll();

						for(Iterator it9=aps.iterator();it9.hasNext();) {
							ArtifactPriority ap = (ArtifactPriority)it9.next();

							ap.setExternalId(Util.getString(externalNameIdHash.get(ap.getName())));
							if(ap.getRemove()==null) ap.setRemove(false);
						}
						configDao.saveOrUpdateAll(aps);

						Map sMap = null;
						externalNameIdHash = new HashMap();

						for(Object statuse : statuses) {
							sMap = Util.getMap(statuse);
							externalNameIdHash.put((String)sMap.get("name"), (Long)sMap.get("externalId"));
						}

						List ass = configDao.artifactStatusManager.getAll();

						for(Iterator it9=ass.iterator();it9.hasNext();) {
							ArtifactStatus as = (ArtifactStatus)it9.next();

							as.setExternalId(Util.getString(externalNameIdHash.get(as.getName())));
							if(as.getRemove()==null) as.setRemove(false);
						}
						configDao.saveOrUpdateAll(ass);
					}

					List js = session.createSQLQuery("select organization_id, serverId from jira")
						.addScalar("organization_id", Hibernate.LONG)
						.addScalar("serverId", Hibernate.STRING)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map jiraMap = new HashMap();

					for(Object j1 : js) {
						Map jMap = (Map) j1;
						jiraMap.put((Long)jMap.get("organization_id"), (String)jMap.get("serverId"));
					}

					List orgs = configDao.organizationManager.getAll();

					for(Iterator it=orgs.iterator();it.hasNext();) {
						Organization org1 = (Organization)it.next();

						org1.setExternalId((String)jiraMap.get(org1.getId()));
						if(org1.getRemove()==null) org1.setRemove(false);
					}

					configDao.saveOrUpdateAll(orgs);

					List jps = session.createSQLQuery("select project_id, jiraProjectId, sync_date, issues_sync_date from jira_project")
							.addScalar("project_id", Hibernate.LONG)
							.addScalar("jiraProjectId", Hibernate.LONG)
							.addScalar("sync_date", Hibernate.DATE)
							.addScalar("issues_sync_date", Hibernate.DATE)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();

					Map jpMap = new HashMap();

					for(Object jp1 : jps) {
						Map jp = (Map) jp1;
						jpMap.put((Long)jp.get("project_id"), jp);
					}

					List projects = configDao.projectManager.getAll();
					Project project;

					for(Iterator it=projects.iterator();it.hasNext();) {
						project = (Project) it.next();
						Map jp = (Map) jpMap.get(project.getId());

						if(jp!=null) {

							project.setExternalId(Util.getString(jp.get("jiraProjectId")));
							project.setSyncDate((Date)jp.get("sync_date"));
							project.setIssuesSyncDate((Date)jp.get("issues_sync_date"));
							if(project.getRemove()==null) project.setRemove(false);
						}
					}

					configDao.saveOrUpdateAll(projects);

					List us = session.createSQLQuery("select user_id, principal from jira_user")
						.addScalar("user_id", Hibernate.LONG)
						.addScalar("principal", Hibernate.STRING)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map userMap = new HashMap();

					for(Object u : us) {
						Map uMap = (Map) u;
						userMap.put((Long)uMap.get("user_id"), (String)uMap.get("principal"));
					}

					List users = configDao.userManager.getAll();
					User user;

					for(Iterator it=users.iterator();it.hasNext();) {
						user = (User)it.next();
						user.setExternalId((String)userMap.get(user.getId()));
						if(user.getRemove()==null) user.setRemove(false);
						if(user.getStatus().equals(UserStatus.DELETED)) user.setRemove(true);
					}

					configDao.saveOrUpdateAll(users);

					//set status "New" on all unplanned requirements
					Long statusId = configDao.requirementStatusManager.getIdByName("New", false);

					List reqs = configDao.getSessionFactory().getCurrentSession().createQuery("from Requirement r where r.isPlanned=:isPlanned")
						.setParameter("isPlanned", false)
						.list();

					for(Iterator it=reqs.iterator();it.hasNext();) {
						Requirement req = (Requirement)it.next();
						req.setRequirementStatusId(statusId);
					}

					if(!reqs.isEmpty()) configDao.saveOrUpdateAll(reqs);

				}else if(step==7) {
					List as = session.createSQLQuery("select artifact_id, issue_id from jira_artifact")
						.addScalar("artifact_id", Hibernate.LONG)
						.addScalar("issue_id", Hibernate.LONG)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map artifactMap = new HashMap();

					for(Object a1 : as) {
						Map aMap =(Map)a1;
						artifactMap.put((Long)aMap.get("artifact_id"), Util.getString(aMap.get("issue_id")));
					}

					List artifacts = configDao.getHibernateTemplate().find("from Artifact a where a.remove=false or a.remove is null order by a.id asc");
					String externalId;

					MultiValueMap aListMap = new MultiValueMap();
					
					for(Iterator it=artifacts.iterator();it.hasNext();) {
						Artifact artifact = (Artifact) it.next();
						externalId = (String)artifactMap.get(artifact.getId());

						if(externalId!=null) artifact.setExternalId(externalId);
						if(artifact.getRemove()==null) artifact.setRemove(false);

						if(artifact.getExternalId()!=null) {
							aListMap.put(artifact.getExternalId(), artifact);
						}else {
							artifact.setRemove(true);
						}
					}

					configDao.saveOrUpdateAll(artifacts);

					List artifactIds = new ArrayList(aListMap.keySet());
					List removedArtifacts = new ArrayList();

					for(Iterator it6=artifactIds.iterator();it6.hasNext();) {
						String artifactId = (String)it6.next();

						List linkedArtifacts = (List) aListMap.get(artifactId);

						if(linkedArtifacts!=null && linkedArtifacts.size() > 1) {
							Set reqIds = new HashSet();
							Artifact artifact = null;

							int count1 = linkedArtifacts.size()-1;

							for(int j=0;j<count1;j++) {
								reqIds.addAll(artifactManager.getRequirementIdsByArtifactId(((Artifact)linkedArtifacts.get(j)).getId()));
								((Artifact)linkedArtifacts.get(j)).setRemove(true);

								configDao.entityLinkManager.removeByLinkedEntityId("ARTIFACT", ((Artifact)linkedArtifacts.get(j)).getId());
								removedArtifacts.add((Artifact)linkedArtifacts.get(j));
							}

							if(!reqIds.isEmpty()) {
								artifact = (Artifact)linkedArtifacts.get(count1);
								reqIds.removeAll(artifactManager.getRequirementIdsByArtifactId(artifact.getId()));
							}else {
								continue;
							}

							if(!reqIds.isEmpty()) {
								List reqList = new ArrayList(reqIds);
								Long reqId;

								for(Iterator it8=reqList.iterator();it8.hasNext();) {
									reqId=(Long)it8.next();

									configDao.entityLinkManager.createIfNotExists(requirementManager.getProjectIdByRequirementId(reqId), reqId, "REQUIREMENT",artifact.getId(), "ARTIFACT", false, null);
								}
							}
						}
					}

					if(!removedArtifacts.isEmpty()) {
						configDao.getHibernateTemplate().saveOrUpdateAll(removedArtifacts);
					}
				}else if(step==8) {
					List releases = configDao.projectReleaseManager.getAll();
					if(!releases.isEmpty()) {
						for(Iterator it7=releases.iterator();it7.hasNext();) {
							ProjectRelease release = (ProjectRelease) it7.next();
							release.setIsExternalEntity(false);
						}

						configDao.saveOrUpdateAll(releases);
					}

					List orgs = configDao.organizationManager.getAll();
					for(Iterator it8=orgs.iterator();it8.hasNext();) {
						Organization org1 = (Organization)it8.next();
						Long orgId = org1.getId();

						//add new analyst role
						configDao.roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.ANALYST, "PROJECT", orgId);

						//remove operations the admin will get from project roles
						Long adminRoleId = configDao.roleManager.getIdByName(RoleConstants.ADMIN, "ORGANIZATION", orgId);

						List oprs = configDao.operationManager.getOperationsByResourceType("PROJECT");

						if(!oprs.isEmpty()) {
							List opIds = Util.getDomainIdList(oprs);

							configDao.roleOperationManager.removeOperationsFromRole(orgId, adminRoleId, opIds);
						}

					}

					List projects = configDao.projectManager.getAll();

					if(!projects.isEmpty()) {
						for(Iterator it9=projects.iterator();it9.hasNext();) {
							Project project = (Project) it9.next();
							project.setIssuesSyncDate(null);
						}

						configDao.saveOrUpdateAll(projects);
					}

				}else if(step==9) {
					List reqs = requirementManager.getAll();

					if(!reqs.isEmpty()) {
						for(Iterator it10=reqs.iterator();it10.hasNext();) {
							Requirement req = (Requirement)it10.next();
							req.setActualEffort(0d);
							req.setRemainingEffort(0d);
						}

						configDao.saveOrUpdateAll(reqs);
					}

					List tcs = configDao.testCaseManager.getAll();

					if(!tcs.isEmpty()) {
						for(Iterator it11=tcs.iterator();it11.hasNext();) {
							TestCase tc = (TestCase) it11.next();
							tc.setVersion(1);
							tc.setIsLatest(true);
							tc.setIsLocked(false);
							tc.setIsCommited(false);
							tc.setSummary(tc.fullKey());
						}

						configDao.saveOrUpdateAll(tcs);
					}


					List pjs = configDao.projectManager.getAllProjects();

					TestCycle testRun;
					List tctcs = new ArrayList();
					TestCycleTestCase tctc;

					Long defaultTestCaseStatusId = configDao.testCaseStatusManager.getDefaultTestCaseStatusId();

					for(Iterator it12=pjs.iterator();it12.hasNext();) {
						Project pj = (Project) it12.next();
						tcs = configDao.testCaseManager.getTestCaseListByProjectId(pj.getId(), null);

						if(!tcs.isEmpty()) {
							testRun = configDao.testCycleManager.createTestRun(pj.getId(), "Initial Test Run", "This is created to preserve status of existing test cases", null, null);

							for(Iterator it13=tcs.iterator();it13.hasNext();) {
								TestCase tc = (TestCase) it13.next();
								tctc = new TestCycleTestCase();
								tctc.setTestCaseId(tc.getId());

								if(tc.getTestCaseStatusId() == null) {
									tctc.setTestCaseStatusId(defaultTestCaseStatusId);
								}else {
									tctc.setTestCaseStatusId(tc.getTestCaseStatusId());
								}

								tctc.setTestCycleId(testRun.getId());
								tctcs.add(tctc);
							}
						}
					}

					if(!tctcs.isEmpty()) {
						configDao.saveOrUpdateAll(tctcs);
					}

					List orgs = configDao.organizationManager.getAll();
					Long opId = configDao.operationManager.getIdByName("VIEW_TEST_RUN", "PROJECT");
					for(Iterator it14=orgs.iterator();it14.hasNext();) {
						Organization org1 = (Organization)it14.next();
						Long orgId = org1.getId();

						//add new testing roles
						configDao.roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						configDao.roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						configDao.roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.TESTER, "PROJECT", orgId);

						Long managerRoleId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long teamMemberRoleId = configDao.roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
						configDao.roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
						configDao.roleOperationManager.createIfNotExists(teamMemberRoleId, opId, orgId);
					}

				}else if(step==10) {
					//move planned requirements from old statuses to the new planned statuses of the same name, then delete the old statuses
					List statuses = configDao.requirementStatusManager.getAll();

					List statusIds = new ArrayList();

					List oldPlannedStatuses = new ArrayList();

					Map oldPlannedStatusMap = new HashMap();
					Map newPlannedStatusMap = new HashMap();

					Map statusMap = new HashMap();

					for(Iterator it15=statuses.iterator();it15.hasNext();) {
						RequirementStatus rs = (RequirementStatus) it15.next();

						if(rs.getIsPlanned()==null) {
							statusIds.add(rs.getId());
							oldPlannedStatuses.add(rs);
							oldPlannedStatusMap.put(rs.getName(), rs.getId());
						}else if(rs.getIsPlanned()) {
							newPlannedStatusMap.put(rs.getName(), rs.getId());
						}
					}

					if(!oldPlannedStatusMap.isEmpty()) {
						for(Iterator it16=oldPlannedStatusMap.entrySet().iterator();it16.hasNext();) {
							Map.Entry pairs = (Map.Entry) it16.next();

							statusMap.put(pairs.getValue(), newPlannedStatusMap.get(pairs.getKey()));
						}
					}

					if(!statusIds.isEmpty()) {
						List reqs = configDao.getSessionFactory().getCurrentSession().createQuery("from Requirement r where r.isPlanned=:isPlanned and r.requirementStatusId in (:statusIds)")
							.setParameter("isPlanned", true)
							.setParameterList("statusIds", statusIds)
							.list();

						if(!reqs.isEmpty()) {
							for(Iterator it17=reqs.iterator();it17.hasNext();) {
								Requirement req = (Requirement)it17.next();
								req.setRequirementStatusId((Long)statusMap.get(req.getRequirementStatusId()));
							}

							configDao.saveOrUpdateAll(reqs);
						}

						configDao.getHibernateTemplate().deleteAll(oldPlannedStatuses);
					}
				}else if(step==12) {
					//adding permissions for requirement source based on role
					List orgs = configDao.organizationManager.getAll();

					Long viewSource = configDao.operationManager.getIdByName(Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT");
					Long createSource = configDao.operationManager.getIdByName(Permission.CREATE_REQUIREMENT_SOURCE, "PROJECT");
					Long editSource = configDao.operationManager.getIdByName(Permission.EDIT_REQUIREMENT_SOURCE, "PROJECT");
					Long deleteSource = configDao.operationManager.getIdByName(Permission.DELETE_REQUIREMENT_SOURCE, "PROJECT");
					Long mapSource = configDao.operationManager.getIdByName(Permission.MAP_SOURCE_WITH_REQUIREMENT, "PROJECT");

					for(Iterator it18=orgs.iterator();it18.hasNext();) {
						Organization org1 = (Organization) it18.next();
						Long orgId = org1.getId();

						Long managerId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long teamMemberId = configDao.roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
						Long businessAnalystId = configDao.roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", orgId);

						Long testManagerId = configDao.roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						Long testTeamMemberId = configDao.roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						Long testerId = configDao.roleManager.getIdByName(RoleConstants.TESTER, "PROJECT", orgId);

						configDao.roleOperationManager.createIfNotExists(managerId, viewSource, orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, createSource, orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, editSource, orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, deleteSource, orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, mapSource, orgId);

						configDao.roleOperationManager.createIfNotExists(teamMemberId, viewSource, orgId);

						configDao.roleOperationManager.createIfNotExists(businessAnalystId, viewSource, orgId);
						configDao.roleOperationManager.createIfNotExists(businessAnalystId, createSource, orgId);
						configDao.roleOperationManager.createIfNotExists(businessAnalystId, mapSource, orgId);

						configDao.roleOperationManager.createIfNotExists(testManagerId, viewSource, orgId);
						configDao.roleOperationManager.createIfNotExists(testTeamMemberId, viewSource, orgId);
						configDao.roleOperationManager.createIfNotExists(testerId, viewSource, orgId);
					}
				}else if(step==13) {
					//change user preferences
					List preferences = configDao.userPreferenceManager.getAll();

					Preference p;
					UserPreference up;

					String columnName = null;
					Long userId;
					String tableName = DT.PLANNED_TABLE;
					List delUserPreferences = new ArrayList();

					for(Iterator it19=preferences.iterator();it19.hasNext();) {
						up = (UserPreference) it19.next();

						p = up.getPreference();
						columnName = null;
						userId = up.getUserId();

						if(p.getName().equals("SHOW_PT_BASELINE_INDICATOR")) {
							columnName = "REQ_BASELINE_INDICATOR";
						}else if(p.getName().equals("SHOW_PT_ATTACHMENTS")) {
							columnName = "ATTACHMENT";
						}else if(p.getName().equals("SHOW_PT_CATEGORIES")) {
							columnName = "CATEGORY";
						}else if(p.getName().equals("SHOW_PT_DEPENDENTS")) {
							columnName = "REQ_DEPENDENT";
						}else if(p.getName().equals("SHOW_PT_DEPENDS_ON")) {
							columnName = "REQ_DEPENDENCY";
						}else if(p.getName().equals("SHOW_PT_EFFORT")) {
							columnName = "REQ_EFFORT";
						}else if(p.getName().equals("SHOW_PT_ACTUAL_EFFORT")) {
							columnName = "REQ_ACTUAL_EFFORT";
						}else if(p.getName().equals("SHOW_PT_RELEASE")) {
							columnName = "RELEASE";
						}else if(p.getName().equals("SHOW_PT_PRIORITY")) {
							columnName = "REQ_PRIORITY";
						}else if(p.getName().equals("SHOW_PT_CRITICALITY")) {
							columnName = "REQ_CRITICALITY";
						}else if(p.getName().equals("SHOW_PT_FEASIBILITY")) {
							columnName = "REQ_FEASIBILITY";
						}else if(p.getName().equals("SHOW_PT_STATUS")) {
							columnName = "REQ_STATUS";
						}else if(p.getName().equals("SHOW_PT_TECHNICAL_RISK")) {
							columnName = "REQ_TECHNICAL_RISK";
						}else if(p.getName().equals("SHOW_PT_COMMENTS")) {
							columnName = "COMMENT";
						}
						
						if(columnName!=null) {
							delUserPreferences.add(up);
						}
						
						if(userId!=null && columnName!=null && up.getValue()!=null) {
							configDao.tableColumnDisplayManager.updateIfNotExists(userId, tableName, columnName, Util.getBoolean(up.getValue()), null, null, null);
						}
					}

					if(!delUserPreferences.isEmpty()) {
						configDao.getHibernateTemplate().deleteAll(delUserPreferences);
					}

					List prs = configDao.preferenceManager.getAll();
					Preference pr;

					List delPreferences = new ArrayList();

					for(Iterator it20=prs.iterator();it20.hasNext();) {
						pr = (Preference) it20.next();

						if(pr.getName().startsWith("SHOW_PT_")) {
							delPreferences.add(pr);
						}
					}

					if(!delPreferences.isEmpty()) {
						configDao.getHibernateTemplate().deleteAll(delPreferences);
					}

					List projects = configDao.projectManager.getAll();

					if(!projects.isEmpty()) {
						for(Iterator it17=projects.iterator();it17.hasNext();) {
							Project project = (Project) it17.next();
							project.setIssuesSyncDate(null);
						}

						configDao.saveOrUpdateAll(projects);
					}
				}else if(step==14) {
					configDao.requirementStatusManager.updateIfNotExists(SC.RPT_OPEN, true, true, 1);
					configDao.requirementStatusManager.updateIfNotExists(SC.RPT_COMPLETED, true, true, 6);
					configDao.requirementStatusManager.updateIfNotExists(SC.RPT_CLOSED, true, true, 7);

					configDao.requirementStatusManager.updateIfNotExists(SC.RUT_NEW, false, true, 1);
					configDao.requirementStatusManager.updateIfNotExists(SC.RUT_VALID, false, true, 2);
					configDao.requirementStatusManager.updateIfNotExists(SC.RUT_INVALID, false, true, 3);
					configDao.requirementStatusManager.updateIfNotExists(SC.RUT_DEFERRED, false, true, 4);

					List orgs = configDao.organizationManager.getAll();

					for(Iterator it20=orgs.iterator();it20.hasNext();) {
						Organization org1 = (Organization) it20.next();
						Long orgId = org1.getId();

						//add default permissions for planned requirements and reporting
						Long managerRoleId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long analystRoleId = configDao.roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", orgId);
						Long teamMemberRoleId = configDao.roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
						Long testingTeamMemberRoleId = configDao.roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						Long testManagerRoleId = configDao.roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						
						String[] mgrPermissions = {Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, Permission.CREATE_REPORTING, Permission.EDIT_REPORTING, Permission.DELETE_REPORTING};

						for(String mgrPermission : mgrPermissions) {
							Long opId = configDao.operationManager.getIdByName(mgrPermission, "PROJECT");
							configDao.roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
						}

						String[] analystPermissions = {Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, Permission.CREATE_REPORTING, Permission.EDIT_REPORTING, Permission.DELETE_REPORTING};

						for(String analystPermission : analystPermissions) {
							Long opId = configDao.operationManager.getIdByName(analystPermission, "PROJECT");
							configDao.roleOperationManager.createIfNotExists(analystRoleId, opId, orgId);
						}

						Long viewReportingPermissionId = configDao.operationManager.getIdByName(Permission.VIEW_REPORTING, "PROJECT");
						configDao.roleOperationManager.createIfNotExists(managerRoleId, viewReportingPermissionId, orgId);
						configDao.roleOperationManager.createIfNotExists(analystRoleId, viewReportingPermissionId, orgId);
						configDao.roleOperationManager.createIfNotExists(teamMemberRoleId, viewReportingPermissionId, orgId);
						configDao.roleOperationManager.createIfNotExists(testingTeamMemberRoleId, viewReportingPermissionId, orgId);
						configDao.roleOperationManager.createIfNotExists(testManagerRoleId, viewReportingPermissionId, orgId);
					}
				}else if(step==15) {					
					List projects = configDao.projectManager.getAllProjects();

					if(projects!=null && !projects.isEmpty()) {
						for(Project project : (List<Project>) projects) {
							User manager = configDao.projectManager.getManager(project.getId());

							if(manager!=null) {
								configDao.reportingManager.setReportsOwnerToManager(project.getId(), manager.getId());
							}
						}

					}

					//Deleted operations "CREATE_REPORTING", "EDIT_REPORTING", "DELETE_REPORTING"
					configDao.operationManager.remove(Permission.CREATE_REPORTING, "PROJECT");
					configDao.operationManager.remove(Permission.EDIT_REPORTING, "PROJECT");
					configDao.operationManager.remove(Permission.DELETE_REPORTING, "PROJECT");
					
					//Assign operations: "MANAGE_SELF_REPORTING", "MANAGE_ALL_REPORTING"
					List organizations = configDao.organizationManager.getAll();
					
					for(Iterator it=organizations.iterator();it.hasNext();){
						Organization organization = (Organization) it.next();
						Long organizationId = organization.getId();

						Long managerRoleId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", organizationId);
						Long analystRoleId = configDao.roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", organizationId);
						Long teamMemberRoleId = configDao.roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", organizationId);
						Long testingTeamMemberRoleId = configDao.roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", organizationId);
						Long testManagerRoleId = configDao.roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", organizationId);
						
						Long manageSelfReportingId = configDao.operationManager.getIdByName(Permission.MANAGE_SELF_REPORTING, "PROJECT");
						Long manageAllReportingId = configDao.operationManager.getIdByName(Permission.MANAGE_ALL_REPORTING, "PROJECT");
						
						configDao.roleOperationManager.createIfNotExists(managerRoleId, manageSelfReportingId, organizationId);
						configDao.roleOperationManager.createIfNotExists(managerRoleId, manageAllReportingId, organizationId);
						
						configDao.roleOperationManager.createIfNotExists(analystRoleId, manageSelfReportingId, organizationId);
						configDao.roleOperationManager.createIfNotExists(teamMemberRoleId, manageSelfReportingId, organizationId);
						configDao.roleOperationManager.createIfNotExists(testingTeamMemberRoleId, manageSelfReportingId, organizationId);
						configDao.roleOperationManager.createIfNotExists(testManagerRoleId, manageSelfReportingId, organizationId);
						
					}
				}else if(step==16) {
					//update priority, criticality, feasibility and technical risk
					List priorityList = configDao.priorityManager.getAll();
					int weight = 0;
					boolean isDefault = false;

					for(Iterator it21=priorityList.iterator();it21.hasNext();) {
						Priority pr = (Priority)it21.next();
						
						if(pr.getName().equals("Blocker")) {
							isDefault = false;
							weight = 10;
						}else if(pr.getName().equals("Critical")) {
							isDefault = false;
							weight = 8;
						}else if(pr.getName().equals("Major")) {
							isDefault = false;
							weight = 6;
						}else if(pr.getName().equals("Minor")) {
							isDefault = true;
							weight = 4;
						}else if(pr.getName().equals("Trivial")) {
							isDefault = false;
							weight = 2;
						}
						pr.setWeight(weight);
						pr.setIsDefault(isDefault);
						pr.setRemove(false);
					}

					if(!priorityList.isEmpty()) {
						configDao.saveOrUpdateAll(priorityList);
					}

					List criticalityList = configDao.criticalityManager.getAll();

					for(Iterator it22=criticalityList.iterator();it22.hasNext();) {
						Criticality cr = (Criticality)it22.next();
						
						if(cr.getName().equals("Low")) {
							isDefault = true;
							weight = 2;
						}else if(cr.getName().equals("Medium")) {
							isDefault = false;
							weight = 6;
						}else if(cr.getName().equals("High")) {
							isDefault = false;
							weight = 10;
						}
						cr.setWeight(weight);
						cr.setIsDefault(isDefault);
						cr.setRemove(false);
					}

					if(!criticalityList.isEmpty()) {
						configDao.saveOrUpdateAll(criticalityList);
					}

					List feasibilityList = configDao.feasibilityManager.getAll();

					for(Iterator it23=feasibilityList.iterator();it23.hasNext();) {
						Feasibility f = (Feasibility)it23.next();
						
						if(f.getName().equals("Yes")) {
							isDefault = true;
							weight = 10;
						}else if(f.getName().equals("No")) {
							isDefault = false;
							weight = 2;
						}else if(f.getName().equals("Investigate")) {
							isDefault = false;
							weight = 6;
						}
						f.setWeight(weight);
						f.setIsDefault(isDefault);
						f.setRemove(false);
					}

					if(!feasibilityList.isEmpty()) {
						configDao.saveOrUpdateAll(feasibilityList);
					}

					List technicalRiskList = configDao.technicalRiskManager.getAll();

					for(Iterator it24=technicalRiskList.iterator();it24.hasNext();) {
						TechnicalRisk t = (TechnicalRisk)it24.next();
						
						if(t.getName().equals("Very High")) {
							isDefault = true;
							weight = 10;
						}else if(t.getName().equals("High")) {
							isDefault = false;
							weight = 8;
						}else if(t.getName().equals("Average")) {
							isDefault = false;
							weight = 6;
						}else if(t.getName().equals("Low")) {
							isDefault = false;
							weight = 4;
						}else if(t.getName().equals("Very Low")) {
							isDefault = false;
							weight = 2;
						}
						t.setWeight(weight);
						t.setIsDefault(isDefault);
						t.setRemove(false);
					}

					if(!technicalRiskList.isEmpty()) {
						configDao.saveOrUpdateAll(technicalRiskList);
					}

				}else if(step==17) {
					List orgs = configDao.organizationManager.getAll();

					for(Iterator it25=orgs.iterator();it25.hasNext();) {
						Organization org1 = (Organization) it25.next();
						Long orgId = org1.getId();

						configDao.roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.ADMIN, "PROJECT", orgId);
					}
				}else if(step==18) {
					List projects = configDao.projectManager.getAll();

					if(!projects.isEmpty()) {
						for(Iterator it22=projects.iterator();it22.hasNext();) {
							Project project = (Project) it22.next();
							project.setIssuesSyncDate(null);
						}

						configDao.saveOrUpdateAll(projects);
					}
				}else if(step==19) {
					//mark requirement links to artifacts of the requirement artifact type as exported
					Long requirementTypeId = configDao.artifactTypeManager.getIdByName(SimpleConstants.REQUIREMENT_ARTIFACT_TYPE);
					if(requirementTypeId != null) {
						List artifactIds = artifactManager.getIdsByAttribute("type", Arrays.asList(requirementTypeId));
						
						if(artifactIds != null && !artifactIds.isEmpty()) {
							List els = configDao.entityLinkManager.getByLinkedEntityIds(artifactIds, "REQUIREMENT", "ARTIFACT");
							
							if(!els.isEmpty()) {
								for(Iterator it23=els.iterator();it23.hasNext();) {
									EntityLink el = (EntityLink) it23.next();
									el.setIsExported(true);
								}
								
								configDao.saveOrUpdateAll(els);
							}
						}
					}
				}else if(step==20) {
					//convert effort hours to time (second)
					jiraSync.syncExternalOrganization();
					
					TimeTracking timeTracking = configDao.getTimeTracking();
					List reqs = requirementManager.getAll();
					
					if(!reqs.isEmpty()) {
						for(Iterator it24=reqs.iterator();it24.hasNext();) {
							Requirement req = (Requirement) it24.next();
							Double estEffort = req.getEffort();
							Double actualEffort =req.getActualEffort();
							
							if(estEffort !=null) {
								req.setEffort(estEffort * timeTracking.getHoursPerDay() * 60 *60);
							}
							
							if(actualEffort !=null) {
								req.setActualEffort(actualEffort * timeTracking.getHoursPerDay() * 60 *60);
							}
						}
						
						configDao.saveOrUpdateAll(reqs);
						
					}
					
					//update change_item REQ_EFFORT & REQ_ACTUAL_EFFORT
					Long reqTypeId = configDao.entityTypeManager.getIdByName("REQUIREMENT");
					List fieldNames = new ArrayList();
					fieldNames.add("REQ_EFFORT");
					fieldNames.add("REQ_ACTUAL_EFFORT");
					
					List cis = configDao.changeItemManager.getByEntityTypeIdAndFieldNames(reqTypeId, fieldNames);
					
					for(Iterator it25=cis.iterator();it25.hasNext();) {
						ChangeItem ci = (ChangeItem) it25.next();
						
						String oldStr = ci.getOldString();
						String newStr = ci.getNewString();
						
						if(oldStr!=null) {
							oldStr = oldStr.trim();
							ci.setOldString(Util.getDouble(oldStr) *timeTracking.getHoursPerDay() * 60 * 60 + "");
						}
						
						if(newStr!=null) {
							newStr = newStr.trim();
							ci.setNewString(Util.getDouble(newStr) *timeTracking.getHoursPerDay() * 60 * 60 + "");
						}
					}
					
					if(!cis.isEmpty()) {
						configDao.saveOrUpdateAll(cis);
					}
				}else if(step==21) {
					try {
						//delete committed test cases from editable runs
						List tctcs = configDao.getHibernateTemplate().find("from TestCycleTestCase tctc where tctc.testCycleId in (select id from TestCycle tr where tr.isEditable=true) and tctc.testCaseId in (select id from TestCase tc where tc.isCommited=true)");
						
						if(!tctcs.isEmpty()) {
							configDao.getHibernateTemplate().deleteAll(tctcs);
						}

					}catch(Exception e) {
						configDao.log.error(e.getMessage(),e);
					}
				}else if(step==22) {
					List filters = configDao.filterManager.getAll();
					
					if(!filters.isEmpty()) {
						for(Iterator it26=filters.iterator();it26.hasNext();){
							Filter filter = (Filter) it26.next();
							
							filter.setIsLatest(true);
						}
						
						configDao.saveOrUpdateAll(filters);
					}
					
					List orgs = configDao.organizationManager.getAll();
					Long publicFilters = configDao.operationManager.getIdByName(Permission.CREATE_PUBLIC_NAMED_FILTERS, "PROJECT");
					
					for(Iterator it27=orgs.iterator();it27.hasNext();) {
						Organization org1 = (Organization) it27.next();
						Long orgId = org1.getId();
						
						Long managerId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long adminId = configDao.roleManager.getIdByName(RoleConstants.ADMIN, "PROJECT", orgId);
						Long businessAnalystId = configDao.roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", orgId);
						
						configDao.roleOperationManager.createIfNotExists(managerId, publicFilters, orgId);
						configDao.roleOperationManager.createIfNotExists(adminId, publicFilters, orgId);
						configDao.roleOperationManager.createIfNotExists(businessAnalystId, publicFilters, orgId);
					}
					
				}else if(step==24) {
					//Reset linked ids after deletion
					List tcs = configDao.getHibernateTemplate().find("from TestCase tc where tc.linkedId is not null");
					
					Map newIdLinkedIdMap = new HashMap();
					List tcIds = new ArrayList();
					
					for(Iterator it28=tcs.iterator();it28.hasNext();) {
						TestCase tc = (TestCase) it28.next();
						tcIds.add(tc.getId());
						newIdLinkedIdMap.put(tc.getId(), tc.getLinkedId());
					}
					
					if(!tcIds.isEmpty()) {
						List tctcs = configDao.getSessionFactory().getCurrentSession().createQuery("from TestCycleTestCase tctc where tctc.testCaseId in (:tcIds)")
							.setParameterList("tcIds", tcIds)
							.list();
						
						if(!tctcs.isEmpty()) {
							for(Iterator it23=tctcs.iterator();it23.hasNext();) {
								TestCycleTestCase tctc = (TestCycleTestCase) it23.next();
								
								tctc.setTestCaseId((Long)newIdLinkedIdMap.get(tctc.getTestCaseId()));
							}
							
							configDao.saveOrUpdateAll(tctcs);	
						}
						
						configDao.entityLinkManager.removeByLinkedEntityIds("TESTCASE", tcIds);
					}
					
				}else if(step==25) {
					/* 
					 * populate customfield/ProjectCustomField entities from TestCaseCustomField 
					 * populate FieldOption entities from TestCaseFieldOption 
					 * Update TestCaseField from old test case custom field and option
					 * 
					 * */
					
					Long reqTypeId = configDao.entityTypeManager.getIdByName("REQUIREMENT");
					Long tcTypeId = configDao.entityTypeManager.getIdByName("TESTCASE");
					
					List cfs = configDao.customFieldManager.getAll();
					CustomField cf;

					if(!cfs.isEmpty()) {
						for(Iterator it29=cfs.iterator();it29.hasNext();) {
							cf = (CustomField) it29.next();
							
							cf.setEntityTypeId(reqTypeId);
							cf.setIsGlobal(true);
						}
					}

					List tcfs = configDao.testCaseCustomFieldManager.getAll();

					Map oldNewFieldMap = new HashMap();
					Map tcfIdFieldTypeMap = new HashMap();
					
					for(Iterator it30=tcfs.iterator();it30.hasNext();) {
						TestCaseCustomField tcf = (TestCaseCustomField) it30.next();

						cf = new CustomField();
						cf.setOrganizationId(tcf.getOrganizationId());
						cf.setFieldName(tcf.getFieldName());
						cf.setName(tcf.getName());
						cf.setFieldUnit(tcf.getFieldUnit());
						cf.setFieldTypeId(tcf.getFieldTypeId());
						cf.setEntityTypeId(tcTypeId);
						cf.setIsGlobal(true);
						cf.setIsEnabled(tcf.getIsEnabled());

						cfs.add(cf);
						oldNewFieldMap.put(tcf.getId(), cf);
						tcfIdFieldTypeMap.put(tcf.getId(), tcf.getFieldTypeId());
					}

					if(!cfs.isEmpty()) {
						configDao.saveOrUpdateAll(cfs);

						//add it to each project
						List projectIds = configDao.projectManager.getAllProjectIds();

						ProjectCustomField pcf;
						List pcfs = new ArrayList();

						for(Iterator it31=projectIds.iterator();it31.hasNext();) {
							Long projectId = (Long) it31.next();

							for(Iterator it32=cfs.iterator();it32.hasNext();) {
								cf = (CustomField) it32.next();

								pcf = new ProjectCustomField();
								pcf.setProjectId(projectId);
								pcf.setFieldId(cf.getId());
								pcf.setIsEnabled(cf.getIsEnabled());
								pcfs.add(pcf);
							}
						}

						configDao.saveOrUpdateAll(pcfs);
					}

					//move test case field options
					if(!tcfs.isEmpty()) {
						List fTypeIds = configDao.fieldTypeManager.getIdsByNames(Util.getListTypeFields());

						List tcfos = configDao.testCaseFieldOptionManager.getAll();
						FieldOption fo;
						TestCaseFieldOption tcfo;

						List newFOs = new ArrayList();

						Map oldNewFieldOptionMap = new HashMap();

						for(Iterator it27=tcfos.iterator();it27.hasNext();) {
							tcfo = (TestCaseFieldOption) it27.next();

							fo = new FieldOption();
							cf = (CustomField)oldNewFieldMap.get(tcfo.getFieldId());
							if(cf!=null) {
								fo.setFieldId(cf.getId());
							}
							fo.setOption(tcfo.getOption());
							fo.setSortNumber(tcfo.getSortNumber());

							newFOs.add(fo);

							oldNewFieldOptionMap.put(tcfo.getId(), fo);
						}

						if(!newFOs.isEmpty()) {
							configDao.saveOrUpdateAll(newFOs);
						}

						List tcfValues = configDao.testCaseFieldManager.getAll();

						TestCaseField tcf;

						for(Iterator it28=tcfValues.iterator();it28.hasNext();) {
							tcf = (TestCaseField) it28.next();

							if(tcf.getOldFieldId() !=null) {
								cf = (CustomField)oldNewFieldMap.get(tcf.getOldFieldId());
								if(cf!=null) {
									tcf.setFieldId(cf.getId());
								}

								Long fTypeId = (Long)tcfIdFieldTypeMap.get(tcf.getOldFieldId());

								if(fTypeId!=null && fTypeIds.contains(fTypeId)) {
									fo = (FieldOption)oldNewFieldOptionMap.get(Util.getLong(tcf.getValue()));
									if(fo!=null) tcf.setValue(fo.getId().toString());
								}
							}											
						}

						if(!tcfValues.isEmpty()) {
							configDao.saveOrUpdateAll(tcfValues);
						}
					}
				}else if(step==26) {
					//->enable project
					List projects = configDao.projectManager.getAll();
					
					if(!projects.isEmpty()) {
						for(Iterator it33=projects.iterator();it33.hasNext();){
							Project project = (Project) it33.next();
							
							project.setIsEnabled(true);
						}
						
						configDao.saveOrUpdateAll(projects);
					}

					List orgs = configDao.organizationManager.getAll();

					Long manageProjectConfigPermission = configDao.operationManager.getIdByName(Permission.MANAGE_PROJECT_CONFIGURATION, "PROJECT");
					Long manageGlobalCustomFieldsPermission = configDao.operationManager.getIdByName(Permission.MANAGE_GLOBAL_CUSTOM_FIELDS, "ORGANIZATION");
					Long manageProjectCustomFieldsPermission = configDao.operationManager.getIdByName(Permission.MANAGE_PROJECT_CUSTOM_FIELDS, "PROJECT");

					for(Iterator it34=orgs.iterator();it34.hasNext();) {
						Organization org1 = (Organization) it34.next();
						Long orgId = org1.getId();

						Long managerId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long prAdminId = configDao.roleManager.getIdByName(RoleConstants.ADMIN, "PROJECT", orgId);
						Long orgAdminId = configDao.roleManager.getIdByName(RoleConstants.ADMIN, "ORGANIZATION", orgId);

						configDao.roleOperationManager.createIfNotExists(managerId, manageProjectConfigPermission, orgId);
						configDao.roleOperationManager.createIfNotExists(prAdminId, manageProjectConfigPermission, orgId);

						configDao.roleOperationManager.createIfNotExists(prAdminId, manageProjectCustomFieldsPermission, orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, manageProjectCustomFieldsPermission, orgId);
						configDao.roleOperationManager.createIfNotExists(orgAdminId, manageGlobalCustomFieldsPermission, orgId);
					}
				}else if(step==27) {
					//-> set isLatest in requirement
					List allReqs = configDao.getHibernateTemplate().find("from Requirement r where r.originId is not null and r.sequentialVersion = 1 and r.remove = false");
					
					if(!allReqs.isEmpty()) {
						MultiValueMap projectIdUniqueIdsMap = new MultiValueMap();
						
						for(Iterator it35=allReqs.iterator();it35.hasNext();) {
							Requirement req = (Requirement) it35.next();
							projectIdUniqueIdsMap.put(req.getProjectId(), req.getUniqueId());
						}
						
						Map map = projectIdUniqueIdsMap.getMap();
						
						for(Iterator it35=map.keySet().iterator();it35.hasNext();) {
							Long projectId = (Long) it35.next();
							
							List uniqueIds = (List)map.get(projectId);
							
							//get all planned requirements of a uniqueId
							List uReqs = requirementManager.getByUniqueIds(projectId, uniqueIds, true);
							
							MultiValueMap uniqueIdReqsMultiMap = new MultiValueMap();
							
							for(Iterator it36=uReqs.iterator();it36.hasNext();) {
								Requirement req = (Requirement)it36.next();
								
								uniqueIdReqsMultiMap.put(req.getUniqueId(), req);
							}
							
							Map uniqueIdReqsMap = uniqueIdReqsMultiMap.getMap();
							
							for(Iterator it37=uniqueIdReqsMap.keySet().iterator();it37.hasNext();) {
								Long uniqueId = (Long) it37.next();
								
								List reqs = (List)uniqueIdReqsMap.get(uniqueId);
								int count = reqs.size();
								
								for(int i=0;i<count;i++) {
									Requirement req = (Requirement) reqs.get(i);
									
									if(i==count-1) {
										req.setIsLatest(true);
									}else {
										req.setIsLatest(false);
									}
									
									if(req.getSequentialVersion()==1 && req.getOriginId()!=null) { //These are already imported requirements
										req.setSequentialVersion(req.getVersion());
									}else if(req.getSequentialVersion()<(i+1)) {
										req.setSequentialVersion(i+1);
									}
								}
							}
						}
						
						configDao.saveOrUpdateAll(allReqs);
					}
				}else if(step==28) {
					List projects = configDao.projectManager.getAll();
					
					if(!projects.isEmpty()) {
						for(Iterator it38=projects.iterator();it38.hasNext();){
							Project project = (Project) it38.next();
							
							project.setNoOfTestSteps(0L);
						}
						
						configDao.saveOrUpdateAll(projects);
					}
				
				}else if(step==29) {
					List tctss = configDao.testCaseTestStepManager.getAll();
					
					if(!tctss.isEmpty()) {
						for(Iterator it39=tctss.iterator();it39.hasNext();) {
							TestCaseTestStep tcts = (TestCaseTestStep) it39.next();
							
							tcts.setRemove(false);
						}
						
						configDao.saveOrUpdateAll(tctss);
					}
				// MIGRATION STEPS for unique key constraints
				}else if(step==31) {
					configDao.log.debug("Migration for unique key constraints starts ...");
					
					//(1) artifact_priority
					configDao.migrateUniqueExternalEntities("artifact_priority", "artifactPriorityId", configDao.artifactPriorityManager.getAll());
					
					//(2) artifact_status
					configDao.migrateUniqueExternalEntities("artifact_status", "artifactStatusId", configDao.artifactStatusManager.getAll());

					//(3) artifact_type
					configDao.migrateUniqueExternalEntities("artifact_type", "artifactTypeId", configDao.artifactTypeManager.getAll());
					
					//(4) project_artifact_type
					configDao.log.debug("Migrating project_artifact_type Table ...");
					
					List pats = configDao.projectArtifactTypeManager.getAll();
					
					if(!pats.isEmpty()) {
						ProjectArtifactType pat;
						List deletedPATs = new ArrayList();
						
						MultiKeyMap patMap = new MultiKeyMap();
						
						for(Iterator it40=pats.iterator();it40.hasNext();) {
							pat = (ProjectArtifactType) it40.next();
							
							if(pat.getProjectId()==null || pat.getArtifactTypeId()==null) {
								deletedPATs.add(pat);
								continue;
							}
							
							if(patMap.get(pat.getProjectId(), pat.getArtifactTypeId())==null) {
								patMap.put(pat.getProjectId(), pat.getArtifactTypeId(), pat);
							}else {
								deletedPATs.add(pat);
								continue;
							}
						}
						
						if(!deletedPATs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedPATs.size() + ")");
							
							configDao.getHibernateTemplate().deleteAll(deletedPATs);
						}
					}
					
					//(5) attachment_type
					configDao.log.debug("Migrating attachment_type Table ...");
					
					AttachmentType at;
					List ats = configDao.attachmentTypeManager.getAll();
					
					if(!ats.isEmpty()) {
						List toDeleteATs = new ArrayList();
						Map nameATMap = new HashMap();
						AttachmentType oldAT;
						
						Map oldATIdNewATIdMap = new HashMap();
						List toDeleteATIds = new ArrayList();
						
						for(Iterator it41=ats.iterator();it41.hasNext();) {
							at = (AttachmentType) it41.next();
							
							oldAT = (AttachmentType) nameATMap.get(at.getName());
							if(oldAT!=null) {
								toDeleteATs.add(at);
								oldATIdNewATIdMap.put(at.getId(), oldAT.getId());
								toDeleteATIds.add(at.getId());
							}else {
								nameATMap.put(at.getName(), at);
							}
						}
						
						//-> Updated attachment_type_id in attachment
						if(!toDeleteATIds.isEmpty()) {
							List attachments = configDao.getHibernateTemplate().find("from Attachment at where " + SQLRestrictions.inQuery("at.attachmentTypeId", toDeleteATIds));
							
							if(!attachments.isEmpty()) {
								configDao.log.debug("Migrating field attachment_type_id in table attachment(" + attachments.size() + ") ...");
								
								for(Iterator it42=attachments.iterator();it42.hasNext();) {
									Attachment attachment = (Attachment)it42.next();
									attachment.setAttachmentTypeId((Long)oldATIdNewATIdMap.get(attachment.getAttachmentTypeId()));
								}
								
								configDao.saveOrUpdateAll(attachments);
							}
						}
						
						if(!toDeleteATs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteATs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(toDeleteATs);
						}
					}

					//(6) rmsis_config
					configDao.log.debug("Migrating rmsis_config Table ...");
					
					List cfgs = configDao.getSessionFactory().getCurrentSession().createQuery("from Config cfg order by cfg.updatedAt desc").list();
					
					if(!cfgs.isEmpty()) {
						Map nameCfgMap = new HashMap();
						List toDeleteCfgs = new ArrayList();
						
						for(Iterator it43=cfgs.iterator();it43.hasNext();) {
							Config cfg = (Config)it43.next();
							
							if(nameCfgMap.get(cfg.getName())==null) {
								nameCfgMap.put(cfg.getName(), cfg);
							}else {
								toDeleteCfgs.add(cfg);
							}
						}
						
						if(!toDeleteCfgs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteCfgs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(toDeleteCfgs);
						}
					}

					//(7) Name Unique Entities - criticality, feasibility, priority, technical_risk
					configDao.migrateNameUniqueEntities("criticality", "criticalityId", configDao.criticalityManager.getAll());
					configDao.migrateNameUniqueEntities("feasibility", "feasibilityId", configDao.feasibilityManager.getAll());
					configDao.migrateNameUniqueEntities("priority", "priorityId", configDao.priorityManager.getAll());
					configDao.migrateNameUniqueEntities("technical_risk", "technicalRiskId", configDao.technicalRiskManager.getAll());

					//(8) entity_type
					configDao.log.debug("Migrating entity_type Table ...");
					List ets = configDao.entityTypeManager.getAll();
					if(!ets.isEmpty()) {
						List deletedETs = new ArrayList();
						List nonDeletedETs = new ArrayList();
						Map nameMap = new HashMap();

						EntityType et;
						EntityType eET;
						List toDeleteETIds = new ArrayList();
						Map oldIdNewIdMap = new HashMap();

						for(Iterator it44=ets.iterator();it44.hasNext();) {
							et = (EntityType) it44.next();

							if(et.getName()==null) {
								toDeleteETIds.add(et.getId());
								deletedETs.add(et);
								continue;
							}

							eET = (EntityType) nameMap.get(et.getName());
							if(eET!=null) {
								deletedETs.add(et);
								toDeleteETIds.add(et.getId());
								oldIdNewIdMap.put(et.getId(), eET.getId());
								continue;
							}else {
								nameMap.put(et.getName(), et);
							}

							nonDeletedETs.add(et);
						}

						if(!nonDeletedETs.isEmpty()) {
							configDao.log.debug("Migrating non-duplicated records(" + nonDeletedETs.size() + ") ...");
							configDao.saveOrUpdateAll(nonDeletedETs);
						}

						if(!deletedETs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedETs.size() + ")");

							//->change_item
							List cis = configDao.getHibernateTemplate().find("from ChangeItem ci where " + SQLRestrictions.inQuery("ci.entityTypeId", toDeleteETIds));

							if(!cis.isEmpty()) {
								configDao.log.debug("Migrating change_item(" + cis.size() + ") table for field entity_type_id");
								ChangeItem ci;
								List toDeleteCIs = new ArrayList();
								List toSaveCIs = new ArrayList();

								for(Iterator it45=cis.iterator();it45.hasNext();) {
									ci = (ChangeItem) it45.next();
									Long eCIId = (Long) oldIdNewIdMap.get(ci.getEntityTypeId());

									if(eCIId!=null) {
										ci.setEntityTypeId(eCIId);
										toSaveCIs.add(ci);
									}else {
										toDeleteCIs.add(ci);
									}

								}

								if(!toSaveCIs.isEmpty()) {
									configDao.log.debug("table change_item(" + toSaveCIs.size() + ") records migrated.");
									configDao.saveOrUpdateAll(toSaveCIs);
								}

								if(!toDeleteCIs.isEmpty()) {
									configDao.log.debug("table change_item(" + toDeleteCIs.size() + ") records deleted.");
									configDao.getHibernateTemplate().deleteAll(toDeleteCIs);
								}
							}

							//->change_group
							List cgs = configDao.getHibernateTemplate().find("from ChangeGroup cg where " + SQLRestrictions.inQuery("cg.entityTypeId", toDeleteETIds));

							if(!cgs.isEmpty()) {
								configDao.log.debug("Migrating change_group(" + cgs.size() + ") table for field entity_type_id");
								ChangeGroup cg;
								List toDeleteCGs = new ArrayList();
								List toSaveCGs = new ArrayList();

								for(Iterator it46=cgs.iterator();it46.hasNext();) {

									cg = (ChangeGroup) it46.next();

									Long eCGId = (Long) oldIdNewIdMap.get(cg.getEntityTypeId());

									if(eCGId!=null) {
										cg.setEntityTypeId(eCGId);
										toSaveCGs.add(cg);
									}else {
										toDeleteCGs.add(cg);
									}
								}

								if(!toSaveCGs.isEmpty()) {
									configDao.log.debug("table change_group(" + toSaveCGs.size() + ") records migrated.");
									configDao.saveOrUpdateAll(toSaveCGs);
								}

								if(!toDeleteCGs.isEmpty()) {
									configDao.log.debug("table change_group(" + toDeleteCGs.size() + ") records deleted.");
									configDao.getHibernateTemplate().deleteAll(toDeleteCGs);
								}
							}

							//->entity_link
							List links = configDao.getHibernateTemplate().find("from EntityLink el where " + SQLRestrictions.inQuery("el.entityTypeId", toDeleteETIds) + " or " + SQLRestrictions.inQuery("el.linkedEntityTypeId", toDeleteETIds));
							if(!links.isEmpty()) {
								configDao.log.debug("Migrating entity_link(" + links.size() + ") table for field entity_type_id/linked_entity_type_id");
								EntityLink el;
								
								for(Iterator it47=links.iterator();it47.hasNext();) {
									el = (EntityLink) it47.next();

									if(oldIdNewIdMap.get(el.getEntityTypeId()) !=null) el.setEntityTypeId((Long)oldIdNewIdMap.get(el.getEntityTypeId()));
									if(oldIdNewIdMap.get(el.getLinkedEntityTypeId())!=null) el.setLinkedEntityTypeId((Long)oldIdNewIdMap.get(el.getLinkedEntityTypeId()));
								}

								configDao.saveOrUpdateAll(links);
							}

							//->custom_field
							List cfs = configDao.getHibernateTemplate().find("from CustomField cf where " + SQLRestrictions.inQuery("cf.entityTypeId", toDeleteETIds));

							if(!cfs.isEmpty()) {
								configDao.log.debug("Migrating custom_field(" + cfs.size() + ") table for field entity_type_id");
								CustomField cf;
								List toDeleteCFs = new ArrayList();
								List toSaveCFs = new ArrayList();

								for(Iterator it48=cfs.iterator();it48.hasNext();) {

									cf = (CustomField) it48.next();

									Long eCFId = (Long) oldIdNewIdMap.get(cf.getEntityTypeId());

									if(eCFId!=null) {
										cf.setEntityTypeId(eCFId);
										toSaveCFs.add(cf);
									}else {
										toDeleteCFs.add(cf);
									}
								}

								if(!toSaveCFs.isEmpty()) {
									configDao.log.debug("table custom_field(" + toSaveCFs.size() + ") records migrated.");
									configDao.saveOrUpdateAll(toSaveCFs);
								}

								if(!toDeleteCFs.isEmpty()) {
									configDao.log.debug("table custom_field(" + toDeleteCFs.size() + ") records deleted.");
									configDao.getHibernateTemplate().deleteAll(toDeleteCFs);
								}
							}

							//->test_case_custom_field
							List tcfs = configDao.getHibernateTemplate().find("from TestCaseCustomField tcf where " + SQLRestrictions.inQuery("tcf.entityTypeId", toDeleteETIds));

							if(!tcfs.isEmpty()) {
								configDao.log.debug("Migrating test_case_custom_field(" + tcfs.size() + ") table for field entity_type_id");
								TestCaseCustomField cf;
								List toDeleteCFs = new ArrayList();
								List toSaveCFs = new ArrayList();

								for(Iterator it49=tcfs.iterator();it49.hasNext();) {

									cf = (TestCaseCustomField) it49.next();

									Long eCFId = (Long) oldIdNewIdMap.get(cf.getEntityTypeId());

									if(eCFId!=null) {
										cf.setEntityTypeId(eCFId);
										toSaveCFs.add(cf);
									}else {
										toDeleteCFs.add(cf);
									}
								}

								if(!toSaveCFs.isEmpty()) {
									configDao.log.debug("table test_case_custom_field(" + toSaveCFs.size() + ") records migrated.");
									configDao.saveOrUpdateAll(toSaveCFs);
								}

								if(!toDeleteCFs.isEmpty()) {
									configDao.log.debug("table test_case_custom_field(" + toDeleteCFs.size() + ") records deleted.");
									configDao.getHibernateTemplate().deleteAll(toDeleteCFs);
								}
							}

							configDao.getHibernateTemplate().deleteAll(deletedETs);
						}
					}

					//(9) field_type
					configDao.log.debug("Migrating field_type Table ...");
					List fts = configDao.fieldTypeManager.getAll();
					if(!fts.isEmpty()) {
						List toDeleteFTs = new ArrayList();
						Map nameFTMap = new HashMap();

						FieldType ft;
						FieldType oldFT;
						Map oldFTIdNewFTIdMap = new HashMap();
						List toDeleteFTIds = new ArrayList();

						for(Iterator it50=fts.iterator();it50.hasNext();) {
							ft = (FieldType) it50.next();
							oldFT = (FieldType) nameFTMap.get(ft.getName());
							if(oldFT!=null) {
								toDeleteFTs.add(ft);
								oldFTIdNewFTIdMap.put(ft.getId(), oldFT.getId());
								toDeleteFTIds.add(ft.getId());
							}else {
								nameFTMap.put(ft.getName(), ft);
							}
						}

						if(!toDeleteFTIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteFTIds.size() + ")");
							//->custom_field
							List cfs = configDao.getHibernateTemplate().find("from CustomField cf where " + SQLRestrictions.inQuery("cf.fieldTypeId", toDeleteFTIds));
							CustomField cf;

							if(!cfs.isEmpty()) {
								configDao.log.debug("Migrating custom_field(" + cfs.size() + ") table for field field_type_id");
								for(Iterator it51=cfs.iterator();it51.hasNext();) {
									cf = (CustomField)it51.next();
									cf.setFieldTypeId((Long)oldFTIdNewFTIdMap.get(cf.getFieldTypeId()));
								}

								configDao.saveOrUpdateAll(cfs);
							}

							//->test_case_custom_field
							List tcfs = configDao.getHibernateTemplate().find("from TestCaseCustomField tcf where " + SQLRestrictions.inQuery("tcf.fieldTypeId", toDeleteFTIds));
							TestCaseCustomField tcf;

							if(!tcfs.isEmpty()) {
								configDao.log.debug("Migrating test_case_custom_field(" + tcfs.size() + ") table for field field_type_id");
								for(Iterator it52=tcfs.iterator();it52.hasNext();) {
									tcf = (TestCaseCustomField)it52.next();
									tcf.setFieldTypeId((Long)oldFTIdNewFTIdMap.get(tcf.getFieldTypeId()));
								}

								configDao.saveOrUpdateAll(tcfs);
							}

							configDao.getHibernateTemplate().deleteAll(toDeleteFTs);
						}
					}

					//(10) preference
					configDao.log.debug("Migrating preference Table ...");
					List prefs = configDao.preferenceManager.getAll();
					if(!prefs.isEmpty()) {
						List toDeletePrefs = new ArrayList();

						Map namePrefMap = new HashMap();

						Preference pref;
						Preference oldPref;
						Map oldPrefIdNewPrefIdMap = new HashMap();
						List toDeletePrefIds = new ArrayList();

						for(Iterator it53=prefs.iterator();it53.hasNext();) {
							pref = (Preference) it53.next();
							oldPref = (Preference) namePrefMap.get(pref.getName());
							if(oldPref!=null) {
								toDeletePrefs.add(pref);
								oldPrefIdNewPrefIdMap.put(pref.getId(), oldPref.getId());
								toDeletePrefIds.add(pref.getId());
							}else {
								namePrefMap.put(pref.getName(), pref);
							}
						}

						if(!toDeletePrefIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeletePrefIds.size() + ")");
							//->user_preference
							List ups = configDao.getHibernateTemplate().find("from UserPreference up where " + SQLRestrictions.inQuery("up.preferenceId", toDeletePrefIds));
							UserPreference up;

							if(!ups.isEmpty()) {
								configDao.log.debug("Migrating user_preference(" + ups.size() + ") table for field preference_id");

								for(Iterator it54=ups.iterator();it54.hasNext();) {
									up = (UserPreference)it54.next();
									up.setPreferenceId((Long)oldPrefIdNewPrefIdMap.get(up.getPreferenceId()));
								}

								configDao.saveOrUpdateAll(ups);
							}

							configDao.getHibernateTemplate().deleteAll(toDeletePrefs);
						}
					}

					//(11) release_status
					configDao.log.debug("Migrating release_status Table ...");
					List rss = configDao.releaseStatusManager.getAll();

					if(!rss.isEmpty()) {
						List toDeleteRSs = new ArrayList();
						Map nameRSMap = new HashMap();

						ReleaseStatus rs;
						ReleaseStatus oldRS;
						Map oldRSIdNewRSIdMap = new HashMap();
						List toDeleteRSIds = new ArrayList();

						for(Iterator it55=rss.iterator();it55.hasNext();) {
							rs = (ReleaseStatus) it55.next();
							oldRS = (ReleaseStatus) nameRSMap.get(rs.getName());
							if(oldRS!=null) {
								toDeleteRSs.add(rs);
								oldRSIdNewRSIdMap.put(rs.getId(), oldRS.getId());
								toDeleteRSIds.add(rs.getId());
							}else {
								nameRSMap.put(rs.getName(), rs);
							}
						}

						if(!toDeleteRSIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteRSIds.size() + ")");
							//->project_release
							List releases = configDao.getHibernateTemplate().find("from ProjectRelease rel where " + SQLRestrictions.inQuery("rel.releaseStatusId", toDeleteRSIds));
							ProjectRelease release;

							if(!releases.isEmpty()) {
								configDao.log.debug("Migrating project_release(" + releases.size() + ") table for field release_status_id");
								for(Iterator it56=releases.iterator();it56.hasNext();) {
									release = (ProjectRelease)it56.next();
									release.setReleaseStatusId((Long)oldRSIdNewRSIdMap.get(release.getReleaseStatusId()));
								}

								configDao.saveOrUpdateAll(releases);
							}

							configDao.getHibernateTemplate().deleteAll(toDeleteRSs);
						}
					}

					//(12) requirement_status
					configDao.log.debug("Migrating requirement_status Table ...");
					List rsts = configDao.requirementStatusManager.getAll();
					if(!rsts.isEmpty()) {
						List toDeleteRSTs = new ArrayList();
						Map nameRSTMap = new HashMap();

						RequirementStatus rst;
						RequirementStatus oldRST;
						Map oldRSTIdNewRSTIdMap = new HashMap();
						List toDeleteRSTIds = new ArrayList();

						for(Iterator it57=rsts.iterator();it57.hasNext();) {
							rst = (RequirementStatus) it57.next();
							oldRST = (RequirementStatus) nameRSTMap.get(rst.getName());
							if(oldRST!=null) {
								toDeleteRSTs.add(rst);
								oldRSTIdNewRSTIdMap.put(rst.getId(), oldRST.getId());
								toDeleteRSTIds.add(rst.getId());
							}else {
								nameRSTMap.put(rst.getName(), rst);
							}
						}

						if(!toDeleteRSTIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteRSTIds.size() + ")");
							//->requirement
							List reqs = configDao.getHibernateTemplate().find("from Requirement req where " + SQLRestrictions.inQuery("req.requirementStatusId", toDeleteRSTIds));
							Requirement req;

							if(!reqs.isEmpty()) {
								configDao.log.debug("Migrating requirement(" + reqs.size() + ") table for field requirement_status_id");

								for(Iterator it58=reqs.iterator();it58.hasNext();) {
									req = (Requirement)it58.next();
									req.setRequirementStatusId((Long)oldRSTIdNewRSTIdMap.get(req.getRequirementStatusId()));
								}

								configDao.saveOrUpdateAll(reqs);
							}

							//->worflow_transition
							List wfts = configDao.getHibernateTemplate().find("from WorkflowTransition wft where " + SQLRestrictions.inQuery("wft.sourceStatusId", toDeleteRSTIds) + " or " + SQLRestrictions.inQuery("wft.targetStatusId", toDeleteRSTIds));
							WorkflowTransition wft;

							if(!wfts.isEmpty()) {
								configDao.log.debug("Migrating workflow_transition(" + wfts.size() + ") table for field source_status_id/target_status_id");

								for(Iterator it59=wfts.iterator();it59.hasNext();) {
									wft = (WorkflowTransition)it59.next();
									if(oldRSTIdNewRSTIdMap.get(wft.getSourceStatusId())!=null) wft.setSourceStatusId((Long)oldRSTIdNewRSTIdMap.get(wft.getSourceStatusId()));
									if(oldRSTIdNewRSTIdMap.get(wft.getTargetStatusId())!=null) wft.setTargetStatusId((Long)oldRSTIdNewRSTIdMap.get(wft.getTargetStatusId()));
								}

								configDao.saveOrUpdateAll(wfts);
							}
							
							configDao.getHibernateTemplate().deleteAll(toDeleteRSTs);
						}
					}

					//(13) resource_type
					configDao.log.debug("Migrating resource_type Table ...");
					List rts = configDao.resourceTypeManager.getAll();

					if(!rts.isEmpty()) {
						List toDeleteRTs = new ArrayList();
						Map nameRTMap = new HashMap();

						ResourceType rt;
						ResourceType oldRT;
						Map oldRTIdNewRTIdMap = new HashMap();
						List toDeleteRTIds = new ArrayList();

						for(Iterator it60=rts.iterator();it60.hasNext();) {
							rt = (ResourceType) it60.next();
							oldRT = (ResourceType) nameRTMap.get(rt.getName());
							if(oldRT!=null) {
								toDeleteRTs.add(rt);
								oldRTIdNewRTIdMap.put(rt.getId(), oldRT.getId());
								toDeleteRTIds.add(rt.getId());
							}else {
								nameRTMap.put(rt.getName(), rt);
							}
						}

						if(!toDeleteRTIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteRTIds.size() + ")");
							//->role
							List roles = configDao.getHibernateTemplate().find("from Role role where " + SQLRestrictions.inQuery("role.resourceTypeId", toDeleteRTIds));
							Role role;
							if(!roles.isEmpty()) {
								configDao.log.debug("Migrating role(" + roles.size() + ") table for field resource_type_id");

								for(Iterator it61=roles.iterator();it61.hasNext();) {
									role = (Role)it61.next();
									role.setResourceTypeId((Long)oldRTIdNewRTIdMap.get(role.getResourceTypeId()));
								}

								configDao.saveOrUpdateAll(roles);
							}

							//->operation
							List operations = configDao.getHibernateTemplate().find("from Operation opr where " + SQLRestrictions.inQuery("opr.resourceTypeId", toDeleteRTIds));
							Operation opr;
							if(!operations.isEmpty()) {
								configDao.log.debug("Migrating operation(" + operations.size() + ") table for field resource_type_id");

								for(Iterator it62=operations.iterator();it62.hasNext();) {
									opr = (Operation)it62.next();
									opr.setResourceTypeId((Long)oldRTIdNewRTIdMap.get(opr.getResourceTypeId()));
								}

								configDao.saveOrUpdateAll(operations);
							}

							configDao.getHibernateTemplate().deleteAll(toDeleteRTs);
						}
					}

					//(14) operation
					configDao.log.debug("Migrating operation Table ...");
					List oprs = configDao.operationManager.getAll();
					if(!oprs.isEmpty()) {
						List toDeleteOprs = new ArrayList();
						Map nameOprMap = new HashMap();

						Operation opr;
						Operation oldOpr;
						Map oldOprIdNewOprIdMap = new HashMap();
						List toDeleteOprIds = new ArrayList();

						for(Iterator it63=oprs.iterator();it63.hasNext();) {
							opr = (Operation) it63.next();
							oldOpr = (Operation) nameOprMap.get(opr.getName());
							if(oldOpr!=null) {
								toDeleteOprs.add(opr);
								oldOprIdNewOprIdMap.put(opr.getId(), oldOpr.getId());
								toDeleteOprIds.add(opr.getId());
							}else {
								nameOprMap.put(opr.getName(), opr);
							}
						}

						if(!toDeleteOprIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteOprIds.size() + ")");
							//->role_operation
							List ros = configDao.getHibernateTemplate().find("from RoleOperation ro where " + SQLRestrictions.inQuery("ro.operationId", toDeleteOprIds));
							RoleOperation ro;

							if(!ros.isEmpty()) {
								configDao.log.debug("Migrating role_operation(" + ros.size() + ") table for field operation_id");

								for(Iterator it64=ros.iterator();it64.hasNext();) {
									ro = (RoleOperation)it64.next();
									ro.setOperationId((Long)oldOprIdNewOprIdMap.get(ro.getOperationId()));
								}

								configDao.saveOrUpdateAll(ros);
							}

							//->workflow_transition
							List wfts = configDao.getHibernateTemplate().find("from WorkflowTransition wft where " + SQLRestrictions.inQuery("wft.permissionId", toDeleteOprIds));
							WorkflowTransition wft;

							if(!wfts.isEmpty()) {
								configDao.log.debug("Migrating workflow_transition(" + wfts.size() + ") table for field permission_id");

								for(Iterator it65=wfts.iterator();it65.hasNext();) {
									wft = (WorkflowTransition)it65.next();
									wft.setPermissionId((Long)oldOprIdNewOprIdMap.get(wft.getPermissionId()));
								}

								configDao.saveOrUpdateAll(wfts);
							}

							configDao.getHibernateTemplate().deleteAll(toDeleteOprs);
						}
					}

					//(15) test_case_status
					configDao.log.debug("Migrating test_case_status Table ...");
					List tcss = configDao.testCaseStatusManager.getAll();
					if(!tcss.isEmpty()) {
						List toDeleteTCSs = new ArrayList();
						Map nameTCSMap = new HashMap();

						TestCaseStatus tcs;
						TestCaseStatus oldTCS;
						Map oldTCSIdNewTCSIdMap = new HashMap();
						List toDeleteTCSIds = new ArrayList();

						for(Iterator it66=tcss.iterator();it66.hasNext();) {
							tcs = (TestCaseStatus) it66.next();
							oldTCS = (TestCaseStatus) nameTCSMap.get(tcs.getName());
							if(oldTCS!=null) {
								toDeleteTCSs.add(tcs);
								oldTCSIdNewTCSIdMap.put(tcs.getId(), oldTCS.getId());
								toDeleteTCSIds.add(tcs.getId());
							}else {
								nameTCSMap.put(tcs.getName(), tcs);
							}
						}

						if(!toDeleteTCSIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteTCSIds.size() + ")");

							//->test_cycle_test_case_log
							List tctcls = configDao.getHibernateTemplate().find("from TestCycleTestCaseLog tctcl where " + SQLRestrictions.inQuery("tctcl.nextTestCaseStatusId", toDeleteTCSIds) + " or " + SQLRestrictions.inQuery("tctcl.previousTestCaseStatusId", toDeleteTCSIds));
							TestCycleTestCaseLog tctcl;

							if(!tctcls.isEmpty()) {
								configDao.log.debug("Migrating operation(" + tctcls.size() + ") table for field previous_test_case_status_id/next_test_case_status_id");

								for(Iterator it67=tctcls.iterator();it67.hasNext();) {
									tctcl = (TestCycleTestCaseLog)it67.next();
									if(oldTCSIdNewTCSIdMap.get(tctcl.getPreviousTestCaseStatusId())!=null) tctcl.setPreviousTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(tctcl.getPreviousTestCaseStatusId()));
									if(oldTCSIdNewTCSIdMap.get(tctcl.getNextTestCaseStatusId())!=null) tctcl.setNextTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(tctcl.getNextTestCaseStatusId()));
								}

								configDao.saveOrUpdateAll(tctcls);
							}

							//->test_cycle_test_step
							List tctss = configDao.getHibernateTemplate().find("from TestCycleTestStep tcts where " + SQLRestrictions.inQuery("tcts.statusId", toDeleteTCSIds));
							TestCycleTestStep tcts;

							if(!tctss.isEmpty()) {
								configDao.log.debug("Migrating test_cycle_test_step(" + tctss.size() + ") table for field status_id");

								for(Iterator it68=tctss.iterator();it68.hasNext();) {
									tcts = (TestCycleTestStep)it68.next();
									tcts.setStatusId((Long)oldTCSIdNewTCSIdMap.get(tcts.getStatusId()));
								}

								configDao.saveOrUpdateAll(tctss);
							}

							//->test_cycle_test_case
							List tctcs = configDao.getHibernateTemplate().find("from TestCycleTestCase tctc where " + SQLRestrictions.inQuery("tctc.testCaseStatusId", toDeleteTCSIds));
							TestCycleTestCase tctc;

							if(!tctcs.isEmpty()) {
								configDao.log.debug("Migrating test_cycle_test_case(" + tctcs.size() + ") table for field test_case_status_id");

								for(Iterator it69=tctcs.iterator();it69.hasNext();) {
									tctc = (TestCycleTestCase)it69.next();
									tctc.setTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(tctc.getTestCaseStatusId()));
								}

								configDao.saveOrUpdateAll(tctcs);
							}

							//->status_compute_rule
							List scrs = configDao.getHibernateTemplate().find("from StatusComputeRule scr where " + SQLRestrictions.inQuery("scr.testCaseStatusId", toDeleteTCSIds));
							StatusComputeRule scr;

							if(!scrs.isEmpty()) {
								configDao.log.debug("Migrating status_compute_rule(" + scrs.size() + ") table for field test_case_status_id");

								for(Iterator it70=scrs.iterator();it70.hasNext();) {
									scr = (StatusComputeRule)it70.next();
									scr.setTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(scr.getTestCaseStatusId()));
								}

								configDao.saveOrUpdateAll(scrs);
							}

							//->status_compute_rule_test_step_status
							List scrtsss = configDao.getHibernateTemplate().find("from StatusComputeRuleTestStepStatus scrtss where " + SQLRestrictions.inQuery("scrtss.testStepStatusId", toDeleteTCSIds));
							StatusComputeRuleTestStepStatus scrtss;

							if(!scrtsss.isEmpty()) {
								configDao.log.debug("Migrating status_compute_rule_test_step_status(" + scrtsss.size() + ") table for field test_step_status_id");

								for(Iterator it71=scrtsss.iterator();it71.hasNext();) {
									scrtss = (StatusComputeRuleTestStepStatus)it71.next();
									scrtss.setTestStepStatusId((Long)oldTCSIdNewTCSIdMap.get(scrtss.getTestStepStatusId()));
								}

								configDao.saveOrUpdateAll(scrtsss);
							}

							configDao.getHibernateTemplate().deleteAll(toDeleteTCSs);
						}
					}

					//(16) workflow
					configDao.log.debug("Migrating workflow Table ...");
					WorkflowManager workflowManager = (WorkflowManager) configDao.ctx.getBean("workflowManager");
					List wfs = workflowManager.getAll();

					if(!wfs.isEmpty()) {
						List toDeleteWFs = new ArrayList();
						Map nameWFMap = new HashMap();

						Workflow wf;
						Workflow oldWF;
						Map oldIdNewIdMap = new HashMap();
						List toDeleteIds = new ArrayList();

						for(Iterator it72=wfs.iterator();it72.hasNext();) {
							wf = (Workflow) it72.next();
							oldWF = (Workflow) nameWFMap.get(wf.getName());
							if(oldWF!=null) {
								toDeleteWFs.add(wf);
								oldIdNewIdMap.put(wf.getId(), oldWF.getId());
								toDeleteIds.add(wf.getId());
							}else {
								nameWFMap.put(wf.getName(), wf);
							}
						}

						if(!toDeleteIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteIds.size() + ")");
							//->workflow_transition
							List wfts = configDao.getHibernateTemplate().find("from WorkflowTransition wft where " + SQLRestrictions.inQuery("wft.workflowId", toDeleteIds));
							WorkflowTransition wft;
							if(!wfts.isEmpty()) {
								configDao.log.debug("Migrating workflow_transition(" + wfts.size() + ") table for field workflow_id");

								for(Iterator it73=wfts.iterator();it73.hasNext();) {
									wft = (WorkflowTransition)it73.next();
									wft.setWorkflowId((Long)oldIdNewIdMap.get(wft.getWorkflowId()));
								}

								configDao.saveOrUpdateAll(wfts);
							}
						}

						if(!toDeleteWFs.isEmpty()) {
							configDao.getHibernateTemplate().deleteAll(toDeleteWFs);	
						}
					}

					//(17) workflow_transition
					configDao.log.debug("Migrating workflow_transition Table ...");
					WorkflowTransitionManager workflowTransitionManager = (WorkflowTransitionManager) configDao.ctx.getBean("workflowTransitionManager");
					List wts = workflowTransitionManager.getAll();
					if(!wts.isEmpty()) {
						WorkflowTransition wt;
						List deletedWTs = new ArrayList();
						MultiKeyMap wtMap = new MultiKeyMap();
						Long permissionId;

						for(Iterator it74=wts.iterator();it74.hasNext();) {
							wt = (WorkflowTransition) it74.next();

							permissionId = wt.getPermissionId();
							if(permissionId ==null) permissionId = 0L;

							if(wt.getWorkflowId()==null || wt.getSourceStatusId()==null || wt.getTargetStatusId()==null || wt.getIsPlanned()==null) {
								deletedWTs.add(wt);
								continue;
							}

							if(wtMap.get(wt.getWorkflowId(), wt.getSourceStatusId(), wt.getTargetStatusId(), permissionId, wt.getIsPlanned()) !=null) {
								deletedWTs.add(wt);
								continue;
							}

							wtMap.put(wt.getWorkflowId(), wt.getSourceStatusId(), wt.getTargetStatusId(), permissionId, wt.getIsPlanned(), wt);
						}

						if(!deletedWTs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedWTs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedWTs);
						}
					}

					//(18) field_option
					configDao.log.debug("Migrating field_option Table ...");
					List fos = configDao.fieldOptionManager.getAll();
					if(!fos.isEmpty()) {
						MultiKeyMap uniqueMap = new MultiKeyMap();
						List toSaveFOs = new ArrayList();
						List toDeleteFOs = new ArrayList();

						FieldOption fo;
						FieldOption eFO;
						List toDeleteIds = new ArrayList();
						Set fieldIds = new HashSet();
						Map oldIdNewIdMap = new HashMap();

						for(Iterator it75=fos.iterator();it75.hasNext();) {
							fo = (FieldOption) it75.next();
							fo.setParentFieldOptionId(fo.getParentFieldOptionId());

							if(fo.getFieldId()==null || fo.getOption() == null) {
								toDeleteFOs.add(fo);
								toDeleteIds.add(fo.getId());
								if(fo.getFieldId()!=null) fieldIds.add(fo.getFieldId());
								continue;
							}

							eFO = (FieldOption) uniqueMap.get(fo.getFieldId(), fo.getUniqueKey(), fo.getOption());
							if(eFO == null) {
								uniqueMap.put(fo.getFieldId(), fo.getUniqueKey(), fo.getOption(), fo);
								toSaveFOs.add(fo);
							}else {
								toDeleteFOs.add(fo);
								toDeleteIds.add(fo.getId());
								oldIdNewIdMap.put(fo.getId().toString(), eFO.getId().toString());
								fieldIds.add(fo.getFieldId());
							}
						}

						if(!toSaveFOs.isEmpty()) {
							configDao.log.debug("Migrated records(" + toSaveFOs.size() + ")");
							configDao.saveOrUpdateAll(toSaveFOs);	
						}

						if(!toDeleteFOs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteFOs.size() + ")");
							if(!fieldIds.isEmpty()) {
								configDao.migrateUCinEFDuetoFieldOption("RequirementField", fieldIds, toDeleteIds, oldIdNewIdMap);
								configDao.migrateUCinEFDuetoFieldOption("TestCaseField", fieldIds, toDeleteIds, oldIdNewIdMap);
								configDao.migrateUCinEFDuetoFieldOption("TestStepField", fieldIds, toDeleteIds, oldIdNewIdMap);
							}

							configDao.getHibernateTemplate().deleteAll(toDeleteFOs);	
						}
					}

					//(19) project_custom_field
					configDao.log.debug("Migrating project_custom_field Table ...");
					List pcss = configDao.projectCustomFieldManager.getAll();
					if(!pcss.isEmpty()) {
						List deletedPCSs = new ArrayList();
						MultiKeyMap pcsMap = new MultiKeyMap();
						ProjectCustomField pcs;

						for(Iterator it76=pcss.iterator();it76.hasNext();) {
							pcs = (ProjectCustomField) it76.next();
							Long projectId = pcs.getProjectId();

							if(projectId==null || pcs.getFieldId()==null) {
								deletedPCSs.add(pcs);
								continue;
							}

							if(pcsMap.get(projectId, pcs.getFieldId()) !=null) {
								deletedPCSs.add(pcs);
								continue;
							}

							pcsMap.put(projectId, pcs.getFieldId(), pcs);
						}

						if(!deletedPCSs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedPCSs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedPCSs);
						}
					}

					//MUST BE LAST STEP PROCESSED IN AN ENTITY
					//MUST BE FIRST STEP PROCESSED FOR A RELATED ENTITY
					/*dependencies -> 
					* role -> project_user_role ** /
					* operation -> role_operation, workflow_transition
					* project_user -> project_user_role ** /
					* field_type -> custom_field ** /
					* field_option -> requirement_field, test_case_field, test_step_field
					* 
					*/

					//(20) role
					configDao.log.debug("Migrating role Table ...");
					List roles = configDao.roleManager.getAll();
					if(!roles.isEmpty()) {
						Role role;
						List deletedRoles = new ArrayList();
						List nonDeletedRoles = new ArrayList();
						MultiKeyMap roleMap = new MultiKeyMap();
						List toDeleteRoleIds = new ArrayList();
						Role oldRole;
						Map oldRoleIdNewRoleIdMap = new HashMap();
						Long orgId;


						for(Iterator it77=roles.iterator();it77.hasNext();) {
							role = (Role) it77.next();
							orgId = role.getOrganizationId();

							if(orgId==null) orgId = 0L;

							if(role.getName()==null || role.getResourceTypeId()==null) {
								toDeleteRoleIds.add(role.getId());
								deletedRoles.add(role);
								continue;
							}

							oldRole = (Role) roleMap.get(role.getName(), role.getResourceTypeId(), orgId);
							if(oldRole!=null) {
								deletedRoles.add(role);
								toDeleteRoleIds.add(role.getId());
								oldRoleIdNewRoleIdMap.put(role.getId(), oldRole.getId());
								continue;	
							}
							roleMap.put(role.getName(), role.getResourceTypeId(), orgId, role);

							role.setOrganizationId(role.getOrganizationId());
							nonDeletedRoles.add(role);
						}

						if(!nonDeletedRoles.isEmpty()) {
							configDao.log.debug("Migrating records(" + nonDeletedRoles.size() + ")");
							configDao.saveOrUpdateAll(nonDeletedRoles);
						}

						if(!deletedRoles.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedRoles.size() + ")");
							//->project_user_role
							List puRoles = configDao.getHibernateTemplate().find("from ProjectUserRole pur where " + SQLRestrictions.inQuery("pur.roleId", toDeleteRoleIds));
							ProjectUserRole pur;
							Long newRoleId;
							List toDeletePURoles = new ArrayList();
							List toSavePURoles = new ArrayList();

							if(!puRoles.isEmpty()) {
								for(Iterator it78=puRoles.iterator();it78.hasNext();) {
									pur = (ProjectUserRole)it78.next();
									newRoleId = (Long)oldRoleIdNewRoleIdMap.get(pur.getRoleId());
									if(newRoleId!=null) {
										pur.setRoleId(newRoleId);
										toSavePURoles.add(pur);
									}else {
										toDeletePURoles.add(pur);
									}
								}

								if(!toSavePURoles.isEmpty()) {
									configDao.log.debug("Migrating (Save) project_user_role(" + toSavePURoles.size() + ") table for field role_id");
									configDao.saveOrUpdateAll(toSavePURoles);
								}

								if(!toDeletePURoles.isEmpty()) {
									configDao.log.debug("Migrating (Delete) project_user_role(" + toDeletePURoles.size() + ") table for field role_id");
									configDao.getHibernateTemplate().deleteAll(toDeletePURoles);
								}
							}

							//->role_operation
							List roleOperations = configDao.getHibernateTemplate().find("from RoleOperation ro where " + SQLRestrictions.inQuery("ro.roleId", toDeleteRoleIds));
							RoleOperation ro;
							List toDeleteRoleOprs = new ArrayList();
							List toSaveRoleOprs = new ArrayList();


							if(!roleOperations.isEmpty()) {
								for(Iterator it79=roleOperations.iterator();it79.hasNext();) {
									ro = (RoleOperation)it79.next();
									newRoleId = (Long)oldRoleIdNewRoleIdMap.get(ro.getRoleId());
									if(newRoleId!=null) {
										ro.setRoleId(newRoleId);
										toSaveRoleOprs.add(ro);
									}else {
										toDeleteRoleOprs.add(ro);
									}
								}

								if(!toSaveRoleOprs.isEmpty()) {
									configDao.log.debug("Migrating (Save) role_operation(" + toSaveRoleOprs.size() + ") table for field role_id");
									configDao.saveOrUpdateAll(toSaveRoleOprs);
								}

								if(!toDeleteRoleOprs.isEmpty()) {
									configDao.log.debug("Migrating (Delete) role_operation(" + toDeleteRoleOprs.size() + ") table for field role_id");
									configDao.getHibernateTemplate().deleteAll(toDeleteRoleOprs);
								}
							}

							configDao.getHibernateTemplate().deleteAll(deletedRoles);
						}

					}

					//(21) role_operation
					configDao.log.debug("Migrating role_operation Table ...");
					List ros = configDao.roleOperationManager.getAll();
					if(!ros.isEmpty()) {
						List deletedRoleOperations = new ArrayList();
						List nonDeletedRoleOperations = new ArrayList();
						MultiKeyMap roMap = new MultiKeyMap();

						RoleOperation ro;
						Long orgId;

						for(Iterator it80=ros.iterator();it80.hasNext();) {
							ro = (RoleOperation) it80.next();
							orgId = ro.getOrganizationId();
							if(orgId==null) orgId = 0L;

							if(ro.getRoleId()==null || ro.getOperationId()==null) {
								deletedRoleOperations.add(ro);
								continue;
							}

							if(roMap.get(ro.getRoleId(), ro.getOperationId(), orgId) != null) {
								deletedRoleOperations.add(ro);
								continue;
							}else {
								roMap.put(ro.getRoleId(), ro.getOperationId(), orgId, ro);
								ro.setOrganizationId(ro.getOrganizationId());
								nonDeletedRoleOperations.add(ro);
							}
						}

						if(!nonDeletedRoleOperations.isEmpty()) {
							configDao.log.debug("Migrating records(" + nonDeletedRoleOperations.size() + ")");
							configDao.saveOrUpdateAll(nonDeletedRoleOperations);
						}

						if(!deletedRoleOperations.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedRoleOperations.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedRoleOperations);
						}

					}

					//(22) project_user
					configDao.log.debug("Migrating project_user Table ...");
					List pus = configDao.projectUserManager.getAll();
					if(!pus.isEmpty()) {
						List deletedPUs = new ArrayList();
						MultiKeyMap puMap = new MultiKeyMap();
						ProjectUser pu;
						Map oldIdNewIdMap = new HashMap();

						for(Iterator it81=pus.iterator();it81.hasNext();) {
							pu = (ProjectUser)it81.next();
							if(pu.getProjectId()==null || pu.getUserId()==null) {
								deletedPUs.add(pu);
								continue;
							}

							ProjectUser ePU = (ProjectUser)puMap.get(pu.getProjectId(), pu.getUserId());
							if(ePU!=null) {
								deletedPUs.add(pu);
								oldIdNewIdMap.put(pu.getId(), ePU.getId());
								continue;
							}

							puMap.put(pu.getProjectId(), pu.getUserId(), pu);
						}

						if(!deletedPUs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedPUs.size() + ")");

							List puIds = Util.getDomainIdList(deletedPUs);

							if(!puIds.isEmpty()) {
								//->project_user_role
								List puRoles = configDao.getHibernateTemplate().find("from ProjectUserRole pur where " + SQLRestrictions.inQuery("pur.projectUserId", puIds));
								ProjectUserRole pur;
								Long newId;
								List toDeletePURs = new ArrayList();
								List toSavePURs = new ArrayList();

								if(!puRoles.isEmpty()) {
									for(Iterator it82=puRoles.iterator();it82.hasNext();) {
										pur = (ProjectUserRole)it82.next();
										newId = (Long)oldIdNewIdMap.get(pur.getProjectUserId());
										if(newId!=null) {
											pur.setProjectUserId(newId);
											toSavePURs.add(pur);
										}else {
											toDeletePURs.add(pur);
										}

									}

									if(!toSavePURs.isEmpty()) {
										configDao.log.debug("Migrating (Save) project_user_role(" + toSavePURs.size() + ") table for field project_user_id");
										configDao.saveOrUpdateAll(toSavePURs);
									}

									if(!toDeletePURs.isEmpty()) {
										configDao.log.debug("Migrating (Delete) project_user_role(" + toDeletePURs.size() + ") table for field project_user_id");
										configDao.getHibernateTemplate().deleteAll(toDeletePURs);
									}
								}
							}

							configDao.getHibernateTemplate().deleteAll(deletedPUs);
						}
					}

					//(23) project_user_role
					configDao.log.debug("Migrating project_user_role Table ...");
					List purs = configDao.projectUserRoleManager.getAll();
					if(!purs.isEmpty()) {
						List deletedPURs = new ArrayList();
						MultiKeyMap purMap = new MultiKeyMap();
						ProjectUserRole pur;

						for(Iterator it83=purs.iterator();it83.hasNext();) {
							pur = (ProjectUserRole) it83.next();
							if(pur.getProjectUserId()==null || pur.getRoleId()==null) {
								deletedPURs.add(pur);
								continue;
							}

							if(purMap.get(pur.getProjectUserId(), pur.getRoleId())!=null) {
								deletedPURs.add(pur);
								continue;
							}

							purMap.put(pur.getProjectUserId(), pur.getRoleId(), pur);
						}

						if(!deletedPURs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedPURs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedPURs);
						}
					}

					//(24) organization_user
					configDao.log.debug("Migrating organization_user Table ...");
					List ous = configDao.organizationUserManager.getAll();
					if(!ous.isEmpty()) {
						List deletedOUs = new ArrayList();
						MultiKeyMap ouMap = new MultiKeyMap();
						OrganizationUser ou;

						for(Iterator it84=ous.iterator();it84.hasNext();) {
							ou = (OrganizationUser) it84.next();

							if(ou.getOrganizationId()==null || ou.getUserId()==null) {
								deletedOUs.add(ou);
								continue;
							}

							if(ouMap.get(ou.getOrganizationId(), ou.getUserId()) != null) {
								deletedOUs.add(ou);
								continue;
							}

							ouMap.put(ou.getOrganizationId(), ou.getUserId(), ou);
						}

						if(!deletedOUs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedOUs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedOUs);
						}
					}

					//(25) requirement_dependency
					configDao.log.debug("Migrating requirement_dependency Table ...");
					List rds = configDao.requirementDependencyManager.getAll();
					if(!rds.isEmpty()) {
						List updatedRDs = new ArrayList();
						List deletedRDs = new ArrayList();
						MultiKeyMap rdMap = new MultiKeyMap();
						RequirementDependency rd;

						for(Iterator it85=rds.iterator();it85.hasNext();) {
							rd = (RequirementDependency) it85.next();

							rd.setRemove(rd.getRemove());

							if(rd.getRequirementId()==null || rd.getDependencyId()==null) {
								deletedRDs.add(rd);
								continue;
							}

							if(rd.getRemove() !=null && rd.getRemove()==true) {
								updatedRDs.add(rd);
								continue;
							}

							if(rdMap.get(rd.getRequirementId(), rd.getDependencyId()) != null) {
								rd.setRemove(true);
								updatedRDs.add(rd);
								continue;
							}
							updatedRDs.add(rd);
							rdMap.put(rd.getRequirementId(), rd.getDependencyId(), rd);
						}

						if(!updatedRDs.isEmpty()) {
							configDao.log.debug("Migrating (Save) requirement_dependency(" + updatedRDs.size() + ") table");
							configDao.saveOrUpdateAll(updatedRDs);	
						}

						if(!deletedRDs.isEmpty()) {
							configDao.log.debug("Migrating (Delete) requirement_dependency(" + deletedRDs.size() + ") table");
							configDao.getHibernateTemplate().deleteAll(deletedRDs);
						}
					}

					//(26) test_case_dependency
					configDao.log.debug("Migrating test_case_dependency Table ...");
					List tds = configDao.testCaseDependencyManager.getAll();
					if(!tds.isEmpty()) {
						List deletedTDs = new ArrayList();
						MultiKeyMap tdMap = new MultiKeyMap();
						TestCaseDependency td;

						for(Iterator it86=tds.iterator();it86.hasNext();) {
							td = (TestCaseDependency) it86.next();

							if(td.getTestCaseId()==null || td.getDependencyId()==null) {
								deletedTDs.add(td);
								continue;
							}

							if(tdMap.get(td.getTestCaseId(), td.getDependencyId()) != null) {
								deletedTDs.add(td);
								continue;	
							}

							tdMap.put(td.getTestCaseId(), td.getDependencyId(), td);
						}

						if(!deletedTDs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedTDs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedTDs);
						}
					}

					//(27) requirement_user_vote
					configDao.log.debug("Migrating requirement_user_vote Table ...");
					List ruvs = configDao.requirementUserVoteManager.getAll();
					if(!ruvs.isEmpty()) {
						List deletedRUVs = new ArrayList();
						MultiKeyMap ruvMap = new MultiKeyMap();
						RequirementUserVote ruv;

						for(Iterator it87=ruvs.iterator();it87.hasNext();) {
							ruv = (RequirementUserVote) it87.next();

							if(ruv.getRequirementId()==null || ruv.getUserId()==null) {
								deletedRUVs.add(ruv);
								continue;
							}

							if(ruvMap.get(ruv.getRequirementId(), ruv.getUserId()) != null) {
								deletedRUVs.add(ruv);
								continue;	
							}

							ruvMap.put(ruv.getRequirementId(), ruv.getUserId(), ruv);
						}

						if(!deletedRUVs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedRUVs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedRUVs);
						}
					}

					//(28) status_compute_rule_test_step_status
					configDao.log.debug("Migrating status_compute_rule_test_step_status Table ...");
					List rules = configDao.statusComputeRuleTestStepStatusManager.getAll();
					if(!rules.isEmpty()) {
						List deletedRules = new ArrayList();
						MultiKeyMap ruleMap = new MultiKeyMap();
						StatusComputeRuleTestStepStatus rule;

						for(Iterator it88=rules.iterator();it88.hasNext();) {
							rule = (StatusComputeRuleTestStepStatus) it88.next();

							if(rule.getStatusComputeRuleId()==null || rule.getTestStepStatusId()==null) {
								deletedRules.add(rule);
								continue;
							}

							if(ruleMap.get(rule.getStatusComputeRuleId(), rule.getTestStepStatusId()) != null) {
								deletedRules.add(rule);
								continue;	
							}

							ruleMap.put(rule.getStatusComputeRuleId(), rule.getTestStepStatusId(), rule);
						}

						if(!deletedRules.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedRules.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedRules);	
						}
					}

					//(29) user_preference
					configDao.log.debug("Migrating user_preference Table ...");
					List ups = configDao.userPreferenceManager.getAll();
					if(!ups.isEmpty()) {
						List deletedUPs = new ArrayList();
						MultiKeyMap upMap = new MultiKeyMap();
						UserPreference up;

						for(Iterator it89=ups.iterator();it89.hasNext();) {
							up = (UserPreference) it89.next();

							if(up.getUserId()==null || up.getPreferenceId()==null) {
								deletedUPs.add(up);
								continue;
							}

							if(upMap.get(up.getUserId(), up.getPreferenceId()) != null) {
								deletedUPs.add(up);
								continue;	
							}

							upMap.put(up.getUserId(), up.getPreferenceId(), up);
						}

						if(!deletedUPs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedUPs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedUPs);
						}
					}

					//(30) test_case_test_step
					configDao.log.debug("Migrating test_case_test_step Table ...");
					List tCaseTSs = configDao.testCaseTestStepManager.getAll();
					if(!tCaseTSs.isEmpty()) {
						List updatedTCaseTSs = new ArrayList();
						List deleteTCaseTSs = new ArrayList();
						MultiKeyMap tCaseTSMap = new MultiKeyMap();
						TestCaseTestStep tCaseTS;

						List toDeleteIds = new ArrayList();
						Map oldIdNewIdMap = new HashMap();

						for(Iterator it90=tCaseTSs.iterator();it90.hasNext();) {
							tCaseTS = (TestCaseTestStep) it90.next();
							tCaseTS.setRemove(tCaseTS.getRemove());

							if(tCaseTS.getRemove()) {
								updatedTCaseTSs.add(tCaseTS);
								continue;	
							}else if(tCaseTS.getTestCaseId()==null || tCaseTS.getTestStepId()==null) {
								deleteTCaseTSs.add(tCaseTS);
								toDeleteIds.add(tCaseTS.getId());
								continue;
							}

							TestCaseTestStep eTCTS = (TestCaseTestStep) tCaseTSMap.get(tCaseTS.getTestCaseId(), tCaseTS.getTestStepId());
							if(eTCTS!=null) {
								tCaseTS.setRemove(true);
								updatedTCaseTSs.add(tCaseTS);
								oldIdNewIdMap.put(tCaseTS.getId(), eTCTS.getId());
								toDeleteIds.add(tCaseTS.getId());
								continue;
							}

							tCaseTSMap.put(tCaseTS.getTestCaseId(), tCaseTS.getTestStepId(), tCaseTS);
						}

						if(!toDeleteIds.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteIds.size() + ")");

							//->test_cycle_test_step
							List trtss = configDao.getHibernateTemplate().find("from TestCycleTestStep trts where " + SQLRestrictions.inQuery("trts.testCaseTestStepId", toDeleteIds));
							TestCycleTestStep trts;

							if(!trtss.isEmpty()) {
								List toDeleteTRTSs = new ArrayList();
								List toSaveTRTSs = new ArrayList();
								Long newTCTSId;

								for(Iterator it91=trtss.iterator();it91.hasNext();) {
									trts = (TestCycleTestStep)it91.next();
									newTCTSId = (Long)oldIdNewIdMap.get(trts.getTestCaseTestStepId());
									if(newTCTSId!=null) {
										trts.setTestCaseTestStepId(newTCTSId);
										toSaveTRTSs.add(trts);
									}else {
										toDeleteTRTSs.add(trts);	
									}
								}

								if(!toSaveTRTSs.isEmpty()) {
									configDao.log.debug("Migrating (Save) test_cycle_test_step(" + toSaveTRTSs.size() + ") table for field test_case_test_step");
									configDao.saveOrUpdateAll(toSaveTRTSs);
								}

								if(!toDeleteTRTSs.isEmpty()) {
									configDao.log.debug("Migrating (Delete) test_cycle_test_step(" + toDeleteTRTSs.size() + ") table for field test_case_test_step");
									configDao.getHibernateTemplate().deleteAll(toDeleteTRTSs);
								}
							}
						}

						if(!updatedTCaseTSs.isEmpty()) {
							configDao.log.debug("Migrating (Save) test_case_test_step(" + updatedTCaseTSs.size() + ") table");
							configDao.saveOrUpdateAll(updatedTCaseTSs);
						}

						if(!deleteTCaseTSs.isEmpty()) {
							configDao.log.debug("Migrating (Delete) test_case_test_step(" + deleteTCaseTSs.size() + ") table");
							configDao.getHibernateTemplate().deleteAll(deleteTCaseTSs);	
						}

					}

					//(31) test_cycle_test_case
					configDao.log.debug("Migrating test_cycle_test_case Table ...");
					List tctcs = configDao.getSessionFactory().getCurrentSession().createQuery("from TestCycleTestCase trtc order by trtc.updatedAt desc").list();
					if(!tctcs.isEmpty()) {
						List deletedTCTCs = new ArrayList();
						List toDeleteIds = new ArrayList();
						Map oldIdNewIdMap = new HashMap();
						MultiKeyMap tctcMap = new MultiKeyMap();
						TestCycleTestCase tctc;

						for(Iterator it92=tctcs.iterator();it92.hasNext();) {
							tctc = (TestCycleTestCase) it92.next();

							if(tctc.getTestCycleId()==null || tctc.getTestCaseId()==null) {
								deletedTCTCs.add(tctc);
								toDeleteIds.add(tctc.getId());
								continue;
							}

							TestCycleTestCase eTcTc = (TestCycleTestCase) tctcMap.get(tctc.getTestCycleId(), tctc.getTestCaseId());
							if(eTcTc!=null) {
								deletedTCTCs.add(tctc);
								toDeleteIds.add(tctc.getId());
								oldIdNewIdMap.put(tctc.getId(), eTcTc.getId());
								continue;
							}

							tctcMap.put(tctc.getTestCycleId(), tctc.getTestCaseId(), tctc);
						}

						if(!deletedTCTCs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedTCTCs.size() + ")");

							List trtclogs = configDao.getHibernateTemplate().find("from TestCycleTestCaseLog trtclog where " + SQLRestrictions.inQuery("trtclog.testCycleTestCaseId", toDeleteIds));
							TestCycleTestCaseLog trtclog;

							if(!trtclogs.isEmpty()) {
								List toDeleteTRTCLogs = new ArrayList();
								List toSaveTRTCLogs = new ArrayList();
								Long newTrTcLogId;

								for(Iterator it93=trtclogs.iterator();it93.hasNext();) {
									trtclog = (TestCycleTestCaseLog)it93.next();
									newTrTcLogId = (Long)oldIdNewIdMap.get(trtclog.getTestCycleTestCaseId());
									if(newTrTcLogId!=null) {
										trtclog.setTestCycleTestCaseId(newTrTcLogId);
										toSaveTRTCLogs.add(trtclog);
									}else {
										toDeleteTRTCLogs.add(trtclog);
									}
								}

								if(!toSaveTRTCLogs.isEmpty()) {
									configDao.log.debug("Migrating (Save) test_cycle_test_case_log(" + toSaveTRTCLogs.size() + ") table");
									configDao.saveOrUpdateAll(toSaveTRTCLogs);
								}

								if(!toDeleteTRTCLogs.isEmpty()) {
									configDao.log.debug("Migrating (Delete) test_cycle_test_case_log(" + toDeleteTRTCLogs.size() + ") table");
									configDao.getHibernateTemplate().deleteAll(toDeleteTRTCLogs);
								}
							}

							configDao.getHibernateTemplate().deleteAll(deletedTCTCs);	
						}
					}

					//(32) test_cycle_test_step
					configDao.log.debug("Migrating test_cycle_test_step Table ...");
					List tCycleTSs = configDao.getSessionFactory().getCurrentSession().createQuery("from TestCycleTestStep trts order by trts.updatedAt desc").list();
					if(!tCycleTSs.isEmpty()) {
						List deletedTCycleTSs = new ArrayList();
						MultiKeyMap tCycleTSMap = new MultiKeyMap();
						TestCycleTestStep tCycleTS;

						for(Iterator it94=tCycleTSs.iterator();it94.hasNext();) {
							tCycleTS = (TestCycleTestStep) it94.next();

							if(tCycleTS.getTestCycleId()==null || tCycleTS.getTestCaseTestStepId()==null) {
								deletedTCycleTSs.add(tCycleTS);
								continue;
							}

							if(tCycleTSMap.get(tCycleTS.getTestCycleId(), tCycleTS.getTestCaseTestStepId()) != null) {
								deletedTCycleTSs.add(tCycleTS);
								continue;
							}

							tCycleTSMap.put(tCycleTS.getTestCycleId(), tCycleTS.getTestCaseTestStepId(), tCycleTS);
						}

						if(!deletedTCycleTSs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedTCycleTSs.size() + ")");
							configDao.getHibernateTemplate().deleteAll(deletedTCycleTSs);
						}
					}

					//(33) requirement_field
					configDao.migrateUniqueEntityFieldEntities("requirement_field", configDao.requirementFieldManager);

					//(34) test_case_field
					configDao.migrateUniqueEntityFieldEntities("test_case_field", configDao.testCaseFieldManager);

					//(35) test_step_field
					configDao.migrateUniqueEntityFieldEntities("test_step_field", configDao.testStepFieldManager);

					//(36) artifact
					configDao.log.debug("Migrating Artifact Table ...");
					configDao.duplicateArtifactBug();
					configDao.migrateUniqueExternalEntities("artifact", null, artifactManager.getAll());

					//(37) requirement_source
					configDao.log.debug("Migrating requirement_source Table ...");
					List rqss = configDao.requirementSourceManager.getAll();
					if(!rqss.isEmpty()) {
						List deletedRSs = new ArrayList();
						List toSaveRSs = new ArrayList();
						MultiKeyMap rsMap = new MultiKeyMap();
						RequirementSource rs;
						Map descMap = new HashMap();
						Map oldIdNewIdMap = new HashMap();

						for(Iterator it95=rqss.iterator();it95.hasNext();) {
							rs = (RequirementSource) it95.next();

							if(rs.getProjectId()==null || rs.getName()==null) {
								deletedRSs.add(rs);
								continue;
							}

							RequirementSource eRS = (RequirementSource) rsMap.get(rs.getProjectId(), rs.getName());
							if(eRS!=null) {
								//update description
								String eDesc = (String)descMap.get(eRS.getId());
								if(eDesc == null) {
									eDesc = rs.getDescription();
									descMap.put(eRS.getId(), eDesc);
								}else if(rs.getDescription()!=null && !rs.getDescription().equals(eDesc)) {
									eDesc = eDesc + "\r\n" + rs.getDescription();
								}

								if(eDesc != null) eRS.setDescription(eDesc);

								deletedRSs.add(rs);
								oldIdNewIdMap.put(rs.getId(), eRS.getId());
								continue;
							}

							rsMap.put(rs.getProjectId(), rs.getName(), rs);
							descMap.put(rs.getId(), rs.getDescription());
							toSaveRSs.add(rs);
						}

						if(!toSaveRSs.isEmpty()) {
							configDao.log.debug("Migrating (Save) requirement_source(" + toSaveRSs.size() + ") table");
							configDao.saveOrUpdateAll(toSaveRSs);	
						}

						if(!deletedRSs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + deletedRSs.size() + ")");

							List toDeleteIds = Util.getDomainIdList(deletedRSs);
							List sourceLinks = configDao.entityLinkManager.getByLinkedEntityIds(toDeleteIds, "REQUIREMENT", "REQUIREMENTSOURCE");

							if(!sourceLinks.isEmpty()) {
								configDao.log.debug("Migrating (Save) entity_link(" + sourceLinks.size() + ") table for field linked_entity_id");

								EntityLink el;

								for(Iterator it96=sourceLinks.iterator();it96.hasNext();) {
									el = (EntityLink) it96.next();
									if(oldIdNewIdMap.get(el.getLinkedEntityId()) !=null) el.setLinkedEntityId((Long)oldIdNewIdMap.get(el.getLinkedEntityId()));	
								}

								configDao.saveOrUpdateAll(sourceLinks);	
							}

							configDao.getHibernateTemplate().deleteAll(deletedRSs);
						}
					}

					//(38) entity_link
					configDao.log.debug("Migrating entity_link Table ...");
					List els = configDao.entityLinkManager.getAll();
					EntityLink el;
					MultiKeyMap elMap = new MultiKeyMap();

					if(!els.isEmpty()) {
						for(Iterator it97=els.iterator();it97.hasNext();) {
							el = (EntityLink) it97.next();

							el.setRemove(el.getRemove());

							if(el.getRemove() !=null && el.getRemove()==false) {
								el.setRemove(false);
								if(el.getEntityId()==null || el.getEntityTypeId()==null || el.getLinkedEntityId()==null || el.getLinkedEntityTypeId()==null) {
									el.setRemove(true);
									continue;
								}
								if(elMap.get(el.getEntityId(), el.getEntityTypeId(), el.getLinkedEntityId(), el.getLinkedEntityTypeId()) !=null) {
									el.setRemove(true);
									continue;
								}

								elMap.put(el.getEntityId(), el.getEntityTypeId(), el.getLinkedEntityId(), el.getLinkedEntityTypeId(), el);
							}
						}

						configDao.log.debug("Migrating records(" + els.size() + ")");
						configDao.saveOrUpdateAll(els);
					}

					List tableNames = new ArrayList();

					//(39) baseline
					configDao.log.debug("Migrating baseline Table ...");
					List baselines = configDao.baselineManager.getAll();
					if(!baselines.isEmpty()) {
						Baseline baseline;
						MultiKeyMap map = new MultiKeyMap();
						List toDeleteBaselines = new ArrayList();

						for(Iterator it98=baselines.iterator();it98.hasNext();) {
							baseline = (Baseline)it98.next();

							baseline.setRemove(baseline.getRemove());

							if(baseline.getRemove()!=null && baseline.getRemove()==true) { //REMOVED
								continue;
							}

							if(map.get(baseline.getProjectId(), baseline.getName()) != null) {
								toDeleteBaselines.add(baseline);
								continue;
							}

							map.put(baseline.getProjectId(), baseline.getName(), baseline);
						}

						configDao.saveOrUpdateAll(baselines);

						if(!toDeleteBaselines.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteBaselines.size() + ")");
							tableNames.add("baseline");
						}
					}


					//(40) organization
					configDao.log.debug("Migrating organization Table ...");
					List orgs = configDao.organizationManager.getAll();
					if(!orgs.isEmpty()) {

						Map map = new HashMap();
						List toDeleteOrgs = new ArrayList();
						Organization org1;

						for(Iterator it99=orgs.iterator();it99.hasNext();) {
							org1 = (Organization) it99.next();
							org1.setRemove(org1.getRemove());

							if(org1.getRemove()!=null && org1.getRemove()==true) {//REMOVED
								continue;
							}

							if(map.get(org1.getExternalId()) != null) {
								toDeleteOrgs.add(org1);
								continue;
							}

							map.put(org1.getExternalId(), org1);
						}

						configDao.saveOrUpdateAll(orgs);

						if(!toDeleteOrgs.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteOrgs.size() + ")");
							tableNames.add("organization");
						}
					}

					//(41) project
					configDao.log.debug("Migrating project Table ...");
					List projects = configDao.projectManager.getAll();
					if(!projects.isEmpty()) {

						Map map = new HashMap();
						List toDeleteProjects = new ArrayList();
						Project proj;

						for(Iterator it100=projects.iterator();it100.hasNext();) {
							proj = (Project) it100.next();

							proj.setRemove(proj.getRemove());

							if(proj.getRemove()!=null && proj.getRemove()==true) {//REMOVED
								continue;
							}

							if(map.get(proj.getExternalId()) != null) {
								toDeleteProjects.add(proj);
								continue;
							}

							map.put(proj.getExternalId(), proj);
						}

						configDao.saveOrUpdateAll(projects);

						if(!toDeleteProjects.isEmpty()) {
							configDao.log.debug("Found duplicated records(" + toDeleteProjects.size() + ")");
							tableNames.add("project");
						}
					}

					//(42) user
					configDao.log.debug("Migrating rmsis_user Table ...");
					List users = configDao.userManager.getAll();
					if(!users.isEmpty()) {

						List deletedUsers = new ArrayList();
						List toDeleteUsers = new ArrayList();
						Map userMap = new HashMap();
						User user;
						User eUser;

						for(Iterator it101=users.iterator();it101.hasNext();) {
							user = (User) it101.next();
							user.setRemove(user.getRemove());

							if(user.getRemove()!=null && user.getRemove()==true || UserStatus.DELETED.equals(user.getStatus())) {
								deletedUsers.add(user);
								continue;
							}

							eUser = (User)userMap.get(user.getUsername());
							if(eUser !=null) {
								toDeleteUsers.add(user);
								user.setRemove(true);
								continue;
							}

							userMap.put(user.getUsername(), user);
						}

						if(!toDeleteUsers.isEmpty()) {
							tableNames.add("user");

							configDao.log.debug("Found duplicated records(" + toDeleteUsers.size() + ")");
						}

						deletedUsers.addAll(toDeleteUsers);
						if(!deletedUsers.isEmpty()) {
							configDao.saveOrUpdateAll(deletedUsers);
						}
					}

					if(!tableNames.isEmpty()) {
						throw new RMsisException("Duplicate records found in the following tables : " + tableNames + ".\r\n Please contact support with log files to resolve this issue.");
					}
					
					configDao.updateIfNotExists(SimpleConstants.LAST_POST_MIGRATED_STEP, "", "0");
				}else if(step==32){
					//action:
					//-> add permissions to role manager for MANAGE_BASELINES
					
					List orgs = configDao.organizationManager.getAll();
					Long manageBaselinesPermission = configDao.operationManager.getIdByName(Permission.MANAGE_BASELINES, "PROJECT");
					
					for(Iterator it102=orgs.iterator();it102.hasNext();) {
						Organization org1 = (Organization) it102.next();
						Long orgId = org1.getId();
						
						Long managerId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, manageBaselinesPermission, orgId);
					}
					
					List comments = configDao.commentManager.getAll();
					if(!comments.isEmpty()) {
						for(Iterator it=comments.iterator();it.hasNext();) {
							Comment comment = (Comment) it.next();
							
							comment.setIsHide(false);
						}
						
						configDao.saveOrUpdateAll(comments);
					}
					
					Long tcTypeId = configDao.entityTypeManager.getIdByName("TESTCASE");
					List cgs = configDao.getSessionFactory().getCurrentSession().createQuery("from ChangeGroup cg where cg.id in (select ci.changeGroupId from ChangeItem ci where ci.operation = :operation and ci.fieldName = :fieldName and ci.entityTypeId=:entityTypeId)")
						.setParameter("operation", "CREATE")
						.setParameter("fieldName", "TC_NAME")
						.setParameter("entityTypeId", tcTypeId)
						.list();
					
					if(!cgs.isEmpty()) {
						Map entityIdCreatorIdMap = new HashMap();
						
						for(Iterator it103=cgs.iterator();it103.hasNext();) {
							ChangeGroup cg = (ChangeGroup) it103.next();
							
							entityIdCreatorIdMap.put(cg.getEntityId(), cg.getUserId());
						}
						
						List tcs = configDao.testCaseManager.getAll();
						
						for(Iterator it=tcs.iterator();it.hasNext();) {
							TestCase tc = (TestCase) it.next();
							
							tc.setCreatorId((Long)entityIdCreatorIdMap.get(tc.getId()));
						}
						
						if(!tcs.isEmpty()) {
							configDao.saveOrUpdateAll(tcs);
						}
					}

				}else if(step==34) {
					String defaultName = "???";
					Integer defaultWeight = -1;
					//create default weightage options where missing and fill them into requirements
					Long defaultFeasibilityId = configDao.feasibilityManager.getDefaultOptionId();
					
					if(defaultFeasibilityId == null) {
						Feasibility defaultFeasibility = configDao.feasibilityManager.create(defaultName, defaultWeight, true);
						defaultFeasibilityId = defaultFeasibility.getId();
					}
					
					Long defaultCriticalityId = configDao.criticalityManager.getDefaultOptionId();
					
					if(defaultCriticalityId == null) {
						Criticality defaultCriticality = configDao.criticalityManager.create(defaultName, defaultWeight, true);
						defaultCriticalityId = defaultCriticality.getId();
					}
					
					Long defaultTechnicalRiskId = configDao.technicalRiskManager.getDefaultOptionId();
					
					if(defaultTechnicalRiskId == null) {
						TechnicalRisk defaultTechnicalRisk = configDao.technicalRiskManager.create(defaultName, defaultWeight, true);
						defaultTechnicalRiskId = defaultTechnicalRisk.getId();
					}
					
					Long defaultPriorityId = configDao.priorityManager.getDefaultOptionId();
					
					if(defaultPriorityId == null) {
						Priority defaultPriority = configDao.priorityManager.create(defaultName, defaultWeight, true);
						defaultPriorityId = defaultPriority.getId();
					}
					
					List effectedRequirements = requirementManager.getRequirementWithNullWeitageEntities();
					
					for(Iterator it=effectedRequirements.iterator();it.hasNext();) {
						Requirement requirement = (Requirement) it.next();
						
						if(requirement.getFeasibilityId() == null) {
							requirement.setFeasibilityId(defaultFeasibilityId);
						}
						
						if(requirement.getCriticalityId() == null) {
							requirement.setCriticalityId(defaultCriticalityId);
						}
						
						if(requirement.getTechnicalRiskId() == null) {
							requirement.setTechnicalRiskId(defaultTechnicalRiskId);
						}
						
						if(requirement.getPriorityId() == null) {
							requirement.setPriorityId(defaultPriorityId);
						}
					}
					
					configDao.saveOrUpdateAll(effectedRequirements);
					
				}else if(step == 35) {
					//remove entity_link betwen deleted test case categories and test cases
					//get deleted links for project and test case category
					List links = configDao.entityLinkManager.getRemovedEntityLinks("PROJECT", "TESTCASECATEGORY");
					
					//extract test case category ids from those links
					List testCaseCategoryIds = new ArrayList();
					for(Iterator it103=links.iterator();it103.hasNext();) {
						EntityLink link = (EntityLink) it103.next();
						testCaseCategoryIds.add(link.getLinkedEntityId());
					}
					
					//get links to test cases by these deleted test case categories and mark them as deleted
					if(!testCaseCategoryIds.isEmpty()) {
					  List testCaseTestCaseCategoryLinks = configDao.entityLinkManager.getByLinkedEntityIds(testCaseCategoryIds,"TESTCASE","TESTCASECATEGORY");
					  
					  for(Iterator it104=testCaseTestCaseCategoryLinks.iterator();it104.hasNext();) {
						EntityLink link = (EntityLink) it104.next();
						link.setRemove(true);
					  }
					  
					  configDao.entityLinkManager.saveOrUpdateAll(testCaseTestCaseCategoryLinks);
					}
				}else if(step == 36) {
					//resync projects where was not synced earlier
					List projects = configDao.projectManager.getAllProjects();
					
					for(Iterator it105=projects.iterator();it105.hasNext();) {
						Project project = (Project) it105.next();
						if(project.getSyncDate() == null) {
							jiraSync.syncJiraProjectByProjectId(project.getOrganizationId(), project.getId(), true);
						}
					} 
				}else if(step == 37) {
					//remove empty field values of requirements, test cases and test steps
					String[] types = {"Requirement","TestCase","TestStep"};
					for(String type : types) {
						List efs = configDao.getHibernateTemplate().find("from " + type + "Field ef where ef.textValue is null and (ef.value is null OR ef.value like '')");
						configDao.getHibernateTemplate().deleteAll(efs);
					}
				}else if(step == 38) {
					
					//first delete test cases linked to deleted requirements and test cases
					configDao.deleteTestCaseslinkedToDeletedRequirement();
					configDao.deleteTestCaseslinkedToDeletedTestCase();
					
					//then delete links from deleted entity
					//fetch deleted requirements, test cases
					//fetch links pointing to list_of deleted requirements, test cases and remove
					String[] entityTypes = {"REQUIREMENT","TESTCASE"};
					for(String entityType : entityTypes) {
						//FIELDS OF ENTITYLINK TO DELETE ENTITY
						List linkedEntityTypes = new ArrayList();
						if(entityType.equals("REQUIREMENT")) {
							linkedEntityTypes.add("TESTCASE");
							linkedEntityTypes.add("CATEGORY");
							linkedEntityTypes.add("RELEASE");
							linkedEntityTypes.add("ARTIFACT");
						}else if(entityType.equals("TESTCASE")) {
							linkedEntityTypes.add("ARTIFACT");							
						}
						
						for(String linkedEntityType : (List<String>)linkedEntityTypes) {
							//first fetch removed linked entity id list
							
							List deletedEntityList = configDao.entityLinkManager.getRemovedEntityLinks("PROJECT", linkedEntityType);
							
							Set entityIdsLinkedToDeletedOnes = new HashSet();
							for(Iterator it106=deletedEntityList.iterator();it106.hasNext();) {
								EntityLink link = (EntityLink) it106.next();
								entityIdsLinkedToDeletedOnes.add(link.getLinkedEntityId());
							}
							
							
							if(!entityIdsLinkedToDeletedOnes.isEmpty()) {
								List linksPointingToDeletedEntity = new ArrayList();
								
								//fetch links by entity ids linked to deleted entities
								if(entityType.equals("REQUIREMENT")) {
									linksPointingToDeletedEntity = configDao.entityLinkManager.getByLinkedEntityIds(entityIdsLinkedToDeletedOnes, entityType, linkedEntityType);
								} else if(entityType.equals("TESTCASE")) {
									linksPointingToDeletedEntity = configDao.entityLinkManager.getByEntityIds(entityIdsLinkedToDeletedOnes, linkedEntityType, entityType,null);
								}
								
								for(Iterator it107=linksPointingToDeletedEntity.iterator();it107.hasNext();) {
									EntityLink link = (EntityLink) it107.next();
									link.setRemove(true);
								}
								configDao.entityLinkManager.saveOrUpdateAll(linksPointingToDeletedEntity);
							}
						}
					}
				}else if(39 == step) {
					
					//remove change groups and items of all entities within testruns
					List operations = new ArrayList();
					operations.add("TESTRUN_ADDED");
					operations.add("TESTRUN_REMOVE");
					configDao.changeGroupManager.deleteChangeGroupAndChangeItemByOperations(operations);
					
				}else if(step == 40) {
					//for all deleted requirements fetch splitted and parent requirements and other links remove it from recycle bin
					configDao.deleteLinksFromDeletedRequirementToOtherEntity();
					//then fetch deleted test cases fetch their links to test cases categories and remove those links
					List linksOfDeletedEntity = configDao.entityLinkManager.getRemovedEntityLinks("PROJECT", "TESTCASE");
					
					Set deletedTestCaseIds = new HashSet();
					for(Iterator it108=linksOfDeletedEntity.iterator();it108.hasNext();) {
						EntityLink link = (EntityLink) it108.next();
						deletedTestCaseIds.add(link.getLinkedEntityId());
					}
					
					//fetch links by entity ids of deleted test cases
					linksOfDeletedEntity = configDao.entityLinkManager.getByEntityIds(deletedTestCaseIds, "TESTCASE", "TESTCASECATEGORY", null);
					for(Iterator it109=linksOfDeletedEntity.iterator();it109.hasNext();) {
						EntityLink link = (EntityLink) it109.next();
						link.setRemove(true);
					}
					configDao.entityLinkManager.saveOrUpdateAll(linksOfDeletedEntity);

				}else if(step == 41) {
					List externalUserIds = configDao.userManager.getAllExternalIdsExceptDeleted();
					
					Map usernameUserkeyMap = jiraSync.getUsernameUserkeyMap(externalUserIds);
				    configDao.userManager.updateExternalKeys(usernameUserkeyMap);
				    
				}else if(step == 42) {
					List orgs = configDao.organizationManager.getAll();
					
					Long uncommitRequirement = configDao.operationManager.getIdByName(Permission.UNCOMMIT_REQUIREMENT, "PROJECT");
					Long uncommitTestCase = configDao.operationManager.getIdByName(Permission.UNCOMMIT_TESTCASE, "PROJECT");
					Long uncommitTestRun = configDao.operationManager.getIdByName(Permission.UNCOMMIT_TESTRUN, "PROJECT");
					
					for(Iterator it110=orgs.iterator();it110.hasNext();) {
						Organization org = (Organization) it110.next();
						Long orgId = org.getId();
						
						Long managerId = configDao.roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long testManagerId = configDao.roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						Long testingTeamManagerId = configDao.roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						
						configDao.roleOperationManager.createIfNotExists(managerId, uncommitRequirement, orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, uncommitTestCase, orgId);
						configDao.roleOperationManager.createIfNotExists(managerId, uncommitTestRun, orgId);
						configDao.roleOperationManager.createIfNotExists(testManagerId, uncommitTestCase, orgId);
						configDao.roleOperationManager.createIfNotExists(testManagerId, uncommitTestRun, orgId);
						configDao.roleOperationManager.createIfNotExists(testingTeamManagerId, uncommitTestCase, orgId);
						configDao.roleOperationManager.createIfNotExists(testingTeamManagerId, uncommitTestRun, orgId);
					}
					
				}else if(step == 43) {
					//create artifact sync status for each project
					List projects = configDao.projectManager.getAllProjects();
					
					for(Iterator it111=projects.iterator();it111.hasNext();) {
						Project project = (Project) it111.next();
						configDao.rmsisSyncStatusManager.createArtifactSyncStatus(project, true);
					}
				}else if(step == 44) {
					
					configDao.log.info("Resetting RMsis Sync Status for all Projects");
					
					if(fromStep == step) {
		
						List projects = configDao.projectManager.getAllProjects();
	
						Date syncDate = new Date(0);
	
						for(Iterator ite = projects.iterator(); ite.hasNext();) {
							Project project = (Project) ite.next();
							configDao.rmsisSyncStatusManager.resetSync(project.getId(), syncDate);
						}
	
					}
				}else if (step == 45) {
					
					configDao.log.info("Cloning description field in plain text for requirements");
					configDao.migrateRequirementDescriptionToPlainText();
					
					configDao.log.info("Cloning requirement custom field text");
					configDao.migrateRequirementCustomFieldDescriptionToPlainText();
					
					configDao.log.info("Cloning test case custom field text");
					configDao.migrateTestCaseCustomFieldDescriptionToPlainText();
					
					configDao.log.info("Cloning test step custom field text");
					configDao.migrateTestStepCustomFieldDescriptionToPlainText();
					
				}else if(step == 46) {
                    //delete artifact-testcase links across projects
					
					List entityLinks = configDao.entityLinkManager.getEntityLinks("ARTIFACT", "TESTCASE");
					
					configDao.log.info("Total entity links to process: " + entityLinks.size());
					
					long startTime = System.nanoTime();
					
					for(Iterator it=entityLinks.iterator();it.hasNext();) {
					  EntityLink entityLink = (EntityLink) it.next();
					  
					  Long artifactId = entityLink.getEntityId();
					  Long testCaseId = entityLink.getLinkedEntityId();
					
					  Long artifactProject = artifactManager.getProjectIdByArtifactId(artifactId);
					  Long testCaseProject = configDao.entityLinkManager.getEntityIdByLinkedEntityId(testCaseId, "PROJECT", "TESTCASE");
					
					  if(!artifactProject.equals(testCaseProject)) {
						configDao.getHibernateTemplate().delete(entityLink);
					  }
					
					}
					
					long endTime = System.nanoTime();
					
					configDao.log.info("Total time taken: " + (endTime - startTime) + " nano seconds");
				
				}else if(step == 47) {
					//commit all baselines
					List baselines = configDao.baselineManager.getAll();
					
					configDao.log.info("Committing baselines: " + baselines.size());
					
					for(Iterator it=baselines.iterator();it.hasNext();) {
						Baseline baseline = (Baseline)it.next();
						
						baseline.setIsCommitted(true);
					}
					
					configDao.baselineManager.saveOrUpdateAll(baselines);
				
				}else if(step == 48) {
					configDao.migrateRequirementPlainTextHTMLText();
				
				}else if(step == 49) {
					
					//move requirement and test case counters of each project to the counter managers
					configDao.log.info("Migrating project entity counters to separate tables");
					
					List projects = configDao.projectManager.getAllProjects();
					
					for(Iterator it=projects.iterator();it.hasNext();) {
						Project project = (Project) it.next();
						Long id = project.getId();
						
						configDao.requirementCounterManager.create(id, project.getNoOfRequirements());
						configDao.testCaseCounterManager.create(id, project.getNoOfTestCases());
					}
					
				}else if(step==50) {
					configDao.migrateEmptyRequirementPlainTextHTML();
				}
				
				configDao.log.debug("Migration step " + step + " executed successfully");
				
				configDao.updateIfNotExists(SimpleConstants.LAST_MIGRATED_STEP, "", step + "");
			}
			
		}catch(Exception e) {
			String msg = "An error occurred while upgrading RMsis.<br/> Error : " + e.getMessage();
			throw new RMsisException(msg, e);
		}
		} catch(Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}
		
}
