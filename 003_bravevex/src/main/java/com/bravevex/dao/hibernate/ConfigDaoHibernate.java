package com.bravevex.dao.hibernate;

import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.Config;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCaseField;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactPriorityManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.ArtifactTypeManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.BaselineEntityManager;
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
import com.bravevex.service.RequirementHierarchyManager;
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
import com.bravevex.service.TestCycleTestCaseLogManager;
import com.bravevex.service.TestStepFieldManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.UserPreferenceManager;
import com.bravevex.service.counter.ProjectRequirementCounterManager;
import com.bravevex.service.counter.ProjectTestCaseCounterManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/*
 * Allows developer to enter/read any kind of key-value based configuration parameters. 
 * 
 */
@Repository("configDao")
public class ConfigDaoHibernate extends BaseDaoHibernate  <Config, Long> implements ConfigDao, ApplicationContextAware {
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
	StatelessSessionFactory statelessSessionFactory;
    
    @Autowired
    ProjectRequirementCounterManager requirementCounterManager;
    
    @Autowired
    ProjectTestCaseCounterManager testCaseCounterManager;
    
    private ApplicationContext ctx; 

    public ConfigDaoHibernate() {
        super(Config.class);
    }
    
    @Override
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}

	/**
     * Creates a new config .
     * @param name Name of the parameter
     * @param description Description of the parameter
     * @param value Value of the parameter
     * @return Newly saved config object
     */
    @Override
    public Config create(String name, String description, String value) {
        Config conf = new Config();
        return update(conf, name, description, value);
    }
    
    
    /**
     * Creates a new config only if a config with the same name does not exist.
     * @param name Name of the parameter
     * @param description Description of the parameter
     * @param value Value of the parameter
     * @return Newly saved or existing Config object.
     */
    @Override
	public Config createIfNotExists(String name, String description, String value) {
    	Config conf = getByName(name);
    	if(conf == null)
    		return create(name, description, value);
    	
    	return conf;
    }
    
    /**
     * If the requested config with the given name exists it'll update it else creates a new one.
     */
    @Override
    public Config updateIfNotExists(String name, String description, String value) {
		try{
			Config conf = getByName(name);
			if(conf == null)
				return create(name, description, value);
			
			return update(conf, name, description, value);
		}catch(Exception e){
			e.printStackTrace();
		}
    	
    	return null;
    }
    
    /**
     * Update an existing config. 
     * @param conf Config object to be updated
     * @param name Name of the parameter
     * @param description Description of the parameter
     * @param value Value of the parameter
     * @return Updated config object
     */
    public Config update(Config conf, String name, String description, String value) {
        conf.setName(name);
        conf.setDescription(description);
    	conf.setValue(value);
    	
    	conf = (Config) save(conf);
    	return conf;
    }

    /**
     * Gets config by parameter name
     * @param name (of the parameter)
     * @return config object associated with given name (null if no config associated)
     */
    @Override
    public Config getByName(String name) {
        List<Config> configs = getHibernateTemplate().find("from Config conf where conf.name = ?" , name);
        if(!configs.isEmpty()){
        	return configs.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * Gets config value by parameter name
     * @param name (of the parameter)
     * @return config value associated with given name (null if no config associated)
     */
    @Override
    public String getValueByName(String name) {
        Config config = getByName(name);
        if(config != null){
        	return config.getValue();
        }else{
        	return null;
        }
    }
    
    /**
     * Deletes config by parameter name
     * @param name (of the parameter)
     */
    @Override
    public void removeByName(String name) {
    	Config config = getByName(name);
        getHibernateTemplate().delete(config);
    }
    
    /**
     * Gets the migration step that was last executed successfully.
     * @return Integer value of the last executed step (0 if none).
     */
    private Integer getLastMigratedStep()
    {
    	Config conf = getByName(SimpleConstants.LAST_MIGRATED_STEP);
    	if(conf != null){
    		return Integer.parseInt(conf.getValue());    		
    	}
    	
    	return 0;
    } 
    
    /**
     * Gets the migration step without license check that was last executed successfully.
     * @return Integer value of the last executed step (0 if none).
     */
    @Override
    public Integer getLastMigratedStepWithoutLicenseCheck() {
    	Config conf = getByName(SimpleConstants.LAST_MIGRATED_STEP_WITHOUT_LICENSE_CHECK);
    	if(conf != null){
    		return Integer.parseInt(conf.getValue());    		
    	}
    	
    	return 0;
    }
    
    /**
     * Gets the post migration step that was last executed successfully.
     * @return Integer value of the last executed step (0 if none).
     */
    public Integer getLastPostMigratedStep() {
    	Config conf = getByName(SimpleConstants.LAST_POST_MIGRATED_STEP);
    	if(conf != null){
    		return Integer.parseInt(conf.getValue());    		
    	}
    	
    	return 0;
    }
    
    /**
     * Gets the last rmsis version number.
     * Default value is 0.4 if the config parameter doesn't exists.
     */
    @Override
    public String getLastRMsisVersion(){
    	Config conf = getByName(SimpleConstants.LAST_RMSIS_VERSION);
    	if(conf != null){
    		return conf.getValue();    		
    	}
    	
    	return "0.4";
    }
    
    /**
     * Gets the last rmsis build number.
     * Default value is 1 if the config parameter doesn't exists.
     */
    @Override
    public int getLastRMsisBuild(){
    	Config conf = getByName(SimpleConstants.LAST_RMSIS_BUILD);
    	if(conf != null){
    		return Integer.parseInt(conf.getValue());    		
    	}
    	
    	return 1;
    }
    
    /**
     * Execution of each migration step/subStep to be controlled through separate config parameter
     * Data migration steps are to be skipped if they have already been executed through previous runs of migrateData function
     */
    @Override
    @Transactional(isolation=Isolation.DEFAULT, propagation=Propagation.REQUIRED, rollbackForClassName = "java.lang.Exception")
    public void migrateData(RequirementManager requirementManager, ArtifactManager artifactManager, JiraSync jiraSync) throws Exception {
    	if(getLastMigratedStep() < 25) {
    		migrateRequirementPlainTextHTMLText();
    		createIfNotExists(SimpleConstants.LAST_MIGRATED_STEP, "Step of migration process that was last executed successfully", "25");
    	}

    	if(getLastMigratedStep() < 27) {
    		migrateRequirementDescriptionToPlainText();
    		migrateTestCaseCustomFieldDescriptionToPlainText();
    		createIfNotExists(SimpleConstants.LAST_MIGRATED_STEP, "Step of migration process that was last executed successfully", "27");
    	}
    	
       	if(getLastMigratedStep() < 29) {
    		migrateEmptyRequirementPlainTextHTML();    		
    		createIfNotExists(SimpleConstants.LAST_MIGRATED_STEP, "Step of migration process that was last executed successfully", "29");
    	}
    	
       	if(getLastMigratedStep() < 30) { // check if any migration step for this release is yet to be executed.
        	createIfNotExists(SimpleConstants.LAST_RMSIS_VERSION, "Last rmsis version number that was used successfully", "4.5");
        	createIfNotExists(SimpleConstants.LAST_RMSIS_BUILD, "Last rmsis build number that was used successfully", "12");
        }
    }    
    
    //Populate NULL plain text fields with text fields.
    private void migrateEmptyRequirementPlainTextHTML() throws RMsisException {
    	statelessSessionFactory.getSession().beginTransaction();
    	
		try{
			Criteria criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
			criteria.add(Restrictions.isNull("plainText"));
			criteria.setProjection(Projections.rowCount());
			
			Long totalCount = (Long) criteria.uniqueResult();
			int jump = 50, skip = 0;
			
			log.debug("Total Number of requirement rows to update: " + totalCount);
			
			for (int i=0; i < totalCount; i = i + jump)  {
				Query query = null;
				criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
				criteria.setProjection( 
		           Projections.projectionList().add( Projections.property("id") ).add( Projections.property("text") ));				
				criteria.add(Restrictions.isNull("plainText"));
				// updated rows no longer match, so only the failed ones are skipped
				criteria.setFirstResult(skip);
				criteria.setMaxResults(jump);
				criteria.addOrder(Order.asc("id"));
				List objectList = criteria.list();		
				for (Object obj : objectList) {
					Object[] row = (Object[]) obj;
				    query = statelessSessionFactory.getSession().createQuery("UPDATE Requirement r SET r.plainText = :text, r.htmlText = :text WHERE r.id = :id");
				    query.setParameter("text", row[1]);
				    query.setParameter("id", row[0]);
				    try {
						query.executeUpdate();
					} catch (Exception e) {
						skip++;
						log.error("Error converting to plain text ID: " + row[0]);
						log.error(e.getMessage(), e);
						log.error("-- TEXT BEGIN --");
						log.error(row[1]);
						log.error("-- TEXT END  ---");
					}
				}
				log.debug("Number of requirements updated: " + (i+jump));				
	      	}
		} catch(Exception e){
			log.error("Error updating requirements plain and html text fields", e);
			statelessSessionFactory.getSession().getTransaction().rollback();
		    statelessSessionFactory.closeSession();
			throw new RMsisException(e.getMessage(), e);
		}
		
		statelessSessionFactory.getSession().getTransaction().commit();
	 	statelessSessionFactory.closeSession();
      	log.debug("Requirements updated ...");
    }
    
    //Copy text fields into plain text fields.
    private void migrateRequirementPlainTextHTMLText() throws RMsisException {
		statelessSessionFactory.getSession().beginTransaction();
    	
		try{
			Criteria criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
			criteria.setProjection(Projections.rowCount());
			
			Long totalCount = (Long) criteria.uniqueResult();
			int jump = 50;
			
			log.debug("Total Number of requirement rows to update: " + totalCount);	
			
			for (int i=0; i < totalCount; i = i + jump)  {
				Query query = null;
				criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
				criteria.setProjection( 
		           Projections.projectionList().add( Projections.property("id") ).add( Projections.property("text")));				
				criteria.setFirstResult(i);
				criteria.setMaxResults(jump);
				criteria.addOrder(Order.asc("id"));
				List objectList = criteria.list();		
				for (Object obj : objectList) {
					Object[] row = (Object[]) obj;
				    query = statelessSessionFactory.getSession().createQuery("UPDATE Requirement r SET r.plainText = :text, r.htmlText = :text WHERE r.id = :id");
				    query.setParameter("text", row[1]);
				    query.setParameter("id", row[0]);
				    try {
						query.executeUpdate();
					} catch (Exception e) {
						log.error("Error converting to plain text ID: " + row[0]);
						log.error(e.getMessage(), e);
						log.error("-- TEXT BEGIN --");
						log.error(row[1]);
						log.error("-- TEXT END  ---");
					}
				}
				log.debug("Number of requirements updated: " + (i+jump));				
	      	}
		} catch(Exception e){
			log.error("Error updating requirements plain and html text fields", e);
			statelessSessionFactory.getSession().getTransaction().rollback();
		    statelessSessionFactory.closeSession();
			throw new RMsisException(e.getMessage(), e);
		}
		
		statelessSessionFactory.getSession().getTransaction().commit();
	 	statelessSessionFactory.closeSession();
      	log.debug("Requirements updated ...");
	}
    
    public void migrateRequirementDescriptionToPlainText() throws RMsisException {
		statelessSessionFactory.getSession().beginTransaction();
    	
		try{
			Criteria criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
			criteria.add(Restrictions.isNotNull("description"));
			criteria.add(Restrictions.eq("remove", false));
			criteria.setProjection(Projections.rowCount());
			
			Long totalCount = (Long) criteria.uniqueResult();
			int jump = 50;
			
			log.debug("Total Number of Requirement Rows to update: " + totalCount);	
			
			for (int i=0; i < totalCount; i = i + jump)  {
				Query query = null;
				criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
				criteria.add(Restrictions.isNotNull("description"));
				criteria.add(Restrictions.eq("remove", false));
				criteria.setProjection( Projections.projectionList().add( Projections.property("id") ).add( Projections.property("description") ));				
				criteria.setFirstResult(i);
				criteria.setMaxResults(jump);
				List objectList = criteria.list();		
				for (Object obj : objectList) {
					Object[] row = (Object[]) obj;
				    query = statelessSessionFactory.getSession().createQuery("UPDATE Requirement r SET r.plainDescription = :desc WHERE r.id = :id");
				    query.setParameter("desc", Util.getHTMLToPlainText((String) row[1]));
				    query.setParameter("id", row[0]);
				    try {
						query.executeUpdate();
					} catch (Exception e) {
						log.error("Error converting to plain text ID: " + row[0]);
						log.error("-- DESCRIPTION BEGIN --");
						log.error(row[1]);
						log.error("--  DESCRIPTION END  --");
					}
				}
				log.debug("Number of requirements updated: " + (i+jump));				
	      	}
		} catch(Exception e){
			log.error("Error updating requirements rte field", e);
			statelessSessionFactory.getSession().getTransaction().rollback();
		    statelessSessionFactory.closeSession();
			throw new RMsisException(e.getMessage(), e);
		}
		
		statelessSessionFactory.getSession().getTransaction().commit();
	 	statelessSessionFactory.closeSession();
      	log.debug("Requirements updated ...");
    } 
    
    public void migrateTestCaseCustomFieldDescriptionToPlainText() throws RMsisException {
		statelessSessionFactory.getSession().beginTransaction();
    	
		try{
			Criteria criteria = statelessSessionFactory.getSession().createCriteria(TestCaseField.class);
			criteria.createAlias("field", "f").createAlias("f.entityType", "et").createAlias("f.fieldType", "ft").add(
					Restrictions.conjunction().add(
							Restrictions.eq("et.name", "TESTCASE")
							).add(
							Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)
						));			
			criteria.add(Restrictions.isNotNull("textValue"));
			criteria.setProjection(Projections.rowCount());
			
			Long totalCount = (Long) criteria.uniqueResult();
			int jump = 50;
			
			log.debug("Total Number of TestCaseField Rows to update: " + totalCount);	
			
			for (int i=0; i < totalCount; i = i + jump)  {
				Query query = null;
				criteria = statelessSessionFactory.getSession().createCriteria(TestCaseField.class);
				criteria.createAlias("field", "f").createAlias("f.entityType", "et").createAlias("f.fieldType", "ft").add(
						Restrictions.conjunction().add(
								Restrictions.eq("et.name", "TESTCASE")
								).add(
								Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)
							));
				criteria.add(Restrictions.isNotNull("textValue"));
				criteria.setProjection( Projections.projectionList().add( Projections.property("id") ).add( Projections.property("textValue") ));				
				criteria.setFirstResult(i);
				criteria.setMaxResults(jump);
				List objectList = criteria.list();		
				for (Object obj : objectList) {
					Object[] row = (Object[]) obj;
				    query = statelessSessionFactory.getSession().createQuery("UPDATE TestCaseField tcf SET tcf.plainTextValue = :desc WHERE tcf.id = :id");
				    query.setParameter("desc", Util.getHTMLToPlainText((String) row[1]));
				    query.setParameter("id", row[0]);
				    try {
						query.executeUpdate();
					} catch (Exception e) {
						log.error("Error converting to plain text ID: " + row[0]);
						log.error("-- DESCRIPTION BEGIN --");
						log.error(row[1]);
						log.error("--  DESCRIPTION END  --");
					}
				}
				log.debug("Number of test case custom fields updated: " + (i+jump));				
	      	}
		} catch(Exception e){
			log.error("Error updating test case fields rte field", e);
			statelessSessionFactory.getSession().getTransaction().rollback();
		    statelessSessionFactory.closeSession();
			throw new RMsisException(e.getMessage(), e);
		}
		
		statelessSessionFactory.getSession().getTransaction().commit();
	 	statelessSessionFactory.closeSession();
      	log.debug("TestCaseFields updated ...");
    }

    
}
