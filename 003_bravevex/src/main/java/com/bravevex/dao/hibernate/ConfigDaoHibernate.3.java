package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.constants.UnitConstants;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.ChangeItem;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.Config;
import com.bravevex.rmsis.model.Filter;
import com.bravevex.rmsis.model.License;
import com.bravevex.rmsis.model.Preference;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementField;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.UserPreference;
import com.bravevex.rmsis.model.Workflow;
import com.bravevex.rmsis.model.base.TimestampableEntityImpl;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ChangeGroupManager;
import com.bravevex.service.ChangeItemManager;
import com.bravevex.service.CommentManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.DocumentManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.PreferenceManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectArtifactTypeManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.ReportingManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementHierarchyManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.ResourceTypeManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.RoleOperationManager;
import com.bravevex.service.TableColumnDisplayManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseCustomFieldManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseFieldOptionManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestCaseLogManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.stereotype.Repository;

/**
 * Hibernate-based access to configuration data: flag and unit lookups, the
 * PostgreSQL data migrations and the container warning reset.
 */
@Repository("configDao")
public class ConfigDaoHibernate extends BaseDaoHibernate<Config, Long> implements ConfigDao,ApplicationContextAware {
	@Autowired
	DataSource ds;
	@Autowired
	UserManager userManager;
	@Autowired
	ProjectManager projectManager;
	@Autowired
	LicenseManager licenseManager;
	@Autowired
	CategoryManager categoryManager;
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
	EntityTypeManager entityTypeManager;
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
	RequirementHierarchyManager requirementHierarchyManager;
	@Autowired
	ResourceTypeManager resourceTypeManager;
	@Autowired
	ChangeGroupManager changeGroupManager;
	@Autowired
	ProjectArtifactTypeManager projectArtifactTypeManager;
	@Autowired
	AttachmentManager attachmentManager;
	@Autowired
	DocumentManager documentManager;
	@Autowired
	RequirementUserVoteManager requirementUserVoteManager;
	@Autowired
	TestCycleTestCaseLogManager testCycleTestCaseLogManager;
	@Autowired
	TestCaseCustomFieldManager testCaseCustomFieldManager;

	private ApplicationContext ctx;

	@Override
	public boolean isBasicWorkflow(WorkflowManager workflowManager) {
		Long wfId = Util.getLong(getValueByName(SimpleConstants.WORKFLOW_ID));
		boolean basicWF = true;

		if(wfId != null){
			Workflow wf = (Workflow) workflowManager.get(wfId);
			if(wf != null && wf.getName().equals(SimpleConstants.ADVANCED_WORKFLOW)){
				basicWF = false;
			}
		}
		return basicWF;
	}

	@Override
	public boolean isRemoveCRLFFromCSV(){
		return Util.getBoolean(getValueByName(SimpleConstants.REMOVE_CRLF_FROM_CSV), false);
	}

	@Override
	public boolean isStatusComputeRulesInitialized() {
		return Util.getBoolean(getValueByName(SimpleConstants.STATUS_COMPUTE_RULES_INITIALIZED), false);
	}
	
	@Override
	public boolean isRetainRichTextOutputInCSV(){
		return Util.getBoolean(getValueByName(SimpleConstants.RETAIN_RICH_TEXT_OUTPUT_IN_CSV), false);
	}

	@Override
	public boolean isRequirementStateChangeEvents() {
		return Util.getBoolean(getValueByName(SimpleConstants.REQUIREMENT_STATE_CHANGE_EVENTS), false);
	}

	@Override
	public boolean isRequirementAttributeChangeEvents() {
		return Util.getBoolean(getValueByName(SimpleConstants.REQUIREMENT_ATTRIBUTE_CHANGE_EVENTS), false);
	}

	@Override
	public boolean isTestCaseStateChangeEvents() {
		return Util.getBoolean(getValueByName(SimpleConstants.TESTCASE_STATE_CHANGE_EVENTS), false);
	}

	@Override
	public boolean isTestCaseAttributeChangeEvents() {
		return Util.getBoolean(getValueByName(SimpleConstants.TESTCASE_ATTRIBUTE_CHANGE_EVENTS), false);
	}

	@Override
	public boolean isActiveDefaultNewUser() {
		return Util.getBoolean(getValueByName(SimpleConstants.IS_ACTIVE_DEFAULT_NEW_USER), true);
	}

	@Override
	public boolean isAutomaticallySyncJiraVersions() {
		return Util.getBoolean(getValueByName(SimpleConstants.AUTOMATICALLY_SYNC_JIRA_VERSIONS), true);
	}

	@Override
	public String getExportedJiraArtifactType() {
		return Util.getString(getValueByName(SimpleConstants.EXPORTED_JIRA_ARTIFACT_TYPE), SimpleConstants.REQUIREMENT_ARTIFACT_TYPE);
	}
	
	@Override
	public String getExportedJiraArtifactPrefix(){
		return Util.getString(getValueByName(SimpleConstants.EXPORTED_JIRA_ARTIFACT_PREFIX), "");
	}

	@Override
	public boolean isExportedJiraArtifactsInMultipleProjects() {
		return Util.getBoolean(getValueByName(SimpleConstants.EXPORT_REQS_TO_JIRA_ARTIFACTS_IN_MULTIPLE_PROJECTS), false);
	}

	@Override
	public String getEffortUnitConstant() {
		return Util.getString(getValueByName(SimpleConstants.EFFORT_UNIT_CONFIG), UnitConstants.DEFAULT_EFFORT_UNIT);
	}

	@Override
	public String getRequirementSizeUnitConstant() {
		return Util.getString(getValueByName(SimpleConstants.REQ_SIZE_UNIT_CONFIG), UnitConstants.DEFAULT_REQ_SIZE_UNIT);
	}

	@Override
	public String getEffortUnit() {
		return UnitConstants.getEffortUnit(getEffortUnitConstant());
	}

	@Override
	public String getRequirementSizeUnit() {
		return UnitConstants.getSizeUnit(getRequirementSizeUnitConstant());
	}

	@Override
	public TimeTracking getTimeTracking() throws RMsisException {
		String conf = this.getValueByName(SimpleConstants.TIME_TRACKING_CONFIG);
		return new TimeTracking(conf, getEffortUnitConstant());
	}	

	@Override
	public boolean isEnableBaselineDeletion() {
		return Util.getBoolean(getValueByName("IS_ENABLE_BASELINE_DELETION"), false);
	}	
	
	@Override
	public void executePostgresLicenseMigration() throws Exception {
		List licenses = getSessionFactory().getCurrentSession().createSQLQuery("select id, name from license")
														.addScalar("id", Hibernate.LONG)
														.addScalar("name", Hibernate.BLOB)
														.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
														.list();
		Map<Long, String> licenseMap = new HashMap<Long, String>();
		
		for(Object licenseObj : licenses){
			Map license = (Map) licenseObj;
			Long id = (Long) license.get("id");
			Blob licenseKey = (Blob) license.get("name");
			licenseMap.put(id, Util.blobToString(licenseKey));
		}
		
		List licenseList = licenseManager.getAll();
		
		if(!licenseList.isEmpty()){
			for(License license : (List<License>) licenseList){
				license.setKey((String) licenseMap.get(license.getId()));
			}
			saveOrUpdateAll(licenseList);
		}
	}

	public void executePostgresIndirectStorageMigration(RequirementManager requirementManager) throws Exception {
		String dbType = Util.getDatabaseType(ds, "mysql").toLowerCase();
		
		if(dbType.equals("postgresql")){
			HibernateTemplate ht = getHibernateTemplate();
			String[][] tablesColumnNames = new String[][]{
				{"change_item", "old_string", "new_string"},			
				{"comment", "text"},			
				{"filter", "filter_query"},			
				{"reporting", "column_name"},			
				{"requirement", "text", "description"},			
				{"requirement_field","text_value"},			
				{"test_case","description"},			
				{"test_case_field","text_value"},			
				{"baseline","description"},			
 				{"rmsis_config","description"},
 				{"project_release","description"},
 				{"requirement_source","description"}, 				
 				{"test_cycle","description"}, 				
  				{"workflow","description"},
			};
			
			for(String[] tableColumns : tablesColumnNames){
				String tableName = tableColumns[0];
				String query = "select id";
				
				for(int i = 1; i < tableColumns.length; i++){
					query += ", " + tableColumns[i];
				}
				
				query += " from " + tableName;
				SQLQuery q = getSessionFactory().getCurrentSession().createSQLQuery(query)
		                 										.addScalar("id", Hibernate.LONG);
	
				for(int i = 1; i < tableColumns.length; i++){
					q.addScalar(tableColumns[i], Hibernate.CLOB);
				}
				
				List entities = q.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).list();
				
				if(!entities.isEmpty()){
					List columnsMapList = new ArrayList();
					
					for(int i = 1; i < tableColumns.length; i++){
						String columnName = tableColumns[i];
						Map columnMap = new HashMap();
						
						for(Object entityObj : entities){
							Map entity = (Map) entityObj;
							Long id = (Long) entity.get("id");
							Clob clob = (Clob) entity.get(columnName);
							columnMap.put(id, Util.clobToString(clob));
						}
						columnsMapList.add(columnMap);
					}				
					
					Map columnMap = (Map) columnsMapList.get(0);
					
					if(tableName.equals("change_item")){
						List cis = changeItemManager.getAll();
						Map oldStringMap = (Map) columnsMapList.get(0);
						Map newStringMap = (Map) columnsMapList.get(1);
						
						for(ChangeItem ci: (List<ChangeItem>) cis){
							ci.setOldString((String) oldStringMap.get(ci.getId()));
							ci.setNewString((String) newStringMap.get(ci.getId()));
						}
						
						ht.saveOrUpdateAll(cis);
					}else if(tableName.equals("comment")){
						List comments = commentManager.getAll();
						
						for(Comment comment: (List<Comment>) comments){
							comment.setText((String) columnMap.get(comment.getId()));
						}
						
						ht.saveOrUpdateAll(comments);
					}else if(tableName.equals("filter")){
						List filters = filterManager.getAll();
						
						for(Filter filter: (List<Filter>) filters){
							filter.setFilterQuery((String) columnMap.get(filter.getId()));
						}
						
						ht.saveOrUpdateAll(filters);
					}else if(tableName.equals("reporting")){
						List rs = reportingManager.getAll();
						
						for(Reporting r: (List<Reporting>) rs){
							r.setColumns((String) columnMap.get(r.getId()));
						}
						
						ht.saveOrUpdateAll(rs);
					}else if(tableName.equals("requirement")){
						List reqs = requirementManager.getAll();
						Map textColumnMap = (Map) columnsMapList.get(0);
						Map descColumnMap = (Map) columnsMapList.get(1);
						
						for(Requirement req : (List<Requirement>) reqs){
							req.setText((String) textColumnMap.get(req.getId()));
							req.setDescription((String) descColumnMap.get(req.getId()));
						}
						
						ht.saveOrUpdateAll(reqs);
					}else if(tableName.equals("requirement_field")){
						List rfs = requirementFieldManager.getAll();
						
						for(RequirementField rf : (List<RequirementField>) rfs){
							rf.setTextValue((String) columnMap.get(rf.getId()));
						}
						
						ht.saveOrUpdateAll(rfs);
					}else if(tableName.equals("test_case")){
						List tcs = testCaseManager.getAll();
						for(TestCase tc : (List<TestCase>)tcs){
							tc.setDescription((String) columnMap.get(tc.getId()));
						}
						
						ht.saveOrUpdateAll(tcs);
					}else if(tableName.equals("test_case_field")){
						List tcfs = testCaseFieldManager.getAll();
						
						for(TestCaseField tcf : (List<TestCaseField>) tcfs){
							tcf.setTextValue((String) columnMap.get(tcf.getId()));
						}
						
						ht.saveOrUpdateAll(tcfs);
					}
					else if(tableName.equals("baseline")){
						List baselines = baselineManager.getAll();
						
						for(Baseline bl : (List<Baseline>) baselines){
							bl.setDescription((String) columnMap.get(bl.getId()));
						}
						
						ht.saveOrUpdateAll(baselines);
					}
					else if(tableName.equals("rmsis_config")){
						List cfgs = getAll();
						
						for(Config cfg : (List<Config>) cfgs){
							cfg.setDescription((String) columnMap.get(cfg.getId()));
						}
						
						ht.saveOrUpdateAll(cfgs);
					}else if(tableName.equals("project_release")){
						List releases = projectReleaseManager.getAll();
						
						for(ProjectRelease release : (List<ProjectRelease>) releases){
							release.setDescription((String) columnMap.get(release.getId()));
						}
						
						ht.saveOrUpdateAll(releases);
					}else if(tableName.equals("requirement_source")){
						List rss = requirementSourceManager.getAll();
						
						for(RequirementSource rs : (List<RequirementSource>) rss){
							rs.setDescription((String) columnMap.get(rs.getId()));
						}
						
						ht.saveOrUpdateAll(rss);
					}else if(tableName.equals("test_cycle")){
						List trs = testCycleManager.getAll();
						
						for(TestCycle tr : (List<TestCycle>) trs){
							tr.setDescription((String) columnMap.get(tr.getId()));
						}
						
						ht.saveOrUpdateAll(trs);
					}else if(tableName.equals("workflow")){
						WorkflowManager workflowManager = (WorkflowManager) ctx.getBean("workflowManager");
						List wfs = workflowManager.getAll();
						
						for(Workflow wf : (List<Workflow>) wfs){
							wf.setDescription((String) columnMap.get(wf.getId()));
						}
						
						ht.saveOrUpdateAll(wfs);
					}
				}
			}
			
			//set project sync date to null.
			List projects = projectManager.getAll();
			
			if(!projects.isEmpty()){
				for(Project project : (List<Project>) projects){
					project.setIssuesSyncDate(null);
				}
				
				ht.saveOrUpdateAll(projects);
				ht.flush();
			}
			
			//set createdAt date				
			List lists = new ArrayList();
			lists.add(attachmentManager.getAll());
			lists.add(attachmentTypeManager.getAll());
			lists.add(categoryManager.getAll());
			lists.add(criticalityManager.getAll());
			lists.add(customFieldManager.getAll());
			lists.add(documentManager.getAll());			
			lists.add(entityTypeManager.getAll());
			lists.add(feasibilityManager.getAll());
			lists.add(fieldOptionManager.getAll());
			lists.add(fieldTypeManager.getAll());
			lists.add(operationManager.getAll());
			lists.add(preferenceManager.getAll());
			lists.add(priorityManager.getAll());
			lists.add(releaseStatusManager.getAll());
			lists.add(requirementHierarchyManager.getAll());
			lists.add(requirementStatusManager.getAll());
			lists.add(technicalRiskManager.getAll());
			lists.add(testCaseCustomFieldManager.getAll());
			lists.add(testCaseStatusManager.getAll());

			lists.add(testCaseFieldOptionManager.getAll());
			WorkflowTransitionManager workflowTransitionManager = (WorkflowTransitionManager) ctx.getBean("workflowTransitionManager");
			lists.add(workflowTransitionManager.getAll());			
			lists.add(resourceTypeManager.getAll());				
			lists.add(tableColumnDisplayManager.getAll());
			lists.add(changeGroupManager.getAll());
			lists.add(entityLinkManager.getAll());
			lists.add(projectArtifactTypeManager.getAll());
			lists.add(requirementFieldManager.getAll());
			lists.add(requirementUserVoteManager.getAll());
			lists.add(getAll());
			lists.add(roleManager.getAll());
			lists.add(roleOperationManager.getAll());				
			lists.add(testCycleTestCaseLogManager.getAll());
			lists.add(userPreferenceManager.getAll());
			
			for(List list : (List<List>) lists){
				List tes = list;
				
				for(TimestampableEntityImpl te : (List<TimestampableEntityImpl>) tes){
					if(te.getCreatedAt() == null){
						te.setCreatedAt(new Date());
					}
				}
				
				ht.saveOrUpdateAll(tes);
			}
			ht.flush();
		}
	}

	@Override
	public void disableContainerWarning() {
		List users = userManager.getAll();
		List ups = userPreferenceManager.getByPreference("SHOW_CONTAINER_WARNING");
		Preference pr = preferenceManager.getByName("SHOW_CONTAINER_WARNING");
		Map userIdUPMap = new HashMap();
		
		for(UserPreference up : (List<UserPreference>) ups){
			userIdUPMap.put(up.getUserId(), up);
		}

		for(User user : (List<User>) users){
			UserPreference up = (UserPreference) userIdUPMap.get(user.getId());
			
			if(up == null){
				up = EntityFiller.fillUserPreference(null, user.getId(), pr.getId(), "false");
				ups.add(up);
			}else{
				up.setValue("false");
			}
		}
		
		if(!ups.isEmpty()){
			saveOrUpdateAll(ups);
		}
	}

}
