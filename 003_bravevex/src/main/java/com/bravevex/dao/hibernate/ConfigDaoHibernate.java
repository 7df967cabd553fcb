/*
 * Stores and reads named key/value settings in the Config table, and runs the numbered data
 * upgrade that moves older schemas forward. Every lookup goes through getByName, which takes the
 * first Config row with a matching name; the typed getters wrap getValueByName and supply a
 * default when the key is absent. migrateData runs each step after the number stored under
 * LAST_MIGRATED_STEP, up to MAX_MIGRATED_STEP, inside one Spring transaction, and records each
 * finished step so that a later call resumes after it. postMigrateData works the same way under
 * LAST_POST_MIGRATED_STEP to add unique constraints; migration step 31 resets that counter to 0
 * after removing the duplicate rows. The plain-text conversion helpers each run in their own
 * transaction on a stateless session.
 */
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
import com.bravevex.MyPropertyPlaceholderConfigurer;
import com.bravevex.UserStatus;
import com.bravevex.jira.util.JiraUtil;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.EntityFiller;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.QueryConstants;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.constants.UnitConstants;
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
import com.bravevex.rmsis.model.Criticality;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.EntityField;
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
import com.bravevex.rmsis.model.Reporting;
import com.bravevex.rmsis.model.RequirementBaseline;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementField;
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
import com.bravevex.rmsis.model.TestCaseFieldOption;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestCase;
import com.bravevex.rmsis.model.TestCycleTestCaseLog;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStepField;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.UserPreference;
import com.bravevex.rmsis.model.Workflow;
import com.bravevex.rmsis.model.WorkflowTransition;
import com.bravevex.rmsis.model.base.ExternalEntity;
import com.bravevex.rmsis.model.base.NameUniqueSoftDeletableEntityImpl;
import com.bravevex.rmsis.model.base.TimestampableEntityImpl;
import com.bravevex.rmsis.model.base.UniqueSoftDeletableEntity;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.EntityFieldManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.BeansException;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

/*
 * Allows developer to enter/read any kind of key-value based configuration parameters. 
 * 
 */
@Repository("configDao")
public class ConfigDaoHibernate extends BaseDaoHibernate  <Config, Long> implements ConfigDao, ApplicationContextAware {
	/**
	 * JDBC source for the places where SQL runs outside the Hibernate session: the project version
	 * reset of migration step 1, the constraint DDL of postMigrateData, and the database type
	 * checks done through Util.getDatabaseType.
	 */
	@Autowired
	DataSource ds;
	
	/**
	 * Supplies fill, which builds the BaselineEntity rows of migration step 2 from an entity, its
	 * type id, the linked entity and its type id, and a baseline id.
	 */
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
	
	/**
	 * Most of the permission steps go through this manager, either with createIfNotExists for a
	 * single role and operation pair or with copyOrganizationLevelRoleAndOperations, which copies
	 * a whole role into an organization.
	 */
	@Autowired
	RoleOperationManager roleOperationManager;
	
	@Autowired
	OrganizationManager organizationManager;
	
	/**
	 * Its fill method creates the RequirementBaseline rows of step 2 from requirement id, unique
	 * id, baseline id, left, right, level and effort, in that argument order.
	 */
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
	
	/**
	 * Injected request, passed to Util.getSystemCode when step 5 recomputes license passcodes, so
	 * the passcodes depend on whatever request this resolves to while the migration runs.
	 */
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
	
	/**
	 * Used only by steps 43 and 44, which create an artifact sync status for every project and
	 * later reset that status to time zero.
	 */
	@Autowired
    RMsisSyncStatusManager rmsisSyncStatusManager;
    
    /**
     * Gives the stateless session used by the plain-text conversion helpers. Each helper begins a
     * transaction on the session it gets from here, then commits or rolls back and closes it
     * through this factory when it finishes.
     */
    @Autowired 
	StatelessSessionFactory statelessSessionFactory;
    
    /**
     * Receives the per-project requirement counter in step 49, which copies it from
     * Project.getNoOfRequirements.
     */
    @Autowired
    ProjectRequirementCounterManager requirementCounterManager;
    
    @Autowired
    ProjectTestCaseCounterManager testCaseCounterManager;
    
    /**
     * Application context kept from setApplicationContext. The workflow managers and the property
     * configurer are fetched from it by bean name at the point of use rather than being autowired.
     */
    private ApplicationContext ctx; 

    /**
     * Binds the generic base DAO to Config, so that the inherited getAll and save work on Config
     * rows. The inherited saveOrUpdateAll, however, receives lists of many other entity types
     * throughout the migration.
     */
    public ConfigDaoHibernate() {
        super(Config.class);
    }
    
    /**
     * Called by Spring because the class implements ApplicationContextAware. The stored context is
     * what the later getBean calls depend on, so this has to run before migrateData or the
     * postgresql migration reach those calls.
     */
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
        // A new Config goes through update, so create and update share one save path. This method
        // does not look for an existing row with the same name; createIfNotExists adds that check.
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
    	// The lookup comes first. An existing row is returned unchanged, which keeps its stored
    	// description and value even when the arguments differ from them.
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
		// An upsert despite the name: a missing name is created, and an existing row has all three
		// fields overwritten. The step markers of migrateData and postMigrateData are written
		// through this method.
		try{
			Config conf = getByName(name);
			if(conf == null)
				return create(name, description, value);
			
			return update(conf, name, description, value);
		}catch(Exception e){
			// Any exception is printed and swallowed, and the method falls through to return null
			// instead of throwing to the caller.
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
        // All three fields are overwritten on the given object before it is passed to the
        // inherited save. The method returns whatever that save returns.
        conf.setName(name);
        conf.setDescription(description);
    	conf.setValue(value);
    	
    	conf = save(conf);
    	return conf;
    }

    /**
     * Gets config by parameter name
     * @param name (of the parameter)
     * @return config object associated with given name (null if no config associated)
     */
    @Override
    public Config getByName(String name) {
        // HQL with a positional parameter. When several rows share a name, the first one the query
        // returns is used, and the query has no ordering. Migration step 31 deletes such
        // duplicates and keeps the most recently updated row.
        List<Config> configs = (List<Config>) getHibernateTemplate().find("from Config conf where conf.name = ?" , name);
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
        // A missing row and a row whose value is null both give null here. The typed getters below
        // pass that null to Util together with their own default.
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
    	// Deletes whatever getByName finds for the name, which is the first matching row.
    	Config config = getByName(name);
        getHibernateTemplate().delete(config);
    }
    
    /**
     * Gets the migration step that was last executed successfully.
     * @return Integer value of the last executed step (0 if none).
     */
    private Integer getLastMigratedStep()
    {
    	// A missing key means no step has run yet, so migrateData starts at step 1. A stored value
    	// that is not an integer makes Integer.parseInt throw NumberFormatException.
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
    	// Same rule as getLastMigratedStep, but read from its own key, separate from
    	// LAST_MIGRATED_STEP: 0 when the key is absent, and NumberFormatException for a
    	// non-numeric value.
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
    	// postMigrateData starts at this value plus one. Step 31 of migrateData writes 0 here, so
    	// every constraint step runs again after the duplicate cleanup.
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
    	// Returns the stored string without parsing it, or the literal "0.4" when no row exists.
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
    	// Parsed as an int. With no row the result is 1, and a non-numeric value throws
    	// NumberFormatException.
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
		// Resumes after the last recorded step. For example, a stored value of 30 with a maximum
		// of 50 runs steps 31 to 50. When the stored step already equals the maximum, the loop
		// body does not run at all.
		Integer fromStep = getLastMigratedStep().intValue() + 1;
		Integer toStep = SimpleConstants.MAX_MIGRATED_STEP;
		
		// The current session of the Spring transaction opened by the annotation. The native SQL
		// reads of the steps run through it, while the entity writes go through the template in
		// the same transaction.
		SessionFactory sf = getSessionFactory();
		Session session = sf.getCurrentSession();
		
		// The postgresql text-column rewrite runs before the loop, and only when this run starts
		// below POSTGRES_MIGRATION_STEP. That method checks the database type itself and does
		// nothing on other databases.
		if(fromStep < SimpleConstants.POSTGRES_MIGRATION_STEP) {
			executePostgresIndirectStorageMigration(requirementManager);
		}
		
		try {
			// Stacks used only by the hierarchy walk of step 4, where they are created anew for
			// every latest baseline.
			Stack parentIdStack, orderStack;
			
			// Each step is a branch on its number. Numbers that have no branch, such as 3 or 11,
			// run nothing but are still recorded as done by the update at the end of the loop
			// body.
			for(int step=fromStep;step<=toStep;step++) {
				log.debug("Executing migration step " + step);
				
				if(step==1) {
					// Step 1 runs on a connection taken directly from ds rather than on the
					// session. It sets version to 0 on every project row in one update.
					Connection conn = ds.getConnection();
					Statement stmt = conn.createStatement();
					
					log.debug("update project set version = 0");
					stmt.executeUpdate("update project set version = 0");
					stmt.close();
					conn.close();
					
					log.debug("Migration step 1 executed");
					
				}else if(step==2) { //migrate baselines
					// Step 2 builds baselines. Each project gets a baseline named Latest. Each
					// requirement then gets a RequirementBaseline row: unplanned ones at 0/0/0,
					// planned ones with nested-set left and right values. Links to releases,
					// categories, artifacts, attachments and comments become BaselineEntity rows
					// in that baseline.
					List projects = projectManager.getAllProjects();


					Baseline b;
					Project pr;
					// Maps project id to new baseline id. The template's save assigns the
					// generated id at once, so b.getId() can be stored here before the projects
					// themselves are saved.
					Map projectBaselineMap = new HashMap();

					for(Iterator it=projects.iterator(); it.hasNext();) {
						pr = (Project)it.next();
						b = new Baseline();
						b.setName("Latest");
						b.setDescription("Latest Baseline for this project");
						b.setIsLatest(true);
						b.setProjectId(pr.getId());

						getHibernateTemplate().save(b);

						// A null remove flag is normalised to false and a null requirement count
						// to 0 while the project is in hand. saveOrUpdateAll below writes these
						// changes together.
						if(pr.getRemove()==null) pr.setRemove(false);

						if(pr.getNoOfRequirements()==null) {
							pr.setNoOfRequirements(0L);
						}

						projectBaselineMap.put(pr.getId(), b.getId());
					}

					projectManager.saveOrUpdateAll(projects);
					// Maps entity type name to id for every BaselineEntity built below. The names
					// looked up are REQUIREMENT, RELEASE, PROJECT, CATEGORY, ARTIFACT, ATTACHMENT
					// and COMMENT.
					Map etMap = entityTypeManager.getNameIdHash();

					List bes = new ArrayList();
					// Maps requirement id to baseline id across all projects. Both the unplanned
					// and the planned loop fill it, and the link loops and the dependency pass
					// after them read it.
					Map reqBaselineMap = new HashMap();

					for(Iterator it=projects.iterator(); it.hasNext();) {
						Project project = (Project) it.next();
						Long projectId = project.getId();
						Long baselineId = (Long)projectBaselineMap.get(projectId);

						List urbs = new ArrayList();

						// Unplanned requirements have no place in the tree. Each gets a
						// RequirementBaseline with left, right and level all 0 and its estimated
						// effort, which can still be null here, unlike in the planned loop.
						List ureqs = session.createSQLQuery("select id, unique_id, estimated_effort from requirement where is_planned=:isPlanned and project_id=:projectId")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("unique_id", StandardBasicTypes.LONG)
							.addScalar("estimated_effort", StandardBasicTypes.DOUBLE)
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
							urbs.add(requirementBaselineManager.fill(id, uniqueId, baselineId, 0, 0, 0, effort));
						}

						// Saved per project before the planned rows are read, so the unplanned
						// rows are written even when the project has no planned requirements.
						requirementBaselineManager.saveOrUpdateAll(urbs);

						// Planned requirements form a chain through previous_requirement_id. Level
						// and release are read as well, for the ordering and for the release links
						// below.
						List reqs = session.createSQLQuery("select id, unique_id, estimated_effort, level, previous_requirement_id, parent_requirement_id, project_release_id from requirement where is_planned=:isPlanned and project_id=:projectId")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("unique_id", StandardBasicTypes.LONG)
							.addScalar("estimated_effort", StandardBasicTypes.DOUBLE)
							.addScalar("level", StandardBasicTypes.INTEGER)
							.addScalar("previous_requirement_id", StandardBasicTypes.LONG)
							.addScalar("parent_requirement_id", StandardBasicTypes.LONG)
							.addScalar("project_release_id", StandardBasicTypes.LONG)
							.setParameter("isPlanned", true)
							.setParameter("projectId", projectId)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();

						Map reqHash = new HashMap();

						for(Object row : reqs) {
							Map req = (Map) row;
							Long id = (Long)req.get("id");
							Long prevReqId = (Long)req.get("previous_requirement_id");

							reqBaselineMap.put(id, baselineId);
							if(prevReqId==null) prevReqId = 0l;

							// Keyed by predecessor, so reqHash.get(x) is the requirement that
							// follows x. A null predecessor becomes 0, which marks the head of the
							// chain. When two rows name the same predecessor, only the last one
							// read stays in the map.
							reqHash.put(prevReqId, req);
						}

						Long id = 0l;
						Long uniqueId = null;
						List orderedList = new ArrayList();
						Map req = null;

						// Follows the chain from key 0: the head, then the row naming the head as
						// its predecessor, and so on. A requirement whose predecessor is never
						// reached on this walk is left out of orderedList and gets no
						// RequirementBaseline.
						while(reqHash.get(id)!=null) {
							req = (Map) reqHash.get(id);
							orderedList.add(req);
							id = (Long)req.get("id");
						}

						// prevLeft and prevRight are the last nested-set numbers handed out, and
						// prevLevel is the last level seen. rbstack holds the open ancestors,
						// whose right value is set only when the walk climbs back above them.
						Integer prevLeft = 0;
						Integer prevRight = 0;
						Integer prevLevel = 0;
						List rbstack = new ArrayList();
						List rbs = new ArrayList();
						RequirementBaseline prb = null;

						for(Object row : orderedList) {
							Map req1 = (Map) row;
							id = (Long)req1.get("id");
							uniqueId = (Long)req1.get("unique_id");
							Integer level = (Integer)req1.get("level");
							// A missing level counts as root level 0, and a missing effort counts
							// as 0, so the fill calls below always get numbers.
							if(level==null) level = 0;

							Double effort = (Double)req1.get("estimated_effort");
							if(effort==null) effort = 0d;

							// Sibling at the same level: its left is one past the previous right,
							// and its right is one after that. Starting from 0/0 at level 0, a
							// first root gets (1,2) and the next root gets (3,4).
							if(level.equals(prevLevel)) {
								prevLeft = prevRight + 1;
								prevRight = prevRight + 2;

								RequirementBaseline rb = requirementBaselineManager.fill(id, uniqueId, baselineId, prevLeft, prevRight, level, effort);
								rbs.add(rb);
								prb = rb;	
							}else if(level==prevLevel+1){
								//parent
								prevLeft = prevLeft + 1;
								// One level deeper, together with the increment above: left
								// becomes the previous left plus one, and right becomes left plus
								// one. After a root at (1,2), its first child gets (2,3) and the
								// root stays open. A second child at the same level then gets
								// (4,5).
								prevRight = prevLeft + 1;
								prevLevel = level;

								RequirementBaseline rb = requirementBaselineManager.fill(id, uniqueId, baselineId, prevLeft, prevRight, level, effort);
								rbs.add(rb);

								// The node being left becomes an open ancestor on rbstack. prb is
								// null only before the first node of the project.
								if(prb!=null) {
									rbstack.add(prb);	
								}
								prb = rb;
							}else if(level < prevLevel) {
								// Climbing by levelDiff levels pops that many ancestors from the
								// end of rbstack and gives each the next right number. A climb
								// larger than the stack holds pops nothing. Example: root (1,2),
								// children (2,3) and (4,5), then a new root at level 0: the root
								// gets right 6.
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

								// The node after a climb starts one past the right just given to
								// the closed ancestor. Continuing the example, the new root gets
								// (7,8), so the first root spans 1 to 6 around its two children. A
								// row more than one level below its predecessor matches none of
								// these branches and gets no row.
								prevRight = prevRight + 1;
								prevLeft = prevRight;
								prevRight = prevRight + 1;

								RequirementBaseline rb = requirementBaselineManager.fill(id, uniqueId, baselineId, prevLeft, prevRight, level, effort);
								rbs.add(rb);

								prb = rb;
								prevLevel = level;	
							}

							// A planned requirement with a release also gets a REQUIREMENT to
							// RELEASE BaselineEntity in this project's Latest baseline.
							Long releaseId = (Long)req1.get("project_release_id");
							if(releaseId!=null) {
								bes.add(baselineEntityManager.fill(id, (Long)etMap.get("REQUIREMENT"), releaseId, (Long)etMap.get("RELEASE"), baselineId, null));
							}

						}

						// The nested-set rows are saved per project. The BaselineEntity rows are
						// collected for all projects in bes and saved once, after the link tables
						// have been read.
						requirementBaselineManager.saveOrUpdateAll(rbs);
					}

					// Release, category and artifact rows are tied to their project through
					// projectBaselineMap. The requirement-side links below use reqBaselineMap, so
					// a requirement not seen in the loops above gets a null baseline id.
					List releases = session.createSQLQuery("select id, project_id from project_release")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("project_id", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();

					for(Object row : releases) {
						Map release = (Map) row;
						Long releaseId = (Long)release.get("id");
						Long projectId = (Long)release.get("project_id");

						if(releaseId!=null && projectId!=null) bes.add(baselineEntityManager.fill(projectId, (Long)etMap.get("PROJECT"), releaseId, (Long)etMap.get("RELEASE"), (Long)projectBaselineMap.get(projectId), null));
						
					}

					// Requirement to category links come from the join table; a row with a null id
					// on either side is skipped.
					List rcs = session.createSQLQuery("select requirement_id, category_id from requirement_category")
							.addScalar("requirement_id", StandardBasicTypes.LONG)
							.addScalar("category_id", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object row : rcs) {
						Map rc = (Map) row;
						Long reqId = (Long)rc.get("requirement_id");
						Long categoryId = (Long)rc.get("category_id");
						if(reqId!=null && categoryId!=null) bes.add(baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), categoryId, (Long)etMap.get("CATEGORY"), (Long)reqBaselineMap.get(reqId), null));
					}

					List cats = session.createSQLQuery("select id, project_id from category")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("project_id", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object row : cats) {
						Map c = (Map) row;
						Long catId = (Long)c.get("id");
						Long projectId = (Long)c.get("project_id");

						if(catId!=null && projectId!=null) bes.add(baselineEntityManager.fill(projectId, (Long)etMap.get("PROJECT"), catId, (Long)etMap.get("CATEGORY"), (Long)projectBaselineMap.get(projectId), null));
					}

					List ras = session.createSQLQuery("select requirement_id, artifact_id from requirement_artifact")
							.addScalar("requirement_id", StandardBasicTypes.LONG)
							.addScalar("artifact_id", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object row : ras) {
						Map ra = (Map) row;
						Long reqId = (Long)ra.get("requirement_id");
						Long artifactId = (Long)ra.get("artifact_id");
						if(reqId!=null && artifactId!=null) bes.add(baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), artifactId, (Long)etMap.get("ARTIFACT"), (Long)reqBaselineMap.get(reqId), null));
					}

					List artifacts = session.createSQLQuery("select id, project_id from artifact")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("project_id", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object row : artifacts) {
						Map a = (Map) row;
						Long artifactId = (Long)a.get("id");
						Long projectId = (Long)a.get("project_id");
						if(artifactId!=null && projectId!=null) bes.add(baselineEntityManager.fill(projectId, (Long)etMap.get("PROJECT"), artifactId, (Long)etMap.get("ARTIFACT"), (Long)projectBaselineMap.get(projectId), null));
					}

					// Attachments and comments are linked from their requirement, in that
					// requirement's baseline.
					List attachments = session.createSQLQuery("select id, requirement_id from attachment")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("requirement_id", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object row : attachments) {
						Map a = (Map) row;
						Long attachmentId = (Long)a.get("id");
						Long reqId = (Long)a.get("requirement_id");
						if(attachmentId!=null && reqId!=null) bes.add(baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), attachmentId, (Long)etMap.get("ATTACHMENT"), (Long)reqBaselineMap.get(reqId), null));
					}

					List comments = session.createSQLQuery("select id, requirement_id from comment")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("requirement_id", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					for(Object row : comments) {
						Map c = (Map) row;
						Long commentId = (Long)c.get("id");
						Long reqId = (Long)c.get("requirement_id");
						if(commentId!=null && reqId!=null) bes.add(baselineEntityManager.fill(reqId, (Long)etMap.get("REQUIREMENT"), commentId, (Long)etMap.get("COMMENT"), (Long)reqBaselineMap.get(reqId), null));
					}

					// One save for all BaselineEntity rows collected across projects and link
					// tables.
					baselineEntityManager.saveOrUpdateAll(bes);

					// Each dependency takes the baseline of the requirement it depends on, looked
					// up by dependencyId in reqBaselineMap. A null remove flag becomes false.
					List rds = requirementDependencyManager.getAll();

					for(Iterator it3 = rds.iterator();it3.hasNext();) {
						RequirementDependency rd = (RequirementDependency)it3.next();

						rd.setBaselineId((Long)reqBaselineMap.get(rd.getDependencyId()));
						if(rd.getRemove()==null) {
							rd.setRemove(false);
						}
					}

					requirementDependencyManager.saveOrUpdateAll(rds);
				}else if(step==4) { //populate requirement hierarchy
					// Step 4 grants baseline operations to the project manager and organization
					// admin roles, and test case operations to those two plus team member, in each
					// organization. A pair is skipped when any of the looked-up ids is null.
					List orgs = organizationManager.getAll();

					for(Iterator it4=orgs.iterator(); it4.hasNext();) {
						Organization org1 = (Organization)it4.next();
						Long orgId = org1.getId();

						Long managerRoleId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long adminRoleId = roleManager.getIdByName(RoleConstants.ADMIN, "ORGANIZATION", orgId);
						Long teamMemberRoleId = roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);

						String[] oprNames = new String[]{"CREATE_BASELINE", "MARK_FOR_BASELINE", "UNMARK"};
						for(String oprName : oprNames) {
							Long opId = operationManager.getIdByName(oprName, "PROJECT");

							if(managerRoleId!=null && adminRoleId!=null && opId!=null && orgId!=null) {
								roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
								roleOperationManager.createIfNotExists(adminRoleId, opId, orgId);
							}
						}

						String[] oprNames2 = new String[]{Permission.CREATE_TEST_CASE, Permission.EDIT_TEST_CASE, Permission.VIEW_TEST_CASE, Permission.DELETE_TEST_CASE};
						for(String oprName : oprNames2) {
							Long opId = operationManager.getIdByName(oprName, "PROJECT");

							if(managerRoleId!=null && adminRoleId!=null && teamMemberRoleId!=null && opId!=null && orgId!=null) {
								roleOperationManager.createIfNotExists(teamMemberRoleId, opId, orgId);
								roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
								roleOperationManager.createIfNotExists(adminRoleId, opId, orgId);
							}
						}
					}

					// Only latest baselines are walked. Their RequirementBaseline rows, ordered by
					// left value, give the tree in pre-order, from which parent, sibling order and
					// leaf flag are rebuilt.
					List bls = session.createSQLQuery("select id, projectId from baseline where is_latest=1")
							.addScalar("id", StandardBasicTypes.LONG)
							.addScalar("projectId", StandardBasicTypes.LONG)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();
					
					RequirementHierarchy rh;
					List rhs = new ArrayList();
					Map reqIdRHMap = new HashMap();
					List els = new ArrayList();

					// Every requirement is reset to the default version, sequential version and
					// branch number, unlocked, marked latest, and given a key built from its
					// project key and unique id. These changes are saved after the hierarchy ids
					// are set.
					List reqs = requirementManager.getAll();
					List projects = projectManager.getAll();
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

					for(Object row : bls) {
						Map bl = (Map) row;
						Long id = (Long)bl.get("id");
						Long projectId = (Long)bl.get("projectId");

						// Baseline rows with a null id or a null project are skipped.
						if(id == null || projectId == null) continue;

						List rbs = session.createSQLQuery("select lft, rgt, effort, level, requirement_id from requirement_baseline where baseline_id=:baselineId and remove=:remove order by lft asc")
								.addScalar("requirement_id", StandardBasicTypes.LONG)
								.addScalar("effort", StandardBasicTypes.DOUBLE)
								.addScalar("level", StandardBasicTypes.INTEGER)
								.addScalar("lft", StandardBasicTypes.INTEGER)
								.addScalar("rgt", StandardBasicTypes.INTEGER)
								.setParameter("baselineId", id)
								.setParameter("remove", false)
								.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
								.list();

						// Walk state: order is the 1-based position among siblings, orderStack
						// keeps one such counter per open level, and parentIdStack holds the
						// requirement ids on the path from the root.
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

							// rMap holds every requirement read above; the effort of the baseline
							// row is copied onto the requirement whether or not it is planned.
							Requirement req = (Requirement)rMap.get(reqId);

							req.setEffort((Double)rb.get("effort"));

							// Only planned requirements get a hierarchy node; for unplanned ones
							// only the effort is taken from the baseline row.
							if(req.getIsPlanned()) {
								// A negative level is treated as root level.
								if(level < 0) level = 0;

								// Going exactly one level deeper opens a new level: the node gets
								// order 1 under the previous requirement, and that requirement
								// stops being a leaf. The first row qualifies because oldLevel
								// starts at -1. A jump of more than one is treated as a new root.
								if(level>oldLevel) {
									if(level-oldLevel != 1) {
										//reset tree																							
										parentId = null;
										// On a new root the path is emptied. order becomes the
										// bottom counter, the last one popped, plus one, and level
										// is forced to 0.
										parentIdStack.clear();

										while(!orderStack.empty()) {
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
									// A sibling at the same level: the previous node is a leaf,
									// the counter on top of orderStack is incremented, and the
									// sibling replaces the previous node on the path.
									if(oldRH!=null && !oldRH.getIsLeaf()) oldRH.setIsLeaf(true);

									order = (Integer)orderStack.pop();
									order = order + 1;
									orderStack.push(order);
									
									//replce parent id
									parentIdStack.pop();
									// After the pop, the parent is the entry now on top of the
									// path, or none when the sibling is at root level.
									if(parentIdStack.empty()) parentId=null;
									else parentId = (Long)parentIdStack.peek();
								}else {
									//one or more level previous
									// we can use oldLevel - level... to count how many level above we go
									if(oldRH!=null  && !oldRH.getIsLeaf()) oldRH.setIsLeaf(true);

									// Climbing pops oldLevel - level + 1 entries, which is the
									// levels climbed plus the position of the previous node. The
									// counter popped last belongs to the target level. Example for
									// rows at levels 0,1,1,0 named A,B,C,D: A order 1 root, B
									// order 1 under A, C order 2 under A, D order 2 root.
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

								// The current requirement becomes the deepest entry on the path,
								// so the next row can take it as its parent.
								parentIdStack.push(reqId);

								rh = new RequirementHierarchy();
								// The leaf flag is first derived from the nested-set width: right
								// minus left equals 1, as in (2,3). The walk can still change it
								// when the next row turns out to be a child or a sibling of this
								// node.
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

						// The baseline links of each latest baseline are copied into EntityLink
						// rows with their original timestamps. All of them are saved together
						// after the hierarchy.
						List bes = session.createSQLQuery("select entity_id, entity_type_id, linked_entity_id, linked_entity_type_id, created_at, updated_at from baseline_entity where baseline_id=:baselineId and remove=:remove")
						.addScalar("entity_id", StandardBasicTypes.LONG)
						.addScalar("entity_type_id", StandardBasicTypes.LONG)
						.addScalar("linked_entity_id", StandardBasicTypes.LONG)
						.addScalar("linked_entity_type_id", StandardBasicTypes.LONG)
						.addScalar("created_at", StandardBasicTypes.DATE)
						.addScalar("updated_at", StandardBasicTypes.DATE)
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

					// Hierarchy rows are saved first so that they have ids. Only then can each
					// requirement point at its node through requirementHierarchyId.
					saveOrUpdateAll(rhs);
					for(Iterator it6=reqs.iterator();it6.hasNext();) {
						Requirement req = (Requirement)it6.next();
						rh = (RequirementHierarchy)reqIdRHMap.get(req.getId());
						if(rh!=null) req.setRequirementHierarchyId(rh.getId());
					}

					saveOrUpdateAll(reqs);
					saveOrUpdateAll(els);

					// At the end of step 4 all baselines, including the Latest ones just read, are
					// soft-removed.
					List baselines = baselineManager.getAll();
					Baseline baseline;

					for(Iterator it7=baselines.iterator();it7.hasNext();) {
						baseline = (Baseline) it7.next();
						baseline.setRemove(true);
					}

					saveOrUpdateAll(baselines);
				}else if(step==5) { //update passcodes
					// Each license gets a passcode computed by KeyParser from the system code of
					// the injected request and the license key. Walking the list in reverse order
					// does not change the result.
					List licenses = licenseManager.getAll();
					int count = licenses.size();

					for(int i=count-1;i>=0;i--) {
						License license = (License)licenses.get(i);
						String passcode = KeyParser.getPasscode(Util.getSystemCode(request), license.getKey());
						license.setPasscode(passcode);
					}

					saveOrUpdateAll(licenses);
				}else if(step==6) {
					// Step 6 copies identifiers from the external link tables onto the entities
					// themselves as externalId: artifact types, organizations, projects with their
					// sync dates, and users. Priorities and statuses are matched by name against
					// the organization data returned by jiraSync.
					List releases = projectReleaseManager.getAll();

					for(Iterator it8=releases.iterator();it8.hasNext();) {
						ProjectRelease release = (ProjectRelease)it8.next();

						if(release.getRemove()==null) release.setRemove(false);
					}

					saveOrUpdateAll(releases);

					// Artifact type id to issue type id as a string. Artifact types that have no
					// row get a null external id.
					List jats = session.createSQLQuery("select artifact_type_id, issue_type_id from jira_artifact_type")
						.addScalar("artifact_type_id", StandardBasicTypes.LONG)
						.addScalar("issue_type_id", StandardBasicTypes.LONG)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map jiraArtifactTypeMap = new HashMap();

					for(Object jat : jats) {
						Map jatMap = (Map) jat;
						jiraArtifactTypeMap.put((Long)jatMap.get("artifact_type_id"), Util.getString(jatMap.get("issue_type_id")));
					}

					List ats = artifactTypeManager.getAll();

					for(Iterator it=ats.iterator();it.hasNext();) {
						ArtifactType at = (ArtifactType)it.next();

						at.setExternalId((String)jiraArtifactTypeMap.get(at.getId()));
						if(at.getRemove()==null) at.setRemove(false);
					}

					saveOrUpdateAll(ats);

					// The organization data is decoded by JiraUtil.handleResponse and Util.getMap.
					// If no map results, artifact priorities and statuses are not touched in this
					// step.
					Map result = jiraSync.getJiraOrganization();
					Map jiraResponse = Util.getMap(JiraUtil.handleResponse(result));

					if(jiraResponse!=null) {
						List priorities = Util.getList(jiraResponse.get("priorities"));
						List statuses = Util.getList(jiraResponse.get("statuses"));

						Map pMap =  null;
						Map externalNameIdHash = new HashMap();

						for(Object priority : priorities) {
							pMap = Util.getMap(priority);
							// Name to external id. A priority or status whose name is not in the
							// returned list gets Util.getString(null) as its external id.
							externalNameIdHash.put((String)pMap.get("name"), (Long)pMap.get("externalId"));
						}

						List aps = artifactPriorityManager.getAll();

						for(Iterator it9=aps.iterator();it9.hasNext();) {
							ArtifactPriority ap = (ArtifactPriority)it9.next();

							ap.setExternalId(Util.getString(externalNameIdHash.get(ap.getName())));
							if(ap.getRemove()==null) ap.setRemove(false);
						}
						saveOrUpdateAll(aps);

						Map sMap = null;
						externalNameIdHash = new HashMap();

						for(Object statuse : statuses) {
							sMap = Util.getMap(statuse);
							externalNameIdHash.put((String)sMap.get("name"), (Long)sMap.get("externalId"));
						}

						List ass = artifactStatusManager.getAll();

						for(Iterator it9=ass.iterator();it9.hasNext();) {
							ArtifactStatus as = (ArtifactStatus)it9.next();

							as.setExternalId(Util.getString(externalNameIdHash.get(as.getName())));
							if(as.getRemove()==null) as.setRemove(false);
						}
						saveOrUpdateAll(ass);
					}

					// Organization id to server id. Organizations without a row get a null
					// external id.
					List js = session.createSQLQuery("select organization_id, serverId from jira")
						.addScalar("organization_id", StandardBasicTypes.LONG)
						.addScalar("serverId", StandardBasicTypes.STRING)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map jiraMap = new HashMap();

					for(Object row : js) {
						Map jMap = (Map) row;
						jiraMap.put((Long)jMap.get("organization_id"), (String)jMap.get("serverId"));
					}

					List orgs = organizationManager.getAll();

					for(Iterator it=orgs.iterator();it.hasNext();) {
						Organization org1 = (Organization)it.next();

						org1.setExternalId((String)jiraMap.get(org1.getId()));
						if(org1.getRemove()==null) org1.setRemove(false);
					}

					saveOrUpdateAll(orgs);

					// Project rows keyed by project id. Projects that have no row keep all their
					// fields, including a null remove flag.
					List jps = session.createSQLQuery("select project_id, jiraProjectId, sync_date, issues_sync_date from jira_project")
							.addScalar("project_id", StandardBasicTypes.LONG)
							.addScalar("jiraProjectId", StandardBasicTypes.LONG)
							.addScalar("sync_date", StandardBasicTypes.DATE)
							.addScalar("issues_sync_date", StandardBasicTypes.DATE)
							.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
							.list();

					Map jpMap = new HashMap();

					for(Object row : jps) {
						Map jp = (Map) row;
						jpMap.put((Long)jp.get("project_id"), jp);
					}

					List projects = projectManager.getAll();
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

					saveOrUpdateAll(projects);

					List us = session.createSQLQuery("select user_id, principal from jira_user")
						.addScalar("user_id", StandardBasicTypes.LONG)
						.addScalar("principal", StandardBasicTypes.STRING)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map userMap = new HashMap();

					for(Object u : us) {
						Map uMap = (Map) u;
						userMap.put((Long)uMap.get("user_id"), (String)uMap.get("principal"));
					}

					List users = userManager.getAll();
					User user;

					for(Iterator it=users.iterator();it.hasNext();) {
						user = (User)it.next();
						// Users without a row get a null external id. Users whose status is
						// DELETED are also soft-removed.
						user.setExternalId((String)userMap.get(user.getId()));
						if(user.getRemove()==null) user.setRemove(false);
						if(user.getStatus().equals(UserStatus.DELETED)) user.setRemove(true);
					}

					saveOrUpdateAll(users);

					//set status "New" on all unplanned requirements
					Long statusId = requirementStatusManager.getIdByName("New", false);

					// Every unplanned requirement gets the id returned for the status name New in
					// the unplanned set. Nothing is saved when there are none.
					List reqs = getSessionFactory().getCurrentSession().createQuery("from Requirement r where r.isPlanned=:isPlanned")
						.setParameter("isPlanned", false)
						.list();

					for(Iterator it=reqs.iterator();it.hasNext();) {
						Requirement req = (Requirement)it.next();
						req.setRequirementStatusId(statusId);
					}

					if(!reqs.isEmpty()) saveOrUpdateAll(reqs);

				}else if(step==7) {
					// Step 7 gives each active artifact the issue id from the artifact link table
					// as its external id, soft-removes the artifacts left without one, and then
					// merges artifacts that share an external id.
					List as = session.createSQLQuery("select artifact_id, issue_id from jira_artifact")
						.addScalar("artifact_id", StandardBasicTypes.LONG)
						.addScalar("issue_id", StandardBasicTypes.LONG)
						.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
						.list();

					Map artifactMap = new HashMap();

					for(Object row : as) {
						Map aMap =(Map)row;
						artifactMap.put((Long)aMap.get("artifact_id"), Util.getString(aMap.get("issue_id")));
					}

					// Ordered by id, so within each external id the group is filled in id order.
					// The last element of each group is the one kept below.
					List artifacts = getHibernateTemplate().find("from Artifact a where a.remove=false or a.remove is null order by a.id asc");
					String externalId;

					MultiValueMap aListMap = new MultiValueMap();
					
					for(Iterator it=artifacts.iterator();it.hasNext();) {
						Artifact artifact = (Artifact) it.next();
						externalId = (String)artifactMap.get(artifact.getId());

						// An artifact that already had an external id keeps it when the link table
						// has no row for it.
						if(externalId!=null) artifact.setExternalId(externalId);
						if(artifact.getRemove()==null) artifact.setRemove(false);

						if(artifact.getExternalId()!=null) {
							aListMap.put(artifact.getExternalId(), artifact);
						}else {
							artifact.setRemove(true);
						}
					}

					saveOrUpdateAll(artifacts);

					List artifactIds = new ArrayList(aListMap.keySet());
					List removedArtifacts = new ArrayList();

					for(Iterator it6=artifactIds.iterator();it6.hasNext();) {
						String artifactId = (String)it6.next();

						List linkedArtifacts = aListMap.get(artifactId);

						if(linkedArtifacts!=null && linkedArtifacts.size() > 1) {
							Set reqIds = new HashSet();
							Artifact artifact = null;

							// All but the last artifact of a group are soft-removed, and their
							// ARTIFACT links are removed. The requirements they were linked to are
							// collected. Example: three artifacts share an external id, the first
							// two are linked to requirements 5 and 7, and the last to 7:
							// requirement 5 gets a new link to the last.
							int count1 = linkedArtifacts.size()-1;

							for(int j=0;j<count1;j++) {
								reqIds.addAll(artifactManager.getRequirementIdsByArtifactId(((Artifact)linkedArtifacts.get(j)).getId()));
								((Artifact)linkedArtifacts.get(j)).setRemove(true);

								entityLinkManager.removeByLinkedEntityId("ARTIFACT", ((Artifact)linkedArtifacts.get(j)).getId());
								removedArtifacts.add((Artifact)linkedArtifacts.get(j));
							}

							// When the removed copies had no requirements there is nothing to
							// move, and the group is finished.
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

									// The link is created in the requirement's own project, with
									// the requirement as entity and the surviving artifact as
									// linked entity.
									entityLinkManager.createIfNotExists(requirementManager.getProjectIdByRequirementId(reqId), reqId, "REQUIREMENT",artifact.getId(), "ARTIFACT", false, null);
								}
							}
						}
					}

					// The removed copies were saved once earlier, before their flag changed in the
					// loop. This second save writes the remove flag set since then.
					if(!removedArtifacts.isEmpty()) {
						saveOrUpdateAll(removedArtifacts);
					}
				}else if(step==8) {
					// Step 8 marks all releases as internal, copies the analyst role into each
					// organization, strips every PROJECT operation from the organization admin
					// role, and clears each project's issues sync date.
					List releases = projectReleaseManager.getAll();
					if(!releases.isEmpty()) {
						for(Iterator it7=releases.iterator();it7.hasNext();) {
							ProjectRelease release = (ProjectRelease) it7.next();
							release.setIsExternalEntity(false);
						}

						saveOrUpdateAll(releases);
					}

					List orgs = organizationManager.getAll();
					for(Iterator it8=orgs.iterator();it8.hasNext();) {
						Organization org1 = (Organization)it8.next();
						Long orgId = org1.getId();

						//add new analyst role
						roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.ANALYST, "PROJECT", orgId);

						//remove operations the admin will get from project roles
						Long adminRoleId = roleManager.getIdByName(RoleConstants.ADMIN, "ORGANIZATION", orgId);

						// When no PROJECT operations exist, the admin role is left unchanged.
						List oprs = operationManager.getOperationsByResourceType("PROJECT");

						if(!oprs.isEmpty()) {
							List opIds = Util.getDomainIdList(oprs);

							roleOperationManager.removeOperationsFromRole(orgId, adminRoleId, opIds);
						}

					}

					List projects = projectManager.getAll();

					if(!projects.isEmpty()) {
						for(Iterator it9=projects.iterator();it9.hasNext();) {
							Project project = (Project) it9.next();
							project.setIssuesSyncDate(null);
						}

						saveOrUpdateAll(projects);
					}

				}else if(step==9) {
					// Step 9 zeroes actual and remaining effort. It resets every test case to
					// version 1, latest, unlocked and uncommitted, with its full key as summary.
					// It then puts each project's test cases into a new test run so that their
					// current status is kept there.
					List reqs = requirementManager.getAll();

					if(!reqs.isEmpty()) {
						for(Iterator it10=reqs.iterator();it10.hasNext();) {
							Requirement req = (Requirement)it10.next();
							req.setActualEffort(0d);
							req.setRemainingEffort(0d);
						}

						saveOrUpdateAll(reqs);
					}

					List tcs = testCaseManager.getAll();

					if(!tcs.isEmpty()) {
						for(Iterator it11=tcs.iterator();it11.hasNext();) {
							TestCase tc = (TestCase) it11.next();
							tc.setVersion(1);
							tc.setIsLatest(true);
							tc.setIsLocked(false);
							tc.setIsCommited(false);
							tc.setSummary(tc.fullKey());
						}

						saveOrUpdateAll(tcs);
					}


					List pjs = projectManager.getAllProjects();

					TestCycle testRun;
					List tctcs = new ArrayList();
					TestCycleTestCase tctc;

					// Read once before the loop and used for test cases that have no status of
					// their own.
					Long defaultTestCaseStatusId = testCaseStatusManager.getDefaultTestCaseStatusId();

					for(Iterator it12=pjs.iterator();it12.hasNext();) {
						Project pj = (Project) it12.next();
						// tcs is reassigned per project; the list of all test cases was saved
						// before this loop.
						tcs = testCaseManager.getTestCaseListByProjectId(pj.getId(), null);

						if(!tcs.isEmpty()) {
							// One test run per project that has test cases. Projects with none get
							// no run.
							testRun = testCycleManager.createTestRun(pj.getId(), "Initial Test Run", "This is created to preserve status of existing test cases", null, null);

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
						saveOrUpdateAll(tctcs);
					}

					List orgs = organizationManager.getAll();
					// VIEW_TEST_RUN is looked up once. After the three test roles are copied in,
					// it is granted to manager and team member in each organization.
					Long opId = operationManager.getIdByName("VIEW_TEST_RUN", "PROJECT");
					for(Iterator it14=orgs.iterator();it14.hasNext();) {
						Organization org1 = (Organization)it14.next();
						Long orgId = org1.getId();

						//add new testing roles
						roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.TESTER, "PROJECT", orgId);

						Long managerRoleId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long teamMemberRoleId = roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
						roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
						roleOperationManager.createIfNotExists(teamMemberRoleId, opId, orgId);
					}

				}else if(step==10) {
					//move planned requirements from old statuses to the new planned statuses of the same name, then delete the old statuses
					List statuses = requirementStatusManager.getAll();

					// Status rows with a null isPlanned are the old planned statuses, and rows
					// with isPlanned true are the new ones; they are matched by name. Example: old
					// Open with id 3 and new Open with id 11 give the mapping 3 to 11.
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

							// An old status that has no new status of the same name maps to null.
							statusMap.put(pairs.getValue(), newPlannedStatusMap.get(pairs.getKey()));
						}
					}

					if(!statusIds.isEmpty()) {
						List reqs = getSessionFactory().getCurrentSession().createQuery("from Requirement r where r.isPlanned=:isPlanned and r.requirementStatusId in (:statusIds)")
							.setParameter("isPlanned", true)
							.setParameterList("statusIds", statusIds)
							.list();

						if(!reqs.isEmpty()) {
							for(Iterator it17=reqs.iterator();it17.hasNext();) {
								Requirement req = (Requirement)it17.next();
								// A planned requirement whose old status had no counterpart ends
								// up with a null status.
								req.setRequirementStatusId((Long)statusMap.get(req.getRequirementStatusId()));
							}

							saveOrUpdateAll(reqs);
						}

						// The old statuses are deleted only after the requirements have been moved
						// off them.
						getHibernateTemplate().deleteAll(oldPlannedStatuses);
					}
				}else if(step==12) {
					//adding permissions for requirement source based on role
					List orgs = organizationManager.getAll();

					// Step 12 looks up the five requirement-source operations once. In each
					// organization, manager gets all five, analyst gets view, create and map, and
					// team member and the three test roles get view only.
					Long viewSource = operationManager.getIdByName(Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT");
					Long createSource = operationManager.getIdByName(Permission.CREATE_REQUIREMENT_SOURCE, "PROJECT");
					Long editSource = operationManager.getIdByName(Permission.EDIT_REQUIREMENT_SOURCE, "PROJECT");
					Long deleteSource = operationManager.getIdByName(Permission.DELETE_REQUIREMENT_SOURCE, "PROJECT");
					Long mapSource = operationManager.getIdByName(Permission.MAP_SOURCE_WITH_REQUIREMENT, "PROJECT");

					for(Iterator it18=orgs.iterator();it18.hasNext();) {
						Organization org1 = (Organization) it18.next();
						Long orgId = org1.getId();

						Long managerId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long teamMemberId = roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
						Long businessAnalystId = roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", orgId);

						Long testManagerId = roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						Long testTeamMemberId = roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						Long testerId = roleManager.getIdByName(RoleConstants.TESTER, "PROJECT", orgId);

						roleOperationManager.createIfNotExists(managerId, viewSource, orgId);
						roleOperationManager.createIfNotExists(managerId, createSource, orgId);
						roleOperationManager.createIfNotExists(managerId, editSource, orgId);
						roleOperationManager.createIfNotExists(managerId, deleteSource, orgId);
						roleOperationManager.createIfNotExists(managerId, mapSource, orgId);

						roleOperationManager.createIfNotExists(teamMemberId, viewSource, orgId);

						roleOperationManager.createIfNotExists(businessAnalystId, viewSource, orgId);
						roleOperationManager.createIfNotExists(businessAnalystId, createSource, orgId);
						roleOperationManager.createIfNotExists(businessAnalystId, mapSource, orgId);

						roleOperationManager.createIfNotExists(testManagerId, viewSource, orgId);
						roleOperationManager.createIfNotExists(testTeamMemberId, viewSource, orgId);
						roleOperationManager.createIfNotExists(testerId, viewSource, orgId);
					}
				}else if(step==13) {
					//change user preferences
					List preferences = userPreferenceManager.getAll();

					Preference p;
					UserPreference up;

					String columnName = null;
					Long userId;
					// Step 13 moves the SHOW_PT_ display preferences into per-user column settings
					// of the planned table, then deletes those preferences and their definitions.
					String tableName = DT.PLANNED_TABLE;
					List delUserPreferences = new ArrayList();

					for(Iterator it19=preferences.iterator();it19.hasNext();) {
						up = (UserPreference) it19.next();

						p = up.getPreference();
						columnName = null;
						userId = up.getUserId();

						// Preference name to column name. A name not in this chain leaves
						// columnName null, and that user preference is kept.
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
						
						// A mapped preference is deleted even when its user or value is null. Only
						// those with both become a column display setting.
						if(columnName!=null) {
							delUserPreferences.add(up);
						}
						
						if(userId!=null && columnName!=null && up.getValue()!=null) {
							tableColumnDisplayManager.updateIfNotExists(userId, tableName, columnName, Util.getBoolean(up.getValue()), null, null, null);
						}
					}

					if(!delUserPreferences.isEmpty()) {
						getHibernateTemplate().deleteAll(delUserPreferences);
					}

					List prs = preferenceManager.getAll();
					Preference pr;

					List delPreferences = new ArrayList();

					for(Iterator it20=prs.iterator();it20.hasNext();) {
						pr = (Preference) it20.next();

						// Every preference definition whose name starts with SHOW_PT_ is deleted,
						// whether or not it appeared in the mapping above.
						if(pr.getName().startsWith("SHOW_PT_")) {
							delPreferences.add(pr);
						}
					}

					if(!delPreferences.isEmpty()) {
						getHibernateTemplate().deleteAll(delPreferences);
					}

					List projects = projectManager.getAll();

					if(!projects.isEmpty()) {
						for(Iterator it17=projects.iterator();it17.hasNext();) {
							Project project = (Project) it17.next();
							project.setIssuesSyncDate(null);
						}

						saveOrUpdateAll(projects);
					}
				}else if(step==14) {
					// Step 14 creates or updates the planned statuses, with true as second
					// argument, and the unplanned ones, with false, each with the trailing number
					// given here. It then grants the planned requirement and reporting operations
					// per organization.
					requirementStatusManager.updateIfNotExists(SC.RPT_OPEN, true, true, 1);
					requirementStatusManager.updateIfNotExists(SC.RPT_COMPLETED, true, true, 6);
					requirementStatusManager.updateIfNotExists(SC.RPT_CLOSED, true, true, 7);

					requirementStatusManager.updateIfNotExists(SC.RUT_NEW, false, true, 1);
					requirementStatusManager.updateIfNotExists(SC.RUT_VALID, false, true, 2);
					requirementStatusManager.updateIfNotExists(SC.RUT_INVALID, false, true, 3);
					requirementStatusManager.updateIfNotExists(SC.RUT_DEFERRED, false, true, 4);

					List orgs = organizationManager.getAll();

					for(Iterator it20=orgs.iterator();it20.hasNext();) {
						Organization org1 = (Organization) it20.next();
						Long orgId = org1.getId();

						//add default permissions for planned requirements and reporting
						Long managerRoleId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long analystRoleId = roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", orgId);
						Long teamMemberRoleId = roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
						Long testingTeamMemberRoleId = roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						Long testManagerRoleId = roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						
						String[] mgrPermissions = {Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, Permission.CREATE_REPORTING, Permission.EDIT_REPORTING, Permission.DELETE_REPORTING};

						for(String mgrPermission : mgrPermissions) {
							Long opId = operationManager.getIdByName(mgrPermission, "PROJECT");
							roleOperationManager.createIfNotExists(managerRoleId, opId, orgId);
						}

						String[] analystPermissions = {Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, Permission.CREATE_REPORTING, Permission.EDIT_REPORTING, Permission.DELETE_REPORTING};

						for(String analystPermission : analystPermissions) {
							Long opId = operationManager.getIdByName(analystPermission, "PROJECT");
							roleOperationManager.createIfNotExists(analystRoleId, opId, orgId);
						}

						// VIEW_REPORTING goes to manager, analyst, team member and the two test
						// roles; the tester role is not in this list.
						Long viewReportingPermissionId = operationManager.getIdByName(Permission.VIEW_REPORTING, "PROJECT");
						roleOperationManager.createIfNotExists(managerRoleId, viewReportingPermissionId, orgId);
						roleOperationManager.createIfNotExists(analystRoleId, viewReportingPermissionId, orgId);
						roleOperationManager.createIfNotExists(teamMemberRoleId, viewReportingPermissionId, orgId);
						roleOperationManager.createIfNotExists(testingTeamMemberRoleId, viewReportingPermissionId, orgId);
						roleOperationManager.createIfNotExists(testManagerRoleId, viewReportingPermissionId, orgId);
					}
				}else if(step==15) {					
					// Step 15 hands each project's reports to its manager when the project has
					// one. It then removes the three per-action reporting operations and grants
					// the self and all reporting operations instead.
					List projects = projectManager.getAllProjects();

					if(projects!=null && !projects.isEmpty()) {
						for(Project project : (List<Project>) projects) {
							User manager = projectManager.getManager(project.getId());

							if(manager!=null) {
								reportingManager.setReportsOwnerToManager(project.getId(), manager.getId());
							}
						}

					}

					//Deleted operations "CREATE_REPORTING", "EDIT_REPORTING", "DELETE_REPORTING"
					operationManager.remove(Permission.CREATE_REPORTING, "PROJECT");
					operationManager.remove(Permission.EDIT_REPORTING, "PROJECT");
					operationManager.remove(Permission.DELETE_REPORTING, "PROJECT");
					
					//Assign operations: "MANAGE_SELF_REPORTING", "MANAGE_ALL_REPORTING"
					List organizations = organizationManager.getAll();
					
					for(Iterator it=organizations.iterator();it.hasNext();){
						Organization organization = (Organization) it.next();
						Long organizationId = organization.getId();

						Long managerRoleId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", organizationId);
						Long analystRoleId = roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", organizationId);
						Long teamMemberRoleId = roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", organizationId);
						Long testingTeamMemberRoleId = roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", organizationId);
						Long testManagerRoleId = roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", organizationId);
						
						// Looked up inside the organization loop, although these ids do not depend
						// on the organization.
						Long manageSelfReportingId = operationManager.getIdByName(Permission.MANAGE_SELF_REPORTING, "PROJECT");
						Long manageAllReportingId = operationManager.getIdByName(Permission.MANAGE_ALL_REPORTING, "PROJECT");
						
						roleOperationManager.createIfNotExists(managerRoleId, manageSelfReportingId, organizationId);
						roleOperationManager.createIfNotExists(managerRoleId, manageAllReportingId, organizationId);
						
						roleOperationManager.createIfNotExists(analystRoleId, manageSelfReportingId, organizationId);
						roleOperationManager.createIfNotExists(teamMemberRoleId, manageSelfReportingId, organizationId);
						roleOperationManager.createIfNotExists(testingTeamMemberRoleId, manageSelfReportingId, organizationId);
						roleOperationManager.createIfNotExists(testManagerRoleId, manageSelfReportingId, organizationId);
						
					}
				}else if(step==16) {
					//update priority, criticality, feasibility and technical risk
					List priorityList = priorityManager.getAll();
					// weight and isDefault are shared by all four lists and carried over between
					// items. A name that matches none of the branches keeps the values of the item
					// before it. Example: a priority named Urgent read right after Minor gets
					// weight 4 and default true.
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
						// Every priority, matched or not, is set active.
						pr.setRemove(false);
					}

					if(!priorityList.isEmpty()) {
						saveOrUpdateAll(priorityList);
					}

					List criticalityList = criticalityManager.getAll();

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
						saveOrUpdateAll(criticalityList);
					}

					List feasibilityList = feasibilityManager.getAll();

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
						saveOrUpdateAll(feasibilityList);
					}

					List technicalRiskList = technicalRiskManager.getAll();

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
						saveOrUpdateAll(technicalRiskList);
					}

				}else if(step==17) {
					// Step 17 copies the ADMIN role into each organization at PROJECT level.
					List orgs = organizationManager.getAll();

					for(Iterator it25=orgs.iterator();it25.hasNext();) {
						Organization org1 = (Organization) it25.next();
						Long orgId = org1.getId();

						roleOperationManager.copyOrganizationLevelRoleAndOperations(RoleConstants.ADMIN, "PROJECT", orgId);
					}
				}else if(step==18) {
					// Step 18 clears every project's issues sync date.
					List projects = projectManager.getAll();

					if(!projects.isEmpty()) {
						for(Iterator it22=projects.iterator();it22.hasNext();) {
							Project project = (Project) it22.next();
							project.setIssuesSyncDate(null);
						}

						saveOrUpdateAll(projects);
					}
				}else if(step==19) {
					//mark requirement links to artifacts of the requirement artifact type as exported
					Long requirementTypeId = artifactTypeManager.getIdByName(SimpleConstants.REQUIREMENT_ARTIFACT_TYPE);
					// Without an artifact type of this name the step does nothing. Otherwise every
					// REQUIREMENT to ARTIFACT link that points at an artifact of that type is
					// flagged as exported.
					if(requirementTypeId != null) {
						List artifactIds = artifactManager.getIdsByAttribute("type", Arrays.asList(requirementTypeId));
						
						if(artifactIds != null && !artifactIds.isEmpty()) {
							List els = entityLinkManager.getByLinkedEntityIds(artifactIds, "REQUIREMENT", "ARTIFACT");
							
							if(!els.isEmpty()) {
								for(Iterator it23=els.iterator();it23.hasNext();) {
									EntityLink el = (EntityLink) it23.next();
									el.setIsExported(true);
								}
								
								saveOrUpdateAll(els);
							}
						}
					}
				}else if(step==20) {
					//convert effort hours to time (second)
					jiraSync.syncExternalOrganization();
					
					// jiraSync.syncExternalOrganization runs first. Efforts are then scaled by
					// hours per day × 60 × 60. With 8 hours per day, 1.5 becomes 1.5 × 8 × 3600 =
					// 43200. Null efforts are left null.
					TimeTracking timeTracking = getTimeTracking();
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
						
						saveOrUpdateAll(reqs);
						
					}
					
					//update change_item REQ_EFFORT & REQ_ACTUAL_EFFORT
					Long reqTypeId = entityTypeManager.getIdByName("REQUIREMENT");
					List fieldNames = new ArrayList();
					fieldNames.add("REQ_EFFORT");
					fieldNames.add("REQ_ACTUAL_EFFORT");
					
					// History entries for the two effort fields get the same factor on their
					// trimmed old and new strings. The result is written as a string through
					// concatenation, so with 8 hours per day "2" becomes "57600.0".
					List cis = changeItemManager.getByEntityTypeIdAndFieldNames(reqTypeId, fieldNames);
					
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
						saveOrUpdateAll(cis);
					}
				}else if(step==21) {
					// Errors in this step are logged, not rethrown, so the loop goes on to record
					// step 21.
					try {
						//delete committed test cases from editable runs
						List tctcs = getHibernateTemplate().find("from TestCycleTestCase tctc where tctc.testCycleId in (select id from TestCycle tr where tr.isEditable=true) and tctc.testCaseId in (select id from TestCase tc where tc.isCommited=true)");
						
						if(!tctcs.isEmpty()) {
							getHibernateTemplate().deleteAll(tctcs);
						}

					}catch(Exception e) {
						log.error(e.getMessage(),e);
					}
				}else if(step==22) {
					// Step 22 marks all filters as latest and grants CREATE_PUBLIC_NAMED_FILTERS
					// to manager, project-level admin and analyst.
					List filters = filterManager.getAll();
					
					if(!filters.isEmpty()) {
						for(Iterator it26=filters.iterator();it26.hasNext();){
							Filter filter = (Filter) it26.next();
							
							filter.setIsLatest(true);
						}
						
						saveOrUpdateAll(filters);
					}
					
					List orgs = organizationManager.getAll();
					Long publicFilters = operationManager.getIdByName(Permission.CREATE_PUBLIC_NAMED_FILTERS, "PROJECT");
					
					for(Iterator it27=orgs.iterator();it27.hasNext();) {
						Organization org1 = (Organization) it27.next();
						Long orgId = org1.getId();
						
						Long managerId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long adminId = roleManager.getIdByName(RoleConstants.ADMIN, "PROJECT", orgId);
						Long businessAnalystId = roleManager.getIdByName(RoleConstants.ANALYST, "PROJECT", orgId);
						
						roleOperationManager.createIfNotExists(managerId, publicFilters, orgId);
						roleOperationManager.createIfNotExists(adminId, publicFilters, orgId);
						roleOperationManager.createIfNotExists(businessAnalystId, publicFilters, orgId);
					}
					
				}else if(step==24) {
					//Reset linked ids after deletion
					List tcs = getHibernateTemplate().find("from TestCase tc where tc.linkedId is not null");
					
					// Test cases that carry a linkedId: their test run entries are moved from the
					// test case id to that linkedId, and the TESTCASE links for those ids are
					// removed.
					Map newIdLinkedIdMap = new HashMap();
					List tcIds = new ArrayList();
					
					for(Iterator it28=tcs.iterator();it28.hasNext();) {
						TestCase tc = (TestCase) it28.next();
						tcIds.add(tc.getId());
						newIdLinkedIdMap.put(tc.getId(), tc.getLinkedId());
					}
					
					if(!tcIds.isEmpty()) {
						List tctcs = getSessionFactory().getCurrentSession().createQuery("from TestCycleTestCase tctc where tctc.testCaseId in (:tcIds)")
							.setParameterList("tcIds", tcIds)
							.list();
						
						if(!tctcs.isEmpty()) {
							for(Iterator it23=tctcs.iterator();it23.hasNext();) {
								TestCycleTestCase tctc = (TestCycleTestCase) it23.next();
								
								tctc.setTestCaseId((Long)newIdLinkedIdMap.get(tctc.getTestCaseId()));
							}
							
							saveOrUpdateAll(tctcs);	
						}
						
						entityLinkManager.removeByLinkedEntityIds("TESTCASE", tcIds);
					}
					
				}else if(step==25) {
					/* 
					 * populate customfield/ProjectCustomField entities from TestCaseCustomField 
					 * populate FieldOption entities from TestCaseFieldOption 
					 * Update TestCaseField from old test case custom field and option
					 * 
					 * */
					
					Long reqTypeId = entityTypeManager.getIdByName("REQUIREMENT");
					// Step 25 tags the existing custom fields as global REQUIREMENT fields and
					// creates a global TESTCASE CustomField for each old TestCaseCustomField. It
					// then enables every custom field in every project.
					Long tcTypeId = entityTypeManager.getIdByName("TESTCASE");
					
					List cfs = customFieldManager.getAll();
					CustomField cf;

					if(!cfs.isEmpty()) {
						for(Iterator it29=cfs.iterator();it29.hasNext();) {
							cf = (CustomField) it29.next();
							
							cf.setEntityTypeId(reqTypeId);
							cf.setIsGlobal(true);
						}
					}

					List tcfs = testCaseCustomFieldManager.getAll();

					// Old test case field id to its new CustomField object. The object's id exists
					// only after the save below, which is why the map holds objects rather than
					// ids.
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

						// New fields are appended to cfs, so that one save covers the old and the
						// new fields together.
						cfs.add(cf);
						oldNewFieldMap.put(tcf.getId(), cf);
						tcfIdFieldTypeMap.put(tcf.getId(), tcf.getFieldTypeId());
					}

					if(!cfs.isEmpty()) {
						saveOrUpdateAll(cfs);

						//add it to each project
						List projectIds = projectManager.getAllProjectIds();

						ProjectCustomField pcf;
						List pcfs = new ArrayList();

						// One ProjectCustomField per project and field, including the requirement
						// fields that existed before this step, each taking the field's enabled
						// flag.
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

						saveOrUpdateAll(pcfs);
					}

					//move test case field options
					if(!tcfs.isEmpty()) {
						// Ids of the list-type field types. Values of fields with these types hold
						// a field option id, which has to be remapped.
						List fTypeIds = fieldTypeManager.getIdsByNames(Util.getListTypeFields());

						List tcfos = testCaseFieldOptionManager.getAll();
						FieldOption fo;
						TestCaseFieldOption tcfo;

						List newFOs = new ArrayList();

						Map oldNewFieldOptionMap = new HashMap();

						for(Iterator it27=tcfos.iterator();it27.hasNext();) {
							tcfo = (TestCaseFieldOption) it27.next();

							fo = new FieldOption();
							// An option whose old field was not migrated keeps a null field id.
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
							saveOrUpdateAll(newFOs);
						}

						List tcfValues = testCaseFieldManager.getAll();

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
									// For list-type fields the stored value is an old option id,
									// which is replaced with the id of the new FieldOption.
									// Example: value "42", with option 42 migrated to id 97,
									// becomes "97".
									fo = (FieldOption)oldNewFieldOptionMap.get(Util.getLong(tcf.getValue()));
									if(fo!=null) tcf.setValue(fo.getId().toString());
								}
							}											
						}

						if(!tcfValues.isEmpty()) {
							saveOrUpdateAll(tcfValues);
						}
					}
				}else if(step==26) {
					//->enable project
					List projects = projectManager.getAll();
					
					// Step 26 enables all projects and grants the project configuration operation
					// and the custom field operations.
					if(!projects.isEmpty()) {
						for(Iterator it33=projects.iterator();it33.hasNext();){
							Project project = (Project) it33.next();
							
							project.setIsEnabled(true);
						}
						
						saveOrUpdateAll(projects);
					}

					List orgs = organizationManager.getAll();

					Long manageProjectConfigPermission = operationManager.getIdByName(Permission.MANAGE_PROJECT_CONFIGURATION, "PROJECT");
					Long manageGlobalCustomFieldsPermission = operationManager.getIdByName(Permission.MANAGE_GLOBAL_CUSTOM_FIELDS, "ORGANIZATION");
					Long manageProjectCustomFieldsPermission = operationManager.getIdByName(Permission.MANAGE_PROJECT_CUSTOM_FIELDS, "PROJECT");

					for(Iterator it34=orgs.iterator();it34.hasNext();) {
						Organization org1 = (Organization) it34.next();
						Long orgId = org1.getId();

						Long managerId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long prAdminId = roleManager.getIdByName(RoleConstants.ADMIN, "PROJECT", orgId);
						Long orgAdminId = roleManager.getIdByName(RoleConstants.ADMIN, "ORGANIZATION", orgId);

						roleOperationManager.createIfNotExists(managerId, manageProjectConfigPermission, orgId);
						roleOperationManager.createIfNotExists(prAdminId, manageProjectConfigPermission, orgId);

						roleOperationManager.createIfNotExists(prAdminId, manageProjectCustomFieldsPermission, orgId);
						roleOperationManager.createIfNotExists(managerId, manageProjectCustomFieldsPermission, orgId);
						roleOperationManager.createIfNotExists(orgAdminId, manageGlobalCustomFieldsPermission, orgId);
					}
				}else if(step==27) {
					//-> set isLatest in requirement
					List allReqs = getHibernateTemplate().find("from Requirement r where r.originId is not null and r.sequentialVersion = 1 and r.remove = false");
					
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
									
									// A row still at sequential version 1 with an originId takes
									// its version number. Other rows are raised to their 1-based
									// position when they are below it. Example: three versions
									// with sequential 1 (no origin), 1, 5 become 1, 2, 5.
									if(req.getSequentialVersion()==1 && req.getOriginId()!=null) { //These are already imported requirements
										req.setSequentialVersion(req.getVersion());
									}else if(req.getSequentialVersion()<(i+1)) {
										req.setSequentialVersion(i+1);
									}
								}
							}
						}
						
						// Only allReqs is passed to saveOrUpdateAll here; the other rows from
						// uReqs that were changed in the loop are not in this list.
						saveOrUpdateAll(allReqs);
					}
				}else if(step==28) {
					// Step 28 sets the test step count of every project to 0.
					List projects = projectManager.getAll();
					
					if(!projects.isEmpty()) {
						for(Iterator it38=projects.iterator();it38.hasNext();){
							Project project = (Project) it38.next();
							
							project.setNoOfTestSteps(0L);
						}
						
						saveOrUpdateAll(projects);
					}
				
				}else if(step==29) {
					// Step 29 sets every test case to test step pairing active.
					List tctss = testCaseTestStepManager.getAll();
					
					if(!tctss.isEmpty()) {
						for(Iterator it39=tctss.iterator();it39.hasNext();) {
							TestCaseTestStep tcts = (TestCaseTestStep) it39.next();
							
							tcts.setRemove(false);
						}
						
						saveOrUpdateAll(tctss);
					}
				// MIGRATION STEPS for unique key constraints
				}else if(step==31) {
					// Step 31 removes the duplicates that would block the unique constraints added
					// by postMigrateData. For each table it keeps one row per key, moves
					// references from the others onto it, and deletes or soft-removes the rest.
					// The dependency note further down gives the order the sections must keep.
					log.debug("Migration for unique key constraints starts ...");
					
					//(1) artifact_priority
					migrateUniqueExternalEntities("artifact_priority", "artifactPriorityId", artifactPriorityManager.getAll());
					
					//(2) artifact_status
					migrateUniqueExternalEntities("artifact_status", "artifactStatusId", artifactStatusManager.getAll());

					//(3) artifact_type
					migrateUniqueExternalEntities("artifact_type", "artifactTypeId", artifactTypeManager.getAll());
					
					//(4) project_artifact_type
					log.debug("Migrating project_artifact_type Table ...");
					
					// Rows missing a project or an artifact type are deleted, together with
					// repeats of the same pair. The first row read for each pair survives.
					List pats = projectArtifactTypeManager.getAll();
					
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
							log.debug("Found duplicated records(" + deletedPATs.size() + ")");
							
							getHibernateTemplate().deleteAll(deletedPATs);
						}
					}
					
					//(5) attachment_type
					log.debug("Migrating attachment_type Table ...");
					
					AttachmentType at;
					List ats = attachmentTypeManager.getAll();
					
					if(!ats.isEmpty()) {
						List toDeleteATs = new ArrayList();
						Map nameATMap = new HashMap();
						AttachmentType oldAT;
						
						Map oldATIdNewATIdMap = new HashMap();
						List toDeleteATIds = new ArrayList();
						
						for(Iterator it41=ats.iterator();it41.hasNext();) {
							at = (AttachmentType) it41.next();
							
							// A later row with a name already seen is deleted, after the
							// attachments pointing at it have been moved to the first row of that
							// name.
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
							List attachments = getHibernateTemplate().find("from Attachment at where " + SQLRestrictions.inQuery("at.attachmentTypeId", toDeleteATIds));
							
							if(!attachments.isEmpty()) {
								log.debug("Migrating field attachment_type_id in table attachment(" + attachments.size() + ") ...");
								
								for(Iterator it42=attachments.iterator();it42.hasNext();) {
									Attachment attachment = (Attachment)it42.next();
									attachment.setAttachmentTypeId((Long)oldATIdNewATIdMap.get(attachment.getAttachmentTypeId()));
								}
								
								saveOrUpdateAll(attachments);
							}
						}
						
						if(!toDeleteATs.isEmpty()) {
							log.debug("Found duplicated records(" + toDeleteATs.size() + ")");
							getHibernateTemplate().deleteAll(toDeleteATs);
						}
					}

					//(6) rmsis_config
					log.debug("Migrating rmsis_config Table ...");
					
					// Newest first, so the most recently updated config per name is kept and the
					// older duplicates are deleted.
					List cfgs = getSessionFactory().getCurrentSession().createQuery("from Config cfg order by cfg.updatedAt desc").list();
					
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
							log.debug("Found duplicated records(" + toDeleteCfgs.size() + ")");
							getHibernateTemplate().deleteAll(toDeleteCfgs);
						}
					}

					//(7) Name Unique Entities - criticality, feasibility, priority, technical_risk
					migrateNameUniqueEntities("criticality", "criticalityId", criticalityManager.getAll());
					migrateNameUniqueEntities("feasibility", "feasibilityId", feasibilityManager.getAll());
					migrateNameUniqueEntities("priority", "priorityId", priorityManager.getAll());
					migrateNameUniqueEntities("technical_risk", "technicalRiskId", technicalRiskManager.getAll());

					//(8) entity_type
					log.debug("Migrating entity_type Table ...");
					List ets = entityTypeManager.getAll();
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

							// Entity types without a name are deleted and have no replacement.
							// Rows in change_item, change_group and both custom field tables that
							// point at them are deleted too, while entity links keep the old id.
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
							log.debug("Migrating non-duplicated records(" + nonDeletedETs.size() + ") ...");
							saveOrUpdateAll(nonDeletedETs);
						}

						if(!deletedETs.isEmpty()) {
							log.debug("Found duplicated records(" + deletedETs.size() + ")");

							//->change_item
							List cis = getHibernateTemplate().find("from ChangeItem ci where " + SQLRestrictions.inQuery("ci.entityTypeId", toDeleteETIds));

							if(!cis.isEmpty()) {
								log.debug("Migrating change_item(" + cis.size() + ") table for field entity_type_id");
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
									log.debug("table change_item(" + toSaveCIs.size() + ") records migrated.");
									saveOrUpdateAll(toSaveCIs);
								}

								if(!toDeleteCIs.isEmpty()) {
									log.debug("table change_item(" + toDeleteCIs.size() + ") records deleted.");
									getHibernateTemplate().deleteAll(toDeleteCIs);
								}
							}

							//->change_group
							List cgs = getHibernateTemplate().find("from ChangeGroup cg where " + SQLRestrictions.inQuery("cg.entityTypeId", toDeleteETIds));

							if(!cgs.isEmpty()) {
								log.debug("Migrating change_group(" + cgs.size() + ") table for field entity_type_id");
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
									log.debug("table change_group(" + toSaveCGs.size() + ") records migrated.");
									saveOrUpdateAll(toSaveCGs);
								}

								if(!toDeleteCGs.isEmpty()) {
									log.debug("table change_group(" + toDeleteCGs.size() + ") records deleted.");
									getHibernateTemplate().deleteAll(toDeleteCGs);
								}
							}

							//->entity_link
							List links = getHibernateTemplate().find("from EntityLink el where " + SQLRestrictions.inQuery("el.entityTypeId", toDeleteETIds) + " or " + SQLRestrictions.inQuery("el.linkedEntityTypeId", toDeleteETIds));
							if(!links.isEmpty()) {
								log.debug("Migrating entity_link(" + links.size() + ") table for field entity_type_id/linked_entity_type_id");
								EntityLink el;
								
								for(Iterator it47=links.iterator();it47.hasNext();) {
									el = (EntityLink) it47.next();

									if(oldIdNewIdMap.get(el.getEntityTypeId()) !=null) el.setEntityTypeId((Long)oldIdNewIdMap.get(el.getEntityTypeId()));
									if(oldIdNewIdMap.get(el.getLinkedEntityTypeId())!=null) el.setLinkedEntityTypeId((Long)oldIdNewIdMap.get(el.getLinkedEntityTypeId()));
								}

								saveOrUpdateAll(links);
							}

							//->custom_field
							List cfs = getHibernateTemplate().find("from CustomField cf where " + SQLRestrictions.inQuery("cf.entityTypeId", toDeleteETIds));

							if(!cfs.isEmpty()) {
								log.debug("Migrating custom_field(" + cfs.size() + ") table for field entity_type_id");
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
									log.debug("table custom_field(" + toSaveCFs.size() + ") records migrated.");
									saveOrUpdateAll(toSaveCFs);
								}

								if(!toDeleteCFs.isEmpty()) {
									log.debug("table custom_field(" + toDeleteCFs.size() + ") records deleted.");
									getHibernateTemplate().deleteAll(toDeleteCFs);
								}
							}

							//->test_case_custom_field
							List tcfs = getHibernateTemplate().find("from TestCaseCustomField tcf where " + SQLRestrictions.inQuery("tcf.entityTypeId", toDeleteETIds));

							if(!tcfs.isEmpty()) {
								log.debug("Migrating test_case_custom_field(" + tcfs.size() + ") table for field entity_type_id");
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
									log.debug("table test_case_custom_field(" + toSaveCFs.size() + ") records migrated.");
									saveOrUpdateAll(toSaveCFs);
								}

								if(!toDeleteCFs.isEmpty()) {
									log.debug("table test_case_custom_field(" + toDeleteCFs.size() + ") records deleted.");
									getHibernateTemplate().deleteAll(toDeleteCFs);
								}
							}

							getHibernateTemplate().deleteAll(deletedETs);
						}
					}

					//(9) field_type
					log.debug("Migrating field_type Table ...");
					// Duplicates by name: custom fields of both kinds are moved to the first field
					// type of that name before the duplicates are deleted.
					List fts = fieldTypeManager.getAll();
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
							log.debug("Found duplicated records(" + toDeleteFTIds.size() + ")");
							//->custom_field
							List cfs = getHibernateTemplate().find("from CustomField cf where " + SQLRestrictions.inQuery("cf.fieldTypeId", toDeleteFTIds));
							CustomField cf;

							if(!cfs.isEmpty()) {
								log.debug("Migrating custom_field(" + cfs.size() + ") table for field field_type_id");
								for(Iterator it51=cfs.iterator();it51.hasNext();) {
									cf = (CustomField)it51.next();
									cf.setFieldTypeId((Long)oldFTIdNewFTIdMap.get(cf.getFieldTypeId()));
								}

								saveOrUpdateAll(cfs);
							}

							//->test_case_custom_field
							List tcfs = getHibernateTemplate().find("from TestCaseCustomField tcf where " + SQLRestrictions.inQuery("tcf.fieldTypeId", toDeleteFTIds));
							TestCaseCustomField tcf;

							if(!tcfs.isEmpty()) {
								log.debug("Migrating test_case_custom_field(" + tcfs.size() + ") table for field field_type_id");
								for(Iterator it52=tcfs.iterator();it52.hasNext();) {
									tcf = (TestCaseCustomField)it52.next();
									tcf.setFieldTypeId((Long)oldFTIdNewFTIdMap.get(tcf.getFieldTypeId()));
								}

								saveOrUpdateAll(tcfs);
							}

							getHibernateTemplate().deleteAll(toDeleteFTs);
						}
					}

					//(10) preference
					log.debug("Migrating preference Table ...");
					// User preferences are moved to the first preference of a repeated name, then
					// the repeats are deleted.
					List prefs = preferenceManager.getAll();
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
							log.debug("Found duplicated records(" + toDeletePrefIds.size() + ")");
							//->user_preference
							List ups = getHibernateTemplate().find("from UserPreference up where " + SQLRestrictions.inQuery("up.preferenceId", toDeletePrefIds));
							UserPreference up;

							if(!ups.isEmpty()) {
								log.debug("Migrating user_preference(" + ups.size() + ") table for field preference_id");

								for(Iterator it54=ups.iterator();it54.hasNext();) {
									up = (UserPreference)it54.next();
									up.setPreferenceId((Long)oldPrefIdNewPrefIdMap.get(up.getPreferenceId()));
								}

								saveOrUpdateAll(ups);
							}

							getHibernateTemplate().deleteAll(toDeletePrefs);
						}
					}

					//(11) release_status
					log.debug("Migrating release_status Table ...");
					// Project releases are moved to the first release status of a repeated name
					// before the repeats are deleted.
					List rss = releaseStatusManager.getAll();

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
							log.debug("Found duplicated records(" + toDeleteRSIds.size() + ")");
							//->project_release
							List releases = getHibernateTemplate().find("from ProjectRelease rel where " + SQLRestrictions.inQuery("rel.releaseStatusId", toDeleteRSIds));
							ProjectRelease release;

							if(!releases.isEmpty()) {
								log.debug("Migrating project_release(" + releases.size() + ") table for field release_status_id");
								for(Iterator it56=releases.iterator();it56.hasNext();) {
									release = (ProjectRelease)it56.next();
									release.setReleaseStatusId((Long)oldRSIdNewRSIdMap.get(release.getReleaseStatusId()));
								}

								saveOrUpdateAll(releases);
							}

							getHibernateTemplate().deleteAll(toDeleteRSs);
						}
					}

					//(12) requirement_status
					log.debug("Migrating requirement_status Table ...");
					// Keyed by name alone, so a planned and an unplanned status sharing a name
					// count as duplicates here. Requirements and workflow transitions are moved to
					// the status read first.
					List rsts = requirementStatusManager.getAll();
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
							log.debug("Found duplicated records(" + toDeleteRSTIds.size() + ")");
							//->requirement
							List reqs = getHibernateTemplate().find("from Requirement req where " + SQLRestrictions.inQuery("req.requirementStatusId", toDeleteRSTIds));
							Requirement req;

							if(!reqs.isEmpty()) {
								log.debug("Migrating requirement(" + reqs.size() + ") table for field requirement_status_id");

								for(Iterator it58=reqs.iterator();it58.hasNext();) {
									req = (Requirement)it58.next();
									req.setRequirementStatusId((Long)oldRSTIdNewRSTIdMap.get(req.getRequirementStatusId()));
								}

								saveOrUpdateAll(reqs);
							}

							//->worflow_transition
							List wfts = getHibernateTemplate().find("from WorkflowTransition wft where " + SQLRestrictions.inQuery("wft.sourceStatusId", toDeleteRSTIds) + " or " + SQLRestrictions.inQuery("wft.targetStatusId", toDeleteRSTIds));
							WorkflowTransition wft;

							if(!wfts.isEmpty()) {
								log.debug("Migrating workflow_transition(" + wfts.size() + ") table for field source_status_id/target_status_id");

								for(Iterator it59=wfts.iterator();it59.hasNext();) {
									wft = (WorkflowTransition)it59.next();
									// Source and target are mapped separately, so a transition
									// where only one end was a duplicate keeps the other end.
									if(oldRSTIdNewRSTIdMap.get(wft.getSourceStatusId())!=null) wft.setSourceStatusId((Long)oldRSTIdNewRSTIdMap.get(wft.getSourceStatusId()));
									if(oldRSTIdNewRSTIdMap.get(wft.getTargetStatusId())!=null) wft.setTargetStatusId((Long)oldRSTIdNewRSTIdMap.get(wft.getTargetStatusId()));
								}

								saveOrUpdateAll(wfts);
							}
							
							getHibernateTemplate().deleteAll(toDeleteRSTs);
						}
					}

					//(13) resource_type
					log.debug("Migrating resource_type Table ...");
					// Roles and operations are moved to the first resource type of a repeated name
					// before the repeats are deleted.
					List rts = resourceTypeManager.getAll();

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
							log.debug("Found duplicated records(" + toDeleteRTIds.size() + ")");
							//->role
							List roles = getHibernateTemplate().find("from Role role where " + SQLRestrictions.inQuery("role.resourceTypeId", toDeleteRTIds));
							Role role;
							if(!roles.isEmpty()) {
								log.debug("Migrating role(" + roles.size() + ") table for field resource_type_id");

								for(Iterator it61=roles.iterator();it61.hasNext();) {
									role = (Role)it61.next();
									role.setResourceTypeId((Long)oldRTIdNewRTIdMap.get(role.getResourceTypeId()));
								}

								saveOrUpdateAll(roles);
							}

							//->operation
							List operations = getHibernateTemplate().find("from Operation opr where " + SQLRestrictions.inQuery("opr.resourceTypeId", toDeleteRTIds));
							Operation opr;
							if(!operations.isEmpty()) {
								log.debug("Migrating operation(" + operations.size() + ") table for field resource_type_id");

								for(Iterator it62=operations.iterator();it62.hasNext();) {
									opr = (Operation)it62.next();
									opr.setResourceTypeId((Long)oldRTIdNewRTIdMap.get(opr.getResourceTypeId()));
								}

								saveOrUpdateAll(operations);
							}

							getHibernateTemplate().deleteAll(toDeleteRTs);
						}
					}

					//(14) operation
					log.debug("Migrating operation Table ...");
					// Operations are keyed by name alone, across resource types. Role operations
					// and workflow transition permissions are moved to the surviving id.
					List oprs = operationManager.getAll();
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
							log.debug("Found duplicated records(" + toDeleteOprIds.size() + ")");
							//->role_operation
							List ros = getHibernateTemplate().find("from RoleOperation ro where " + SQLRestrictions.inQuery("ro.operationId", toDeleteOprIds));
							RoleOperation ro;

							if(!ros.isEmpty()) {
								log.debug("Migrating role_operation(" + ros.size() + ") table for field operation_id");

								for(Iterator it64=ros.iterator();it64.hasNext();) {
									ro = (RoleOperation)it64.next();
									ro.setOperationId((Long)oldOprIdNewOprIdMap.get(ro.getOperationId()));
								}

								saveOrUpdateAll(ros);
							}

							//->workflow_transition
							List wfts = getHibernateTemplate().find("from WorkflowTransition wft where " + SQLRestrictions.inQuery("wft.permissionId", toDeleteOprIds));
							WorkflowTransition wft;

							if(!wfts.isEmpty()) {
								log.debug("Migrating workflow_transition(" + wfts.size() + ") table for field permission_id");

								for(Iterator it65=wfts.iterator();it65.hasNext();) {
									wft = (WorkflowTransition)it65.next();
									wft.setPermissionId((Long)oldOprIdNewOprIdMap.get(wft.getPermissionId()));
								}

								saveOrUpdateAll(wfts);
							}

							getHibernateTemplate().deleteAll(toDeleteOprs);
						}
					}

					//(15) test_case_status
					log.debug("Migrating test_case_status Table ...");
					// Duplicate statuses by name: logs, run steps, run entries, compute rules and
					// rule step statuses are moved to the first status of that name. In the log,
					// the previous and next status ids are mapped separately.
					List tcss = testCaseStatusManager.getAll();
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
							log.debug("Found duplicated records(" + toDeleteTCSIds.size() + ")");

							//->test_cycle_test_case_log
							List tctcls = getHibernateTemplate().find("from TestCycleTestCaseLog tctcl where " + SQLRestrictions.inQuery("tctcl.nextTestCaseStatusId", toDeleteTCSIds) + " or " + SQLRestrictions.inQuery("tctcl.previousTestCaseStatusId", toDeleteTCSIds));
							TestCycleTestCaseLog tctcl;

							if(!tctcls.isEmpty()) {
								log.debug("Migrating operation(" + tctcls.size() + ") table for field previous_test_case_status_id/next_test_case_status_id");

								for(Iterator it67=tctcls.iterator();it67.hasNext();) {
									tctcl = (TestCycleTestCaseLog)it67.next();
									if(oldTCSIdNewTCSIdMap.get(tctcl.getPreviousTestCaseStatusId())!=null) tctcl.setPreviousTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(tctcl.getPreviousTestCaseStatusId()));
									if(oldTCSIdNewTCSIdMap.get(tctcl.getNextTestCaseStatusId())!=null) tctcl.setNextTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(tctcl.getNextTestCaseStatusId()));
								}

								saveOrUpdateAll(tctcls);
							}

							//->test_cycle_test_step
							List tctss = getHibernateTemplate().find("from TestCycleTestStep tcts where " + SQLRestrictions.inQuery("tcts.statusId", toDeleteTCSIds));
							TestCycleTestStep tcts;

							if(!tctss.isEmpty()) {
								log.debug("Migrating test_cycle_test_step(" + tctss.size() + ") table for field status_id");

								for(Iterator it68=tctss.iterator();it68.hasNext();) {
									tcts = (TestCycleTestStep)it68.next();
									tcts.setStatusId((Long)oldTCSIdNewTCSIdMap.get(tcts.getStatusId()));
								}

								saveOrUpdateAll(tctss);
							}

							//->test_cycle_test_case
							List tctcs = getHibernateTemplate().find("from TestCycleTestCase tctc where " + SQLRestrictions.inQuery("tctc.testCaseStatusId", toDeleteTCSIds));
							TestCycleTestCase tctc;

							if(!tctcs.isEmpty()) {
								log.debug("Migrating test_cycle_test_case(" + tctcs.size() + ") table for field test_case_status_id");

								for(Iterator it69=tctcs.iterator();it69.hasNext();) {
									tctc = (TestCycleTestCase)it69.next();
									tctc.setTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(tctc.getTestCaseStatusId()));
								}

								saveOrUpdateAll(tctcs);
							}

							//->status_compute_rule
							List scrs = getHibernateTemplate().find("from StatusComputeRule scr where " + SQLRestrictions.inQuery("scr.testCaseStatusId", toDeleteTCSIds));
							StatusComputeRule scr;

							if(!scrs.isEmpty()) {
								log.debug("Migrating status_compute_rule(" + scrs.size() + ") table for field test_case_status_id");

								for(Iterator it70=scrs.iterator();it70.hasNext();) {
									scr = (StatusComputeRule)it70.next();
									scr.setTestCaseStatusId((Long)oldTCSIdNewTCSIdMap.get(scr.getTestCaseStatusId()));
								}

								saveOrUpdateAll(scrs);
							}

							//->status_compute_rule_test_step_status
							List scrtsss = getHibernateTemplate().find("from StatusComputeRuleTestStepStatus scrtss where " + SQLRestrictions.inQuery("scrtss.testStepStatusId", toDeleteTCSIds));
							StatusComputeRuleTestStepStatus scrtss;

							if(!scrtsss.isEmpty()) {
								log.debug("Migrating status_compute_rule_test_step_status(" + scrtsss.size() + ") table for field test_step_status_id");

								for(Iterator it71=scrtsss.iterator();it71.hasNext();) {
									scrtss = (StatusComputeRuleTestStepStatus)it71.next();
									scrtss.setTestStepStatusId((Long)oldTCSIdNewTCSIdMap.get(scrtss.getTestStepStatusId()));
								}

								saveOrUpdateAll(scrtsss);
							}

							getHibernateTemplate().deleteAll(toDeleteTCSs);
						}
					}

					//(16) workflow
					log.debug("Migrating workflow Table ...");
					// The workflow managers are fetched from the context by bean name at this
					// point instead of being injected.
					WorkflowManager workflowManager = (WorkflowManager) ctx.getBean("workflowManager");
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
							log.debug("Found duplicated records(" + toDeleteIds.size() + ")");
							//->workflow_transition
							List wfts = getHibernateTemplate().find("from WorkflowTransition wft where " + SQLRestrictions.inQuery("wft.workflowId", toDeleteIds));
							WorkflowTransition wft;
							if(!wfts.isEmpty()) {
								log.debug("Migrating workflow_transition(" + wfts.size() + ") table for field workflow_id");

								for(Iterator it73=wfts.iterator();it73.hasNext();) {
									wft = (WorkflowTransition)it73.next();
									wft.setWorkflowId((Long)oldIdNewIdMap.get(wft.getWorkflowId()));
								}

								saveOrUpdateAll(wfts);
							}
						}

						if(!toDeleteWFs.isEmpty()) {
							getHibernateTemplate().deleteAll(toDeleteWFs);	
						}
					}

					//(17) workflow_transition
					log.debug("Migrating workflow_transition Table ...");
					WorkflowTransitionManager workflowTransitionManager = (WorkflowTransitionManager) ctx.getBean("workflowTransitionManager");
					List wts = workflowTransitionManager.getAll();
					if(!wts.isEmpty()) {
						WorkflowTransition wt;
						List deletedWTs = new ArrayList();
						MultiKeyMap wtMap = new MultiKeyMap();
						Long permissionId;

						// A null permission counts as 0 in the key, so two transitions that both
						// have a null permission and the same other fields are duplicates. Rows
						// missing workflow, source, target or planned flag are deleted.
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
							log.debug("Found duplicated records(" + deletedWTs.size() + ")");
							getHibernateTemplate().deleteAll(deletedWTs);
						}
					}

					//(18) field_option
					log.debug("Migrating field_option Table ...");
					List fos = fieldOptionManager.getAll();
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

							// Options missing a field or option text are deleted without
							// replacement. Repeats of field, unique key and option are deleted and
							// mapped to the first option as id strings, because entity field
							// values store option ids as strings.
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
							log.debug("Migrated records(" + toSaveFOs.size() + ")");
							saveOrUpdateAll(toSaveFOs);	
						}

						if(!toDeleteFOs.isEmpty()) {
							log.debug("Found duplicated records(" + toDeleteFOs.size() + ")");
							if(!fieldIds.isEmpty()) {
								// Entity field values pointing at a deleted option are moved to
								// its replacement, or deleted when it has none, before the options
								// themselves are deleted.
								migrateUCinEFDuetoFieldOption("RequirementField", fieldIds, toDeleteIds, oldIdNewIdMap);
								migrateUCinEFDuetoFieldOption("TestCaseField", fieldIds, toDeleteIds, oldIdNewIdMap);
								migrateUCinEFDuetoFieldOption("TestStepField", fieldIds, toDeleteIds, oldIdNewIdMap);
							}

							getHibernateTemplate().deleteAll(toDeleteFOs);	
						}
					}

					//(19) project_custom_field
					log.debug("Migrating project_custom_field Table ...");
					List pcss = projectCustomFieldManager.getAll();
					if(!pcss.isEmpty()) {
						List deletedPCSs = new ArrayList();
						MultiKeyMap pcsMap = new MultiKeyMap();
						ProjectCustomField pcs;

						for(Iterator it76=pcss.iterator();it76.hasNext();) {
							pcs = (ProjectCustomField) it76.next();
							Long projectId = pcs.getProjectId();

							// Project custom fields missing either id, and repeats of the same
							// project and field, are deleted; the first row read survives.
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
							log.debug("Found duplicated records(" + deletedPCSs.size() + ")");
							getHibernateTemplate().deleteAll(deletedPCSs);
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
					log.debug("Migrating role Table ...");
					// Roles are keyed by name, resource type and organization, where a null
					// organization counts as 0. Nameless or typeless roles are deleted along with
					// their project user roles and role operations. Those of a duplicate are moved
					// to the first role.
					List roles = roleManager.getAll();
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
							log.debug("Migrating records(" + nonDeletedRoles.size() + ")");
							saveOrUpdateAll(nonDeletedRoles);
						}

						if(!deletedRoles.isEmpty()) {
							log.debug("Found duplicated records(" + deletedRoles.size() + ")");
							//->project_user_role
							List puRoles = getHibernateTemplate().find("from ProjectUserRole pur where " + SQLRestrictions.inQuery("pur.roleId", toDeleteRoleIds));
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
									log.debug("Migrating (Save) project_user_role(" + toSavePURoles.size() + ") table for field role_id");
									saveOrUpdateAll(toSavePURoles);
								}

								if(!toDeletePURoles.isEmpty()) {
									log.debug("Migrating (Delete) project_user_role(" + toDeletePURoles.size() + ") table for field role_id");
									getHibernateTemplate().deleteAll(toDeletePURoles);
								}
							}

							//->role_operation
							List roleOperations = getHibernateTemplate().find("from RoleOperation ro where " + SQLRestrictions.inQuery("ro.roleId", toDeleteRoleIds));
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
									log.debug("Migrating (Save) role_operation(" + toSaveRoleOprs.size() + ") table for field role_id");
									saveOrUpdateAll(toSaveRoleOprs);
								}

								if(!toDeleteRoleOprs.isEmpty()) {
									log.debug("Migrating (Delete) role_operation(" + toDeleteRoleOprs.size() + ") table for field role_id");
									getHibernateTemplate().deleteAll(toDeleteRoleOprs);
								}
							}

							getHibernateTemplate().deleteAll(deletedRoles);
						}

					}

					//(21) role_operation
					log.debug("Migrating role_operation Table ...");
					// Runs after the role merge, which can leave two role operations with the same
					// role and operation. Those, and incomplete rows, are deleted here, and the
					// first row read is kept.
					List ros = roleOperationManager.getAll();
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
							log.debug("Migrating records(" + nonDeletedRoleOperations.size() + ")");
							saveOrUpdateAll(nonDeletedRoleOperations);
						}

						if(!deletedRoleOperations.isEmpty()) {
							log.debug("Found duplicated records(" + deletedRoleOperations.size() + ")");
							getHibernateTemplate().deleteAll(deletedRoleOperations);
						}

					}

					//(22) project_user
					log.debug("Migrating project_user Table ...");
					List pus = projectUserManager.getAll();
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

							// A repeated project and user pair is mapped to the first one, so that
							// its project user roles can be moved below. Incomplete rows have no
							// mapping, and their roles are deleted.
							ProjectUser ePU = (ProjectUser)puMap.get(pu.getProjectId(), pu.getUserId());
							if(ePU!=null) {
								deletedPUs.add(pu);
								oldIdNewIdMap.put(pu.getId(), ePU.getId());
								continue;
							}

							puMap.put(pu.getProjectId(), pu.getUserId(), pu);
						}

						if(!deletedPUs.isEmpty()) {
							log.debug("Found duplicated records(" + deletedPUs.size() + ")");

							List puIds = Util.getDomainIdList(deletedPUs);

							if(!puIds.isEmpty()) {
								//->project_user_role
								List puRoles = getHibernateTemplate().find("from ProjectUserRole pur where " + SQLRestrictions.inQuery("pur.projectUserId", puIds));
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
										log.debug("Migrating (Save) project_user_role(" + toSavePURs.size() + ") table for field project_user_id");
										saveOrUpdateAll(toSavePURs);
									}

									if(!toDeletePURs.isEmpty()) {
										log.debug("Migrating (Delete) project_user_role(" + toDeletePURs.size() + ") table for field project_user_id");
										getHibernateTemplate().deleteAll(toDeletePURs);
									}
								}
							}

							getHibernateTemplate().deleteAll(deletedPUs);
						}
					}

					//(23) project_user_role
					log.debug("Migrating project_user_role Table ...");
					// After the role and project user merges, repeated project user and role pairs
					// are deleted here.
					List purs = projectUserRoleManager.getAll();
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
							log.debug("Found duplicated records(" + deletedPURs.size() + ")");
							getHibernateTemplate().deleteAll(deletedPURs);
						}
					}

					//(24) organization_user
					log.debug("Migrating organization_user Table ...");
					// Organization users missing either id, and repeats of a pair, are deleted;
					// the first row read is kept.
					List ous = organizationUserManager.getAll();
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
							log.debug("Found duplicated records(" + deletedOUs.size() + ")");
							getHibernateTemplate().deleteAll(deletedOUs);
						}
					}

					//(25) requirement_dependency
					log.debug("Migrating requirement_dependency Table ...");
					// Duplicates here are soft-removed rather than deleted. Rows already removed
					// are saved as they are and do not claim the key, so an active row with the
					// same pair is still kept.
					List rds = requirementDependencyManager.getAll();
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
							log.debug("Migrating (Save) requirement_dependency(" + updatedRDs.size() + ") table");
							saveOrUpdateAll(updatedRDs);	
						}

						if(!deletedRDs.isEmpty()) {
							log.debug("Migrating (Delete) requirement_dependency(" + deletedRDs.size() + ") table");
							getHibernateTemplate().deleteAll(deletedRDs);
						}
					}

					//(26) test_case_dependency
					log.debug("Migrating test_case_dependency Table ...");
					// Test case dependencies missing an id, and repeats of a test case and
					// dependency pair, are deleted.
					List tds = testCaseDependencyManager.getAll();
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
							log.debug("Found duplicated records(" + deletedTDs.size() + ")");
							getHibernateTemplate().deleteAll(deletedTDs);
						}
					}

					//(27) requirement_user_vote
					log.debug("Migrating requirement_user_vote Table ...");
					// Votes missing a requirement or user, and repeated votes of one user on one
					// requirement, are deleted.
					List ruvs = requirementUserVoteManager.getAll();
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
							log.debug("Found duplicated records(" + deletedRUVs.size() + ")");
							getHibernateTemplate().deleteAll(deletedRUVs);
						}
					}

					//(28) status_compute_rule_test_step_status
					log.debug("Migrating status_compute_rule_test_step_status Table ...");
					List rules = statusComputeRuleTestStepStatusManager.getAll();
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
							log.debug("Found duplicated records(" + deletedRules.size() + ")");
							getHibernateTemplate().deleteAll(deletedRules);	
						}
					}

					//(29) user_preference
					log.debug("Migrating user_preference Table ...");
					// User preferences missing either id, and repeats of a user and preference
					// pair, are deleted.
					List ups = userPreferenceManager.getAll();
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
							log.debug("Found duplicated records(" + deletedUPs.size() + ")");
							getHibernateTemplate().deleteAll(deletedUPs);
						}
					}

					//(30) test_case_test_step
					log.debug("Migrating test_case_test_step Table ...");
					// Removed rows are saved untouched. A repeated test case and test step pair is
					// soft-removed and its run steps are moved to the first pair. Rows missing
					// either id are deleted, and their run steps are deleted with them because
					// they have no mapping.
					List tCaseTSs = testCaseTestStepManager.getAll();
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
							log.debug("Found duplicated records(" + toDeleteIds.size() + ")");

							//->test_cycle_test_step
							List trtss = getHibernateTemplate().find("from TestCycleTestStep trts where " + SQLRestrictions.inQuery("trts.testCaseTestStepId", toDeleteIds));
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
									log.debug("Migrating (Save) test_cycle_test_step(" + toSaveTRTSs.size() + ") table for field test_case_test_step");
									saveOrUpdateAll(toSaveTRTSs);
								}

								if(!toDeleteTRTSs.isEmpty()) {
									log.debug("Migrating (Delete) test_cycle_test_step(" + toDeleteTRTSs.size() + ") table for field test_case_test_step");
									getHibernateTemplate().deleteAll(toDeleteTRTSs);
								}
							}
						}

						if(!updatedTCaseTSs.isEmpty()) {
							log.debug("Migrating (Save) test_case_test_step(" + updatedTCaseTSs.size() + ") table");
							saveOrUpdateAll(updatedTCaseTSs);
						}

						if(!deleteTCaseTSs.isEmpty()) {
							log.debug("Migrating (Delete) test_case_test_step(" + deleteTCaseTSs.size() + ") table");
							getHibernateTemplate().deleteAll(deleteTCaseTSs);	
						}

					}

					//(31) test_cycle_test_case
					log.debug("Migrating test_cycle_test_case Table ...");
					// Newest first, so the most recently updated entry per test run and test case
					// survives, and the logs of older entries are moved onto it.
					List tctcs = getSessionFactory().getCurrentSession().createQuery("from TestCycleTestCase trtc order by trtc.updatedAt desc").list();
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
							log.debug("Found duplicated records(" + deletedTCTCs.size() + ")");

							List trtclogs = getHibernateTemplate().find("from TestCycleTestCaseLog trtclog where " + SQLRestrictions.inQuery("trtclog.testCycleTestCaseId", toDeleteIds));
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
									log.debug("Migrating (Save) test_cycle_test_case_log(" + toSaveTRTCLogs.size() + ") table");
									saveOrUpdateAll(toSaveTRTCLogs);
								}

								if(!toDeleteTRTCLogs.isEmpty()) {
									log.debug("Migrating (Delete) test_cycle_test_case_log(" + toDeleteTRTCLogs.size() + ") table");
									getHibernateTemplate().deleteAll(toDeleteTRTCLogs);
								}
							}

							getHibernateTemplate().deleteAll(deletedTCTCs);	
						}
					}

					//(32) test_cycle_test_step
					log.debug("Migrating test_cycle_test_step Table ...");
					// Newest first again: for each test run and test case step, the most recently
					// updated row is kept.
					List tCycleTSs = getSessionFactory().getCurrentSession().createQuery("from TestCycleTestStep trts order by trts.updatedAt desc").list();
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
							log.debug("Found duplicated records(" + deletedTCycleTSs.size() + ")");
							getHibernateTemplate().deleteAll(deletedTCycleTSs);
						}
					}

					//(33) requirement_field
					migrateUniqueEntityFieldEntities("requirement_field", requirementFieldManager);

					//(34) test_case_field
					migrateUniqueEntityFieldEntities("test_case_field", testCaseFieldManager);

					//(35) test_step_field
					migrateUniqueEntityFieldEntities("test_step_field", testStepFieldManager);

					//(36) artifact
					log.debug("Migrating Artifact Table ...");
					// Artifacts sharing an external id are merged by duplicateArtifactBug first.
					// migrateUniqueExternalEntities then runs with no field name, so it
					// soft-removes any repeats that remain without moving references.
					duplicateArtifactBug();
					migrateUniqueExternalEntities("artifact", null, artifactManager.getAll());

					//(37) requirement_source
					log.debug("Migrating requirement_source Table ...");
					// Repeated project and name sources are deleted. A duplicate's differing
					// description is appended to the kept source's description after a CRLF, so
					// "a" plus "b" gives "a\r\nb". REQUIREMENT links to the deleted sources are
					// moved to the kept one.
					List rqss = requirementSourceManager.getAll();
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
							log.debug("Migrating (Save) requirement_source(" + toSaveRSs.size() + ") table");
							saveOrUpdateAll(toSaveRSs);	
						}

						if(!deletedRSs.isEmpty()) {
							log.debug("Found duplicated records(" + deletedRSs.size() + ")");

							List toDeleteIds = Util.getDomainIdList(deletedRSs);
							List sourceLinks = entityLinkManager.getByLinkedEntityIds(toDeleteIds, "REQUIREMENT", "REQUIREMENTSOURCE");

							if(!sourceLinks.isEmpty()) {
								log.debug("Migrating (Save) entity_link(" + sourceLinks.size() + ") table for field linked_entity_id");

								EntityLink el;

								for(Iterator it96=sourceLinks.iterator();it96.hasNext();) {
									el = (EntityLink) it96.next();
									if(oldIdNewIdMap.get(el.getLinkedEntityId()) !=null) el.setLinkedEntityId((Long)oldIdNewIdMap.get(el.getLinkedEntityId()));	
								}

								saveOrUpdateAll(sourceLinks);	
							}

							getHibernateTemplate().deleteAll(deletedRSs);
						}
					}

					//(38) entity_link
					log.debug("Migrating entity_link Table ...");
					// Only active links take part. Links missing one of the four ids, and repeats
					// of the four-id key, are soft-removed, and then all links are saved at once.
					List els = entityLinkManager.getAll();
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

						log.debug("Migrating records(" + els.size() + ")");
						saveOrUpdateAll(els);
					}

					// Collects tables whose duplicates are only reported here: baselines,
					// organizations, projects and users. If any table is listed, the step throws,
					// and migrateData rolls back all work done in this call.
					List tableNames = new ArrayList();

					//(39) baseline
					log.debug("Migrating baseline Table ...");
					List baselines = baselineManager.getAll();
					if(!baselines.isEmpty()) {
						Baseline baseline;
						MultiKeyMap map = new MultiKeyMap();
						List toDeleteBaselines = new ArrayList();

						for(Iterator it98=baselines.iterator();it98.hasNext();) {
							baseline = (Baseline)it98.next();

							baseline.setRemove(baseline.getRemove());

							// Removed baselines are skipped. Active ones with a repeated project
							// and name are counted, not changed.
							if(baseline.getRemove()!=null && baseline.getRemove()==true) { //REMOVED
								continue;
							}

							if(map.get(baseline.getProjectId(), baseline.getName()) != null) {
								toDeleteBaselines.add(baseline);
								continue;
							}

							map.put(baseline.getProjectId(), baseline.getName(), baseline);
						}

						saveOrUpdateAll(baselines);

						if(!toDeleteBaselines.isEmpty()) {
							log.debug("Found duplicated records(" + toDeleteBaselines.size() + ")");
							tableNames.add("baseline");
						}
					}


					//(40) organization
					log.debug("Migrating organization Table ...");
					List orgs = organizationManager.getAll();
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

							// Organizations and projects are compared by external id, and a repeat
							// is only counted.
							if(map.get(org1.getExternalId()) != null) {
								toDeleteOrgs.add(org1);
								continue;
							}

							map.put(org1.getExternalId(), org1);
						}

						saveOrUpdateAll(orgs);

						if(!toDeleteOrgs.isEmpty()) {
							log.debug("Found duplicated records(" + toDeleteOrgs.size() + ")");
							tableNames.add("organization");
						}
					}

					//(41) project
					log.debug("Migrating project Table ...");
					List projects = projectManager.getAll();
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

						saveOrUpdateAll(projects);

						if(!toDeleteProjects.isEmpty()) {
							log.debug("Found duplicated records(" + toDeleteProjects.size() + ")");
							tableNames.add("project");
						}
					}

					//(42) user
					log.debug("Migrating rmsis_user Table ...");
					List users = userManager.getAll();
					if(!users.isEmpty()) {

						List deletedUsers = new ArrayList();
						List toDeleteUsers = new ArrayList();
						Map userMap = new HashMap();
						User user;
						User eUser;

						for(Iterator it101=users.iterator();it101.hasNext();) {
							user = (User) it101.next();
							user.setRemove(user.getRemove());

							// Removed or DELETED users are collected and saved as they are. An
							// active user whose username was already seen is soft-removed and
							// counted, which makes the step fail below.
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

							log.debug("Found duplicated records(" + toDeleteUsers.size() + ")");
						}

						deletedUsers.addAll(toDeleteUsers);
						if(!deletedUsers.isEmpty()) {
							saveOrUpdateAll(deletedUsers);
						}
					}

					if(!tableNames.isEmpty()) {
						throw new RMsisException("Duplicate records found in the following tables : " + tableNames + ".\r\n Please contact support with log files to resolve this issue.");
					}
					
					// Resets the post-migration counter, so that postMigrateData adds all
					// constraints again after this cleanup.
					updateIfNotExists(SimpleConstants.LAST_POST_MIGRATED_STEP, "", "0");
				}else if(step==32){
					//action:
					//-> add permissions to role manager for MANAGE_BASELINES
					
					List orgs = organizationManager.getAll();
					// Step 32 grants MANAGE_BASELINES to managers and unhides all comments. It
					// also sets each test case's creator from the user of its CREATE change group
					// on TC_NAME.
					Long manageBaselinesPermission = operationManager.getIdByName(Permission.MANAGE_BASELINES, "PROJECT");
					
					for(Iterator it102=orgs.iterator();it102.hasNext();) {
						Organization org1 = (Organization) it102.next();
						Long orgId = org1.getId();
						
						Long managerId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						roleOperationManager.createIfNotExists(managerId, manageBaselinesPermission, orgId);
					}
					
					List comments = commentManager.getAll();
					if(!comments.isEmpty()) {
						for(Iterator it=comments.iterator();it.hasNext();) {
							Comment comment = (Comment) it.next();
							
							comment.setIsHide(false);
						}
						
						saveOrUpdateAll(comments);
					}
					
					Long tcTypeId = entityTypeManager.getIdByName("TESTCASE");
					List cgs = getSessionFactory().getCurrentSession().createQuery("from ChangeGroup cg where cg.id in (select ci.changeGroupId from ChangeItem ci where ci.operation = :operation and ci.fieldName = :fieldName and ci.entityTypeId=:entityTypeId)")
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
						
						List tcs = testCaseManager.getAll();
						
						for(Iterator it=tcs.iterator();it.hasNext();) {
							TestCase tc = (TestCase) it.next();
							
							// A test case with no matching change group gets a null creator.
							tc.setCreatorId((Long)entityIdCreatorIdMap.get(tc.getId()));
						}
						
						if(!tcs.isEmpty()) {
							saveOrUpdateAll(tcs);
						}
					}

				}else if(step==34) {
					// Step 34 makes sure each of the four weighted option lists has a default.
					// When none is found it creates one named defaultName with weight -1 and
					// default true, and fills in those defaults on requirements that have a
					// missing value.
					String defaultName = "???";
					Integer defaultWeight = -1;
					//create default weightage options where missing and fill them into requirements
					Long defaultFeasibilityId = feasibilityManager.getDefaultOptionId();
					
					if(defaultFeasibilityId == null) {
						Feasibility defaultFeasibility = feasibilityManager.create(defaultName, defaultWeight, true);
						defaultFeasibilityId = defaultFeasibility.getId();
					}
					
					Long defaultCriticalityId = criticalityManager.getDefaultOptionId();
					
					if(defaultCriticalityId == null) {
						Criticality defaultCriticality = criticalityManager.create(defaultName, defaultWeight, true);
						defaultCriticalityId = defaultCriticality.getId();
					}
					
					Long defaultTechnicalRiskId = technicalRiskManager.getDefaultOptionId();
					
					if(defaultTechnicalRiskId == null) {
						TechnicalRisk defaultTechnicalRisk = technicalRiskManager.create(defaultName, defaultWeight, true);
						defaultTechnicalRiskId = defaultTechnicalRisk.getId();
					}
					
					Long defaultPriorityId = priorityManager.getDefaultOptionId();
					
					if(defaultPriorityId == null) {
						Priority defaultPriority = priorityManager.create(defaultName, defaultWeight, true);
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
					
					saveOrUpdateAll(effectedRequirements);
					
				}else if(step == 35) {
					//remove entity_link betwen deleted test case categories and test cases
					//get deleted links for project and test case category
					List links = entityLinkManager.getRemovedEntityLinks("PROJECT", "TESTCASECATEGORY");
					
					//extract test case category ids from those links
					List testCaseCategoryIds = new ArrayList();
					// Removed PROJECT to TESTCASECATEGORY links give the ids of the deleted
					// categories. Links from test cases to those categories are then soft-removed.
					for(Iterator it103=links.iterator();it103.hasNext();) {
						EntityLink link = (EntityLink) it103.next();
						testCaseCategoryIds.add(link.getLinkedEntityId());
					}
					
					//get links to test cases by these deleted test case categories and mark them as deleted
					if(!testCaseCategoryIds.isEmpty()) {
					  List testCaseTestCaseCategoryLinks = entityLinkManager.getByLinkedEntityIds(testCaseCategoryIds,"TESTCASE","TESTCASECATEGORY");
					  
					  for(Iterator it104=testCaseTestCaseCategoryLinks.iterator();it104.hasNext();) {
						EntityLink link = (EntityLink) it104.next();
						link.setRemove(true);
					  }
					  
					  entityLinkManager.saveOrUpdateAll(testCaseTestCaseCategoryLinks);
					}
				}else if(step == 36) {
					//resync projects where was not synced earlier
					List projects = projectManager.getAllProjects();
					
					// Step 36 syncs every project that has never been synced, meaning its sync
					// date is null, through jiraSync.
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
						// The HQL entity name is built as type plus "Field", giving
						// RequirementField, TestCaseField and TestStepField. Rows with no text
						// value and a null or empty value are deleted.
						List efs = getHibernateTemplate().find("from " + type + "Field ef where ef.textValue is null and (ef.value is null OR ef.value like '')");
						getHibernateTemplate().deleteAll(efs);
					}
				}else if(step == 38) {
					
					//first delete test cases linked to deleted requirements and test cases
					deleteTestCaseslinkedToDeletedRequirement();
					deleteTestCaseslinkedToDeletedTestCase();
					
					//then delete links from deleted entity
					//fetch deleted requirements, test cases
					//fetch links pointing to list_of deleted requirements, test cases and remove
					String[] entityTypes = {"REQUIREMENT","TESTCASE"};
					// For requirements, deleted entities are found through the removed PROJECT
					// links of each linked type, and REQUIREMENT links pointing at them are
					// removed. For test cases only ARTIFACT is checked, as ARTIFACT to TESTCASE
					// links from the removed artifacts.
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
							
							List deletedEntityList = entityLinkManager.getRemovedEntityLinks("PROJECT", linkedEntityType);
							
							Set entityIdsLinkedToDeletedOnes = new HashSet();
							for(Iterator it106=deletedEntityList.iterator();it106.hasNext();) {
								EntityLink link = (EntityLink) it106.next();
								entityIdsLinkedToDeletedOnes.add(link.getLinkedEntityId());
							}
							
							
							if(!entityIdsLinkedToDeletedOnes.isEmpty()) {
								List linksPointingToDeletedEntity = new ArrayList();
								
								//fetch links by entity ids linked to deleted entities
								if(entityType.equals("REQUIREMENT")) {
									linksPointingToDeletedEntity = entityLinkManager.getByLinkedEntityIds(entityIdsLinkedToDeletedOnes, entityType, linkedEntityType);
								} else if(entityType.equals("TESTCASE")) {
									linksPointingToDeletedEntity = entityLinkManager.getByEntityIds(entityIdsLinkedToDeletedOnes, linkedEntityType, entityType,null);
								}
								
								for(Iterator it107=linksPointingToDeletedEntity.iterator();it107.hasNext();) {
									EntityLink link = (EntityLink) it107.next();
									link.setRemove(true);
								}
								entityLinkManager.saveOrUpdateAll(linksPointingToDeletedEntity);
							}
						}
					}
				}else if(39 == step) {
					
					//remove change groups and items of all entities within testruns
					List operations = new ArrayList();
					operations.add("TESTRUN_ADDED");
					operations.add("TESTRUN_REMOVE");
					// Step 39 removes the change history of the TESTRUN_ADDED and TESTRUN_REMOVE
					// operations through changeGroupManager.
					changeGroupManager.deleteChangeGroupAndChangeItemByOperations(operations);
					
				}else if(step == 40) {
					//for all deleted requirements fetch splitted and parent requirements and other links remove it from recycle bin
					deleteLinksFromDeletedRequirementToOtherEntity();
					//then fetch deleted test cases fetch their links to test cases categories and remove those links
					List linksOfDeletedEntity = entityLinkManager.getRemovedEntityLinks("PROJECT", "TESTCASE");
					
					// Test case ids come from removed PROJECT to TESTCASE links. Their TESTCASE to
					// TESTCASECATEGORY links are soft-removed.
					Set deletedTestCaseIds = new HashSet();
					for(Iterator it108=linksOfDeletedEntity.iterator();it108.hasNext();) {
						EntityLink link = (EntityLink) it108.next();
						deletedTestCaseIds.add(link.getLinkedEntityId());
					}
					
					//fetch links by entity ids of deleted test cases
					linksOfDeletedEntity = entityLinkManager.getByEntityIds(deletedTestCaseIds, "TESTCASE", "TESTCASECATEGORY", null);
					for(Iterator it109=linksOfDeletedEntity.iterator();it109.hasNext();) {
						EntityLink link = (EntityLink) it109.next();
						link.setRemove(true);
					}
					entityLinkManager.saveOrUpdateAll(linksOfDeletedEntity);

				}else if(step == 41) {
					// Step 41 fetches user keys for all non-deleted external user ids from
					// jiraSync and stores them through updateExternalKeys.
					List externalUserIds = userManager.getAllExternalIdsExceptDeleted();
					
					Map usernameUserkeyMap = jiraSync.getUsernameUserkeyMap(externalUserIds);
				    userManager.updateExternalKeys(usernameUserkeyMap);
				    
				}else if(step == 42) {
					List orgs = organizationManager.getAll();
					
					// Step 42 grants the uncommit operations: all three to manager, and test case
					// and test run to the two test roles.
					Long uncommitRequirement = operationManager.getIdByName(Permission.UNCOMMIT_REQUIREMENT, "PROJECT");
					Long uncommitTestCase = operationManager.getIdByName(Permission.UNCOMMIT_TESTCASE, "PROJECT");
					Long uncommitTestRun = operationManager.getIdByName(Permission.UNCOMMIT_TESTRUN, "PROJECT");
					
					for(Iterator it110=orgs.iterator();it110.hasNext();) {
						Organization org = (Organization) it110.next();
						Long orgId = org.getId();
						
						Long managerId = roleManager.getIdByName(RoleConstants.MANAGER, "PROJECT", orgId);
						Long testManagerId = roleManager.getIdByName(RoleConstants.TEST_MANAGER, "PROJECT", orgId);
						Long testingTeamManagerId = roleManager.getIdByName(RoleConstants.TESTING_TEAM_MEMBER, "PROJECT", orgId);
						
						roleOperationManager.createIfNotExists(managerId, uncommitRequirement, orgId);
						roleOperationManager.createIfNotExists(managerId, uncommitTestCase, orgId);
						roleOperationManager.createIfNotExists(managerId, uncommitTestRun, orgId);
						roleOperationManager.createIfNotExists(testManagerId, uncommitTestCase, orgId);
						roleOperationManager.createIfNotExists(testManagerId, uncommitTestRun, orgId);
						roleOperationManager.createIfNotExists(testingTeamManagerId, uncommitTestCase, orgId);
						roleOperationManager.createIfNotExists(testingTeamManagerId, uncommitTestRun, orgId);
					}
					
				}else if(step == 43) {
					//create artifact sync status for each project
					List projects = projectManager.getAllProjects();
					
					for(Iterator it111=projects.iterator();it111.hasNext();) {
						Project project = (Project) it111.next();
						// Step 43 creates an artifact sync status for every project.
						rmsisSyncStatusManager.createArtifactSyncStatus(project, true);
					}
				}else if(step == 44) {
					
					log.info("Resetting RMsis Sync Status for all Projects");
					
					// The reset runs only when 44 is the first step of this call. When the run
					// started at an earlier step, step 44 is recorded without resetting. The reset
					// date is Date(0), time zero.
					if(fromStep == step) {
		
						List projects = projectManager.getAllProjects();
	
						Date syncDate = new Date(0);
	
						for(Iterator ite = projects.iterator(); ite.hasNext();) {
							Project project = (Project) ite.next();
							rmsisSyncStatusManager.resetSync(project.getId(), syncDate);
						}
	
					}
				}else if (step == 45) {
					
					log.info("Cloning description field in plain text for requirements");
					// Step 45 fills the plain-text copies of requirement descriptions and of
					// rich-text custom fields of requirements, test cases and test steps, each
					// helper in its own stateless transaction.
					migrateRequirementDescriptionToPlainText();
					
					log.info("Cloning requirement custom field text");
					migrateRequirementCustomFieldDescriptionToPlainText();
					
					log.info("Cloning test case custom field text");
					migrateTestCaseCustomFieldDescriptionToPlainText();
					
					log.info("Cloning test step custom field text");
					migrateTestStepCustomFieldDescriptionToPlainText();
					
				}else if(step == 46) {
                    //delete artifact-testcase links across projects
					
					List entityLinks = entityLinkManager.getEntityLinks("ARTIFACT", "TESTCASE");
					
					log.info("Total entity links to process: " + entityLinks.size());
					
					long startTime = System.nanoTime();
					
					for(Iterator it=entityLinks.iterator();it.hasNext();) {
					  EntityLink entityLink = (EntityLink) it.next();
					  
					  // The artifact is the entity of the link and the test case the linked
					  // entity. Each test case's project is read from its PROJECT to TESTCASE
					  // link.
					  Long artifactId = entityLink.getEntityId();
					  Long testCaseId = entityLink.getLinkedEntityId();
					
					  Long artifactProject = artifactManager.getProjectIdByArtifactId(artifactId);
					  Long testCaseProject = entityLinkManager.getEntityIdByLinkedEntityId(testCaseId, "PROJECT", "TESTCASE");
					
					  // A link whose artifact and test case projects differ is deleted outright,
					  // not soft-removed.
					  if(!artifactProject.equals(testCaseProject)) {
						getHibernateTemplate().delete(entityLink);
					  }
					
					}
					
					long endTime = System.nanoTime();
					
					log.info("Total time taken: " + (endTime - startTime) + " nano seconds");
				
				}else if(step == 47) {
					//commit all baselines
					List baselines = baselineManager.getAll();
					
					log.info("Committing baselines: " + baselines.size());
					
					// Step 47 sets every baseline to committed.
					for(Iterator it=baselines.iterator();it.hasNext();) {
						Baseline baseline = (Baseline)it.next();
						
						baseline.setIsCommitted(true);
					}
					
					baselineManager.saveOrUpdateAll(baselines);
				
				}else if(step == 48) {
					migrateRequirementPlainTextHTMLText();
				
				}else if(step == 49) {
					
					//move requirement and test case counters of each project to the counter managers
					log.info("Migrating project entity counters to separate tables");
					
					// Step 49 copies each project's requirement and test case counters into the
					// separate counter tables.
					List projects = projectManager.getAllProjects();
					
					for(Iterator it=projects.iterator();it.hasNext();) {
						Project project = (Project) it.next();
						Long id = project.getId();
						
						requirementCounterManager.create(id, project.getNoOfRequirements());
						testCaseCounterManager.create(id, project.getNoOfTestCases());
					}
					
				}else if(step==50) {
					migrateEmptyRequirementPlainTextHTML();
				}
				
				// The step number is written after each step inside the same transaction. A
				// rollback therefore also undoes the record of every step run in this call.
				log.debug("Migration step " + step + " executed successfully");
				
				updateIfNotExists(SimpleConstants.LAST_MIGRATED_STEP, "", step + "");
			}
			
		}catch(Exception e) {
			// Any failure is wrapped with a message containing a line-break tag and rethrown, so
			// Spring rolls back the whole run.
			String msg = "An error occurred while upgrading RMsis.<br/> Error : " + e.getMessage();
			throw new RMsisException(msg, e);
		}
	}    
    
    //Populate NULL plain text fields with text fields.
    private void migrateEmptyRequirementPlainTextHTML() throws RMsisException {
    	// Runs on the stateless session in a transaction of its own, separate from the Spring
    	// transaction of migrateData. It copies text into plainText and htmlText for requirements
    	// whose plainText is null.
    	statelessSessionFactory.getSession().beginTransaction();
    	
		try{
			Criteria criteria = statelessSessionFactory.getSession().createCriteria(Requirement.class);
			criteria.add(Restrictions.isNull("plainText"));
			criteria.setProjection(Projections.rowCount());
			
			Long totalCount = (Long) criteria.uniqueResult();
			int jump = 50, skip = 0;
			
			log.debug("Total Number of requirement rows to update: " + totalCount);
			
			// The number of passes comes from the initial count, in steps of 50: 120 rows give
			// passes at 0, 50 and 100.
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
				    // Copies text unchanged into both plainText and htmlText; no HTML conversion
				    // takes place here.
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
			// A failure outside the per-row updates rolls back the transaction and closes the
			// session before rethrowing. Failures of a single row are only logged.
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
		// Copies text into plainText and htmlText for every requirement, 50 rows per page in id
		// order. The page offset is absolute because this filter selects the same rows before and
		// after the update.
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
    
    /**
     * Fills plainDescription from the HTML description of active requirements through
     * Util.getHTMLToPlainText, 50 rows per page, in a stateless transaction of its own.
     */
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
				// These pages have no ordering, so each page holds whatever rows the database
				// returns at that offset.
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
    
    /**
     * Only rich-text TESTCASE fields that have a text value are converted. The same joins and
     * filters are built once for the count and again for every page.
     */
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
				    // Only the converted text is written; textValue itself stays as it was.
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
	
	/** Fills the plain text value of rich text test step custom fields, page by page. ***/
	public void migrateTestStepCustomFieldDescriptionToPlainText () throws RMsisException {
		
		statelessSessionFactory.getSession().beginTransaction();
		
		try {
			
			Criteria countCriteria = statelessSessionFactory.getSession().createCriteria(TestStepField.class);
			countCriteria.createAlias("field", "f").createAlias("f.entityType", "et")
				.createAlias("f.fieldType", "ft")
				.add(Restrictions.conjunction()
						.add(Restrictions.eq("et.name", "TESTSTEP"))
						.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
			 countCriteria.add(Restrictions.isNotNull("textValue"));
			countCriteria.setProjection(Projections.rowCount());

			
			Long totalCount = (Long) countCriteria.uniqueResult();
			int rowCount = 50;
			int offset = 0;
			log.debug("Total Number of TestStepField Rows to update: "+totalCount);
			
			// offset advances by 50 whatever the page held, so 120 rows give pages at 0, 50 and
			// 100.
			while (offset < totalCount) {
				Criteria criteria = statelessSessionFactory.getSession().createCriteria(TestStepField.class);
				criteria.createAlias("field", "f").createAlias("f.entityType", "et")
					.createAlias("f.fieldType", "ft")
					.add(Restrictions.conjunction()
							.add(Restrictions.eq("et.name", "TESTSTEP"))
							.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
				criteria.add(Restrictions.isNotNull("textValue"));
				criteria.setProjection(
						Projections.projectionList()
								.add(Projections.property("id"))
								.add(Projections.property("textValue"))
								);
				criteria.setFirstResult(offset);
				criteria.setMaxResults(rowCount);
					
				List<Object[]> testStepFields = criteria.list();

				for (Object[] testStepField : testStepFields) {
					Query query = statelessSessionFactory.getSession().createQuery("UPDATE TestStepField tsf SET tsf.plainTextValue = :desc WHERE tsf.id = :id");
					query.setParameter("desc", Util.getHTMLToPlainText((String)testStepField[1]));
					query.setParameter("id", testStepField[0]);
					try {
						query.executeUpdate();
					} catch (Exception e) {
						log.error("Error converting to plain text ID: "+testStepField[0]);
						log.error("-- DESCRIPTION BEGIN --");
						log.error(testStepField[1]);
						log.error("--  DESCRIPTION END  --");
					}
				}
				log.debug("Number of test step custom fields updated: "+(offset+rowCount));
				offset += rowCount;
			}
		} catch (Exception ex) {
			log.error("Error updating test step fields rte field", ex);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
			throw new RMsisException(ex.getMessage(), ex);
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();

		log.debug("TestStepFields updated ...");
	}
	
	/** Fills the plain text value of rich text requirement custom fields, page by page. ***/
	public void migrateRequirementCustomFieldDescriptionToPlainText () throws RMsisException{
		
		statelessSessionFactory.getSession().beginTransaction();
		
		try {
			
			Criteria countCriteria = statelessSessionFactory.getSession().createCriteria(RequirementField.class);
			countCriteria.createAlias("field", "f").createAlias("f.entityType", "et")
				.createAlias("f.fieldType", "ft")
				.add(Restrictions.conjunction()
						.add(Restrictions.eq("et.name", "REQUIREMENT"))
						.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
			 countCriteria.add(Restrictions.isNotNull("textValue"));
			countCriteria.setProjection(Projections.rowCount());

			
			Long totalCount = (Long) countCriteria.uniqueResult();
			int rowCount = 50;
			int offset = 0;
			log.debug("Total Number of RequirementField Rows to update: "+totalCount);
			
			// Same paging as the test step version, over rich-text REQUIREMENT fields.
			while (offset < totalCount) {
				Criteria criteria = statelessSessionFactory.getSession().createCriteria(RequirementField.class);
				criteria.createAlias("field", "f").createAlias("f.entityType", "et")
					.createAlias("f.fieldType", "ft")
					.add(Restrictions.conjunction()
							.add(Restrictions.eq("et.name", "REQUIREMENT"))
							.add(Restrictions.eq("ft.name", SimpleConstants.RICH_TEXT_AREA_FIELD)));
				criteria.add(Restrictions.isNotNull("textValue"));
				criteria.setProjection(
						Projections.projectionList()
								.add(Projections.property("id"))
								.add(Projections.property("textValue"))
								);
				criteria.setFirstResult(offset);
				criteria.setMaxResults(rowCount);
					
				List<Object[]> requirementFields = criteria.list();

				for (Object[] requirementField : requirementFields) {
					Query query = statelessSessionFactory.getSession().createQuery("UPDATE RequirementField rf SET rf.plainTextValue = :desc WHERE rf.id = :id");
					query.setParameter("desc", Util.getHTMLToPlainText((String)requirementField[1]));
					query.setParameter("id", requirementField[0]);
					try {
						query.executeUpdate();
					} catch (Exception e) {
						log.error("Error converting to plain text ID: "+requirementField[0]);
						log.error("-- DESCRIPTION BEGIN --");
						log.error(requirementField[1]);
						log.error("--  DESCRIPTION END  --");
					}
				}
				log.debug("Number of requirement custom fields updated: "+(offset+rowCount));
				offset += rowCount;
			}
		} catch (Exception ex) {
			log.error("Error updating requirement fields rte field", ex);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
			throw new RMsisException(ex.getMessage(), ex);
		}
		statelessSessionFactory.getSession().getTransaction().commit();
		statelessSessionFactory.closeSession();

		log.debug("TestCaseFields updated ...");
	}
	
	
	/** Points entity field values at the replacing field options, or deletes them when there is none. **/
	public void migrateUCinEFDuetoFieldOption(String className, Set<Long> fieldIds,List<Long>toDeleteFOIds,
			Map<String,String> oldIdNewIdMap) {
		
		// className goes straight into the HQL, so it must be an entity name such as
		// RequirementField. Both in-lists come from the field option merge of step 31.
		List<EntityField> efList = (List<EntityField>) getHibernateTemplate().find("from "+className+" ef where "+SQLRestrictions.inQuery("ef.fieldId", fieldIds)+" and "+
				SQLRestrictions.inQuery("ef.value", toDeleteFOIds));
				
		if(!efList.isEmpty()) {
			List<EntityField> toDeleteEFs = new ArrayList<EntityField>();
			List<EntityField> toSaveEFs = new ArrayList<EntityField>();
			for (EntityField ef : efList) {
				// oldIdNewIdMap is keyed by option id strings, matching ef.getValue(). A value
				// with no entry belonged to an option deleted without a replacement.
				if(oldIdNewIdMap.get(ef.getValue()) == null) {
					toDeleteEFs.add(ef);
				} else {
					ef.setValue(oldIdNewIdMap.get(ef.getValue()));
					toSaveEFs.add(ef);
				}
			}
		
			
			if(!toSaveEFs.isEmpty()) {
				log.debug("Migrating (Save) for field \"value\" in "+className+" table for "+toSaveEFs.size()+" records");
				saveOrUpdateAll(toSaveEFs);
			}
			
			if(!toDeleteEFs.isEmpty()) {
				log.debug("Migrating (Delete) for field \"value\" in "+className+" table for "+toDeleteEFs.size()+" records");
				getHibernateTemplate().deleteAll(toDeleteEFs);
			}
		}
	}
	
	/** Cleans up rich text of requirements and custom fields so it renders in PDF; failed conversions go into the given maps. **/
	@Override
	public void migrateRichTextInPDF(Map<Long,String> unsuccessfulReqIdDescMap,
			Map<Long,String> unsuccessfulReqFieldIdTextMap, Map<Long,String> unsuccessfulTCFieldIdTextMap,
			Map<Long,String> unsuccessfulTSFieldIdTextMap) {
		// Only entity field failures set hasWarnings. A failed requirement description is recorded
		// in its map but does not change the final log line.
		boolean hasWarnings = false;
		log.debug("Rich Text in PDF migration starts ...");
		List<Requirement> reqs = (List<Requirement>) getHibernateTemplate().find("from Requirement r where r.description is not null");
		if(!reqs.isEmpty()) {
			for (Requirement req : reqs) {
				try{
					req.setDescription(migrateRichTextPdfException(req.getDescription()));
				} catch(Exception e) {
					log.error(e.getMessage(), e);
					// On failure the requirement keeps its original description, because the
					// setter is not reached, and that same text goes into the map.
					unsuccessfulReqIdDescMap.put(req.getId(), req.getDescription());
				}
			}
			// All requirements with a description are saved, converted or not.
			saveOrUpdateAll(reqs);
		}
		
		final String[] types = {"Requirement","TestCase","TestStep"};
		
		for (String type : types) {
			// Same naming rule as in step 37: type plus "Field" selects the entity whose text
			// values are converted.
			List<EntityField> dbrfs = (List<EntityField>) getHibernateTemplate().find("from "+type+"Field ef where ef.textValue is not null");
			if(!dbrfs.isEmpty()) {
				for (EntityField dbrf : dbrfs) {
					try {
						dbrf.setTextValue(migrateRichTextPdfException(dbrf.getTextValue()));
					} catch(Exception e) {
						log.error(e.getMessage(), e);
						hasWarnings = true;
						Long entityFieldId = dbrf.getId();
							if(type.equals("Requirement")) {
								unsuccessfulReqFieldIdTextMap.put(entityFieldId, dbrf.getTextValue());
							} else if(type.equals("TestCase")) {
								unsuccessfulTCFieldIdTextMap.put(entityFieldId, dbrf.getTextValue());
							} else if(type.equals("TestStep")) {
								unsuccessfulTSFieldIdTextMap.put(entityFieldId, dbrf.getTextValue());
							}
					}
				}
				saveOrUpdateAll(dbrfs);
			}
		}
		if(hasWarnings) {
			log.debug("Rich Text in PDF migration completed with warnings ...");
		} else {
			log.debug("Rich Text in PDF migration completed ...");
		}
	}
	
	/**
	 * Walks the DOM depth first from mainNode. A child whose node name is null is removed, and
	 * every other child is searched in turn. The child count is taken once before the loop.
	 */
	private void removeEmptyNodes(Node mainNode) {
		if( mainNode.hasChildNodes() ) {
			NodeList allNodes = mainNode.getChildNodes();
			Node node;
			int nodeCount = allNodes.getLength();
			for( int i=0; i<nodeCount; i++ ) {
				node = allNodes.item(i);
				if(node != null)
				{
					if(node.getNodeName() == null)
					{
							mainNode.removeChild(node);
					}
					else
					{
							removeEmptyNodes(node);
					}
				}
			}
		}
	}
	
	/** Marks requirements that have children as non-leaf. **/
	@Override
	public void migrateNonContainerRequirements() {
		// Finds hierarchy nodes flagged as leaf whose requirement is the parent of some other
		// hierarchy node, and clears the flag on them.
		List<RequirementHierarchy> rhs = (List<RequirementHierarchy>) getSessionFactory().getCurrentSession().createQuery("select rh from Requirement r inner join r.requirementHierarchy rh where r.id in (select distinct reqh.parentId from RequirementHierarchy reqh where reqh.parentId is not null) and rh.isLeaf is true").list();
		if(!rhs.isEmpty()) {
			for (RequirementHierarchy rh : rhs) {
				rh.setIsLeaf(false);
			}
			saveOrUpdateAll(rhs);
		}
	}
	
	private void migrateUniqueEntityFieldEntities(String tableName, EntityFieldManager entityFieldManager) {
		log.debug("Migrating "+tableName+" Table ...");
		
		// The key is entity id, field id and unique key. All rows, duplicates included, are saved
		// first, and the duplicates are deleted afterwards.
		List<EntityField> efs = (List<EntityField>) entityFieldManager.getAll();
		MultiKeyMap entityFieldMap = new MultiKeyMap();
		List<EntityField> toDeleteEFs = new ArrayList<EntityField>();
		for (EntityField ef : efs) {
			ef.setValue(ef.getValue());
			ef.setTextValue(ef.getTextValue());
			// the first entity field per (entity, field, unique key) is kept, later ones are duplicates
			if(entityFieldMap.get(ef.getEntityIdValue(), ef.getFieldId(), ef.getUniqueKey())!=null) {
				toDeleteEFs.add(ef);
			} else {
				entityFieldMap.put(ef.getEntityIdValue(), ef.getFieldId(), ef.getUniqueKey(), ef);
			}
		}
		if(!efs.isEmpty()) {
			log.debug("Migrating records("+efs.size()+")");
			saveOrUpdateAll(efs);
		}
		if(!toDeleteEFs.isEmpty()) {
			log.debug("Found duplicated records("+toDeleteEFs.size()+")");
			getHibernateTemplate().deleteAll(toDeleteEFs);
		}
	}
		
	private void migrateNameUniqueEntities(String tableName, String fieldName, List<? extends NameUniqueSoftDeletableEntityImpl> entities) {
		log.debug("Migrating "+tableName+" Table ...");
		
		// Only active rows take part. Requirements that point at a soft-removed duplicate are
		// moved to the first row of that name. fieldName selects which requirement column is
		// rewritten and must be one of the four names checked below.
		if(!entities.isEmpty()) {
			Map<String, NameUniqueSoftDeletableEntityImpl> nameEntityMap = new HashMap<String, NameUniqueSoftDeletableEntityImpl>();
			Map<Long, Long> oldNewIdMap = new HashMap<Long, Long>();
			NameUniqueSoftDeletableEntityImpl nameEntity = null;
			List<Long> eeIds = new ArrayList<Long>();
			
			// duplicates by name are soft deleted and mapped to the first active entity of that name
			for (NameUniqueSoftDeletableEntityImpl entity : entities) {
				entity.setRemove(entity.getRemove());
				if(entity.getRemove()!= null && !entity.getRemove()) {
					nameEntity = nameEntityMap.get(entity.getName());
					if(nameEntity == null) {
						nameEntityMap.put(entity.getName(), entity);
					} else {
						entity.setRemove(true);
						oldNewIdMap.put(entity.getId(), nameEntity.getId());
						eeIds.add(entity.getId());
					}
				}
			}
			
			if(!eeIds.isEmpty()) {
				log.debug("Found duplicated records("+eeIds.size()+")");
				// fieldName also serves as the HQL property, so "priorityId" gives req.priorityId
				// in the id list.
				List<Requirement> reqs = (List<Requirement>) getHibernateTemplate().find("from Requirement req where "+SQLRestrictions.inQuery("req."+fieldName, eeIds));
				if(!reqs.isEmpty()) {
					log.debug("Migrating for field "+fieldName+" in requirement table for "+reqs.size()+" records");
					for (Requirement req : reqs) {
						if(fieldName.equals("priorityId")) {
							req.setPriorityId(oldNewIdMap.get(req.getPriorityId()));
						} else if(fieldName.equals("criticalityId")) {
							req.setCriticalityId(oldNewIdMap.get(req.getCriticalityId()));
						} else if(fieldName.equals("feasibilityId")) {
							req.setFeasibilityId(oldNewIdMap.get(req.getFeasibilityId()));
						} else if(fieldName.equals("technicalRiskId")) {
							req.setTechnicalRiskId(oldNewIdMap.get(req.getTechnicalRiskId()));
						}
					}
					saveOrUpdateAll(reqs);
				}
			}
			
			// All entities are saved, including the duplicates now marked removed.
			saveOrUpdateAll(entities);
		}
	}
	
	/**
	 * Keyed by externalId among active rows. A null externalId is a valid HashMap key, so active
	 * rows without one count as duplicates of each other.
	 */
	private void migrateUniqueExternalEntities(String tableName, String fieldName, List<? extends UniqueSoftDeletableEntity> entities) {
		log.debug("Migrating table "+tableName+" ...");
		
		List<UniqueSoftDeletableEntity> toDeleteEEs = new ArrayList<UniqueSoftDeletableEntity>();
		Map<Object, UniqueSoftDeletableEntity> entityMap = new HashMap<Object, UniqueSoftDeletableEntity>();
		Map<Long, Long> oldNewIdMap = new HashMap<Long, Long>();
		
		if(!entities.isEmpty()) {
			// duplicates by external id are soft deleted and their references moved to the first active entity
			for (UniqueSoftDeletableEntity entity : entities) {
				ExternalEntity ee = (ExternalEntity) entity;
				ee.setRemove(ee.getRemove());
				if(entity.getRemove()!= null && entity.getRemove()) {
					continue;
				}
				if(entityMap.get(ee.getExternalId()) == null) {
					entityMap.put(ee.getExternalId(), entity);
				} else {
					toDeleteEEs.add(entity);
				}
			}
			if(!toDeleteEEs.isEmpty()) {
				log.debug("duplicate records("+toDeleteEEs.size()+") found");
				List<Long> eeIds = new ArrayList<Long>();
				for (UniqueSoftDeletableEntity entity : toDeleteEEs) {
					ExternalEntity ee = (ExternalEntity)entity;
					eeIds.add(ee.getId());
					// Each duplicate's id maps to the id of the surviving entity with the same
					// external id, for the rewrite below.
					oldNewIdMap.put(ee.getId(), entityMap.get(ee.getExternalId()).getId());
					
					entity.setRemove(true);
				}
				// Artifacts are repointed only for the three artifact attribute columns. For
				// artifactTypeId, project artifact types are moved as well.
				if(fieldName != null) {
					log.debug("Migrating records in table artifact for field name "+fieldName+" ...");
					List<Artifact> artifacts = (List<Artifact>) getHibernateTemplate().find("from Artifact a where "+SQLRestrictions.inQuery("a."+fieldName, eeIds));
					if(!artifacts.isEmpty()) {
						for (Artifact artifact : artifacts) {
							if(fieldName.equals("artifactPriorityId")) {
								artifact.setArtifactPriorityId(oldNewIdMap.get(artifact.getArtifactPriorityId()));
								
							} else if(fieldName.equals("artifactStatusId")) {
								artifact.setArtifactStatusId(oldNewIdMap.get(artifact.getArtifactStatusId()));
								
							} else if(fieldName.equals("artifactTypeId")) {
								artifact.setArtifactTypeId(oldNewIdMap.get(artifact.getArtifactTypeId()));
								
							} 
						}
						saveOrUpdateAll(artifacts);
					}
					
					if(fieldName.equals("artifactTypeId")) {
						log.debug("Migrating records in table project_artifact_type for field name "+fieldName+" ...");
						List<ProjectArtifactType> pats = (List<ProjectArtifactType>) getHibernateTemplate().find("from ProjectArtifactType pat where "+SQLRestrictions.inQuery("pat.artifactTypeId", eeIds));
						if(!pats.isEmpty()) {
							for (ProjectArtifactType pat : pats) {
								pat.setArtifactTypeId(oldNewIdMap.get(pat.getArtifactTypeId()));
							}
							saveOrUpdateAll(pats);
						}
					}
					
				}
			}
			saveOrUpdateAll(entities);
		}
	}
		
	/** Tidies the HTML and moves the style of list items onto a span wrapping their content. **/
	private String migrateRichTextPdfException(String description) throws Exception {
		// Null or blank input is returned as given, before any parsing.
		if(description == null || description.trim().isEmpty()) {
			return description;
		}

		// Tidy is set for XHTML output in UTF-8, quiet, with no warnings and no tidy mark, forced
		// output, the clean and bare options on, and one space of indent.
		Tidy tidy =  new Tidy();
		InputStream is = new ByteArrayInputStream(description.getBytes("UTF-8"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		tidy.setInputEncoding("UTF-8");
		tidy.setOutputEncoding("UTF-8");
		tidy.setXmlOut(true);
		tidy.setQuiet(true);
		tidy.setTidyMark(false);
		tidy.setForceOutput(true);
		tidy.setShowWarnings(false);
		tidy.setMakeClean(true);
		tidy.setMakeBare(true);
		tidy.setSpaces(1);
		Document doc = tidy.parseDOM(is, os);
		if(doc != null) {
			removeEmptyNodes(doc);
			NodeList nodes = doc.getElementsByTagName("li");
			int listNodesCount = nodes.getLength();
			// For each li that has a style attribute, a span is created and given that attribute
			// node, the style is removed from the li, the li's children are moved into the span in
			// their order, and the span is appended as the li's only child.
			for( int iter=0; iter<listNodesCount; iter++ ) {
				Element node = (Element)nodes.item(iter);
				if(node.hasAttributes()) {
					Attr attr = node.getAttributeNode("style");
					if(attr != null) {
						Element span = doc.createElement("span");
						span.setAttributeNode(attr);
						node.removeAttribute("style");
						List<Node> childs = new ArrayList<Node>();
						Node curChild = node.getFirstChild(), nextTempChild;
						while (curChild != null) {
							nextTempChild = curChild.getNextSibling();
							node.removeChild(curChild);
							childs.add(curChild);
							curChild = nextTempChild;
						}
						for (Node child : childs) {
							span.appendChild(child);
						}
						node.appendChild(span);
					}
				}
			}
			// Only the body element is serialized. The body tags and any XML declaration are then
			// stripped, leaving the inner markup.
			String domStr = Util.domToString(doc.getElementsByTagName("body").item(0));
			domStr = domStr.replaceAll("</body>","").replaceAll("<body>","");
			domStr = domStr.replaceAll("<\\?xml.*\\?>", "");
			return domStr;
		} else {
			return description;
		}
	}

	@Override
	public boolean isBasicWorkflow(WorkflowManager workflowManager) {
		// Basic unless the configured workflow id resolves to a workflow named ADVANCED_WORKFLOW;
		// a missing id keeps the result true.
		Long wfId = Util.getLong(getValueByName(SimpleConstants.WORKFLOW_ID));
		boolean basicWF = true;

		if(wfId != null){
			Workflow wf = workflowManager.get(wfId);
			if(wf != null && wf.getName().equals(SimpleConstants.ADVANCED_WORKFLOW)){
				basicWF = false;
			}
		}
		return basicWF;
	}

	@Override
	public boolean isRemoveCRLFFromCSV(){
		// Reads the flag through Util.getBoolean, which falls back to false when the key is
		// absent. Most of the getters below follow this pattern with their own key.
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
		// Unlike most flags here, this one is true when the key is absent.
		return Util.getBoolean(getValueByName(SimpleConstants.IS_ACTIVE_DEFAULT_NEW_USER), true);
	}

	@Override
	public boolean isAutomaticallySyncJiraVersions() {
		// Also defaults to true when the key is absent.
		return Util.getBoolean(getValueByName(SimpleConstants.AUTOMATICALLY_SYNC_JIRA_VERSIONS), true);
	}

	@Override
	public String getExportedJiraArtifactType() {
		// Falls back to REQUIREMENT_ARTIFACT_TYPE, the same name step 19 looks up.
		return Util.getString(getValueByName(SimpleConstants.EXPORTED_JIRA_ARTIFACT_TYPE), SimpleConstants.REQUIREMENT_ARTIFACT_TYPE);
	}
	
	@Override
	public String getExportedJiraArtifactPrefix(){
		// With no row the prefix is empty.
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
		// Maps the stored unit constant to its unit through UnitConstants. The constant itself
		// falls back to DEFAULT_EFFORT_UNIT.
		return UnitConstants.getEffortUnit(getEffortUnitConstant());
	}

	@Override
	public String getRequirementSizeUnit() {
		return UnitConstants.getSizeUnit(getRequirementSizeUnitConstant());
	}

	@Override
	public TimeTracking getTimeTracking() throws RMsisException {
		// Built from the raw config string and the effort unit constant. A missing row passes null
		// to the TimeTracking constructor, which is declared to throw RMsisException.
		String conf = this.getValueByName(SimpleConstants.TIME_TRACKING_CONFIG);
		return new TimeTracking(conf, getEffortUnitConstant());
	}	

	@Override
	public boolean isEnableBaselineDeletion() {
		// The key is given as a literal here rather than through SimpleConstants.
		return Util.getBoolean(getValueByName("IS_ENABLE_BASELINE_DELETION"), false);
	}	
	
	@Override
	public void executePostgresLicenseMigration() throws Exception {
		// Reads the license name column as a BLOB through native SQL and writes its string form
		// into each License key, matched by id. A license with no entry in the map gets a null
		// key.
		List licenses = getSessionFactory().getCurrentSession().createSQLQuery("select id, name from license")
														.addScalar("id", StandardBasicTypes.LONG)
														.addScalar("name", StandardBasicTypes.BLOB)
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
		// Falls back to mysql when the type cannot be determined, so only a postgresql database
		// enters the block.
		String dbType = Util.getDatabaseType(ds, "mysql").toLowerCase();
		
		if(dbType.equals("postgresql")){
			HibernateTemplate ht = getHibernateTemplate();
			// Each row is a table followed by its text columns. For each table, the columns are
			// read as CLOBs through native SQL and written back as strings through the entities.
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
				// Example: the requirement row builds "select id, text, description from
				// requirement".
				String query = "select id";
				
				for(int i = 1; i < tableColumns.length; i++){
					query += ", " + tableColumns[i];
				}
				
				query += " from " + tableName;
				SQLQuery q = getSessionFactory().getCurrentSession().createSQLQuery(query)
		                 										.addScalar("id", StandardBasicTypes.LONG);
	
				for(int i = 1; i < tableColumns.length; i++){
					q.addScalar(tableColumns[i], StandardBasicTypes.CLOB);
				}
				
				List entities = q.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).list();
				
				if(!entities.isEmpty()){
					List columnsMapList = new ArrayList();
					
					// columnsMapList holds one id-to-string map per column, in the listed order,
					// so index 0 is the first column and index 1 the second.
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
					
					// Single-column tables use this first map. change_item and requirement read
					// both maps.
					Map columnMap = (Map) columnsMapList.get(0);
					
					if(tableName.equals("change_item")){
						List cis = changeItemManager.getAll();
						Map oldStringMap = (Map) columnsMapList.get(0);
						Map newStringMap = (Map) columnsMapList.get(1);
						
						for(ChangeItem ci: (List<ChangeItem>) cis){
							ci.setOldString((String) oldStringMap.get(ci.getId()));
							ci.setNewString((String) newStringMap.get(ci.getId()));
						}
						
						saveOrUpdateAll(cis);
					}else if(tableName.equals("comment")){
						List comments = commentManager.getAll();
						
						for(Comment comment: (List<Comment>) comments){
							comment.setText((String) columnMap.get(comment.getId()));
						}
						
						saveOrUpdateAll(comments);
					}else if(tableName.equals("filter")){
						List filters = filterManager.getAll();
						
						for(Filter filter: (List<Filter>) filters){
							filter.setFilterQuery((String) columnMap.get(filter.getId()));
						}
						
						saveOrUpdateAll(filters);
					}else if(tableName.equals("reporting")){
						List rs = reportingManager.getAll();
						
						for(Reporting r: (List<Reporting>) rs){
							r.setColumns((String) columnMap.get(r.getId()));
						}
						
						saveOrUpdateAll(rs);
					}else if(tableName.equals("requirement")){
						List reqs = requirementManager.getAll();
						Map textColumnMap = (Map) columnsMapList.get(0);
						Map descColumnMap = (Map) columnsMapList.get(1);
						
						for(Requirement req : (List<Requirement>) reqs){
							req.setText((String) textColumnMap.get(req.getId()));
							req.setDescription((String) descColumnMap.get(req.getId()));
						}
						
						saveOrUpdateAll(reqs);
					}else if(tableName.equals("requirement_field")){
						List rfs = requirementFieldManager.getAll();
						
						for(RequirementField rf : (List<RequirementField>) rfs){
							rf.setTextValue((String) columnMap.get(rf.getId()));
						}
						
						saveOrUpdateAll(rfs);
					}else if(tableName.equals("test_case")){
						List tcs = testCaseManager.getAll();
						for(TestCase tc : (List<TestCase>)tcs){
							tc.setDescription((String) columnMap.get(tc.getId()));
						}
						
						saveOrUpdateAll(tcs);
					}else if(tableName.equals("test_case_field")){
						List tcfs = testCaseFieldManager.getAll();
						
						for(TestCaseField tcf : (List<TestCaseField>) tcfs){
							tcf.setTextValue((String) columnMap.get(tcf.getId()));
						}
						
						saveOrUpdateAll(tcfs);
					}
					else if(tableName.equals("baseline")){
						List baselines = baselineManager.getAll();
						
						for(Baseline bl : (List<Baseline>) baselines){
							bl.setDescription((String) columnMap.get(bl.getId()));
						}
						
						saveOrUpdateAll(baselines);
					}
					else if(tableName.equals("rmsis_config")){
						List cfgs = getAll();
						
						for(Config cfg : (List<Config>) cfgs){
							cfg.setDescription((String) columnMap.get(cfg.getId()));
						}
						
						saveOrUpdateAll(cfgs);
					}else if(tableName.equals("project_release")){
						List releases = projectReleaseManager.getAll();
						
						for(ProjectRelease release : (List<ProjectRelease>) releases){
							release.setDescription((String) columnMap.get(release.getId()));
						}
						
						saveOrUpdateAll(releases);
					}else if(tableName.equals("requirement_source")){
						List rss = requirementSourceManager.getAll();
						
						for(RequirementSource rs : (List<RequirementSource>) rss){
							rs.setDescription((String) columnMap.get(rs.getId()));
						}
						
						saveOrUpdateAll(rss);
					}else if(tableName.equals("test_cycle")){
						List trs = testCycleManager.getAll();
						
						for(TestCycle tr : (List<TestCycle>) trs){
							tr.setDescription((String) columnMap.get(tr.getId()));
						}
						
						saveOrUpdateAll(trs);
					}else if(tableName.equals("workflow")){
						WorkflowManager workflowManager = (WorkflowManager) ctx.getBean("workflowManager");
						List wfs = workflowManager.getAll();
						
						for(Workflow wf : (List<Workflow>) wfs){
							wf.setDescription((String) columnMap.get(wf.getId()));
						}
						
						saveOrUpdateAll(wfs);
					}
				}
			}
			
			//set project sync date to null.
			List projects = projectManager.getAll();
			
			if(!projects.isEmpty()){
				for(Project project : (List<Project>) projects){
					project.setIssuesSyncDate(null);
				}
				
				saveOrUpdateAll(projects);
				// Flushed so that the cleared sync dates are written before the createdAt pass.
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
				
				saveOrUpdateAll(tes);
			}
			ht.flush();
		}
	}

	@Override
	public void disableContainerWarning() {
		// Every user from userManager.getAll ends with SHOW_CONTAINER_WARNING set to "false".
		// Existing preferences are updated, and missing ones are created through EntityFiller with
		// the preference's id.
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
	
	@Override
	public void migrateMultipleLinks() {
		
		log.debug("Multiple links migration starts ...");
		
		// For single-select fields, each requirement and field keeps its first value row. For
		// multi-select fields, each requirement, field and value keeps its first row. All extra
		// rows are deleted in one call at the end.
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
		// Groups active artifacts by externalId in id order. In each group of two or more, all but
		// the last are soft-removed together with their requirement and test case links.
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
		
		// Requirement to artifact links have the artifact as linked entity, while artifact to test
		// case links have it as entity, so the two maps are keyed from different sides.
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
				
				// Example: artifacts 10 and 12 share an external id, 10 is linked to requirements
				// 1 and 2, and 12 to requirement 2. Artifact 10 and its two links are removed, and
				// one new link from 1 to 12 is created.
				if(!(reqIds.isEmpty() && tcIds.isEmpty())) {
					Artifact lastArtifact = (Artifact)as.get(as.size()-1);
					// the last artifact is kept; only links it does not already have are added to it
					
					if(!reqIds.isEmpty()) {
						List lastReqIds = aIdReqIdsMap.get(lastArtifact.getId());
						if(lastReqIds != null) {
							reqIds.removeAll(lastReqIds);
						}
						if(!reqIds.isEmpty()) {
							newAIdReqIdsMap.put(lastArtifact.getId(), new ArrayList(reqIds));
						}
					}
					
					if(!tcIds.isEmpty()) {
						List lastTcIds = aIdTcIdsMap.get(lastArtifact.getId());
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
						// New links are built through EntityFiller with null as first argument,
						// keeping the direction read above: requirement to artifact, and artifact
						// to test case.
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
		// Sync dates are cleared and saved for all non-deleted projects before any sync starts.
		// Each project's artifacts are then synced in turn.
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
		// Writes back the texts recorded by migrateRichTextInPDF, one map per entity kind keyed by
		// id. Empty maps are skipped, so no empty id list reaches the query.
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
		// A configured role id is used for every organization. Otherwise the PROJECT team member
		// role of the given organization is returned.
		Long defaultRoleId = Util.getLong(getValueByName("DEFAULT_ROLE_FOR_NEW_USER"));
		if(defaultRoleId != null) {
			return defaultRoleId;
		}
		return roleManager.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", orgId);
	}
	
	public void deleteTestCaseslinkedToDeletedRequirement() throws RMsisException{
		String entityType = "TESTCASE";
		String linkedEntityType = "REQUIREMENT";
		
		// Soft-removes REQUIREMENT to TESTCASE links whose requirement is soft-removed; the test
		// cases themselves are left as they are.
		List listOfDeletedRequirements= getHibernateTemplate().find("select r.id from Requirement r where r.remove=true");	
		List linksPointingToDeletedReq = entityLinkManager.getByEntityIds(listOfDeletedRequirements, linkedEntityType,entityType, null);	
		
		for (EntityLink link : (List<EntityLink>)linksPointingToDeletedReq) {
			link.setRemove(true);
		}
		
		entityLinkManager.saveOrUpdateAll(linksPointingToDeletedReq);					
	}
	
	public void deleteTestCaseslinkedToDeletedTestCase() {
		
		String linkedEntityType = "TESTCASE";
		// Deleted test cases are those with a removed PROJECT to TESTCASE link. Dependencies in
		// which either side is one of them are hard-deleted.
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
		// Dependencies touching a soft-removed requirement on either side are soft-removed. The
		// CATEGORY and then the ARTIFACT links of those requirements follow.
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
		// Falls back to SimpleConstants.COMA when no separator is stored.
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
		// Default six-field cron expression that fires at second 0, minute 0, of every twelfth
		// hour.
		return Util.getString(getValueByName("JIRA_RESET_SYNC_CRON"), "0 0 */12 * * ?");
	}

	 /*
	  * Runs every post-migration step after the last recorded one and records
	  * each step once it has been executed.
	  */
	 @Override
	 @Transactional(rollbackForClassName = "java.lang.Exception", propagation=Propagation.REQUIRED, isolation=Isolation.DEFAULT)
	 public void postMigrateData() throws Exception {
	     // Runs each post step from the stored counter plus one up to MAX_POST_MIGRATED_STEP. Step
	     // 1 adds the unique constraints, and step 2 recreates the user constraint on external id.
	     // errorTables collects the tables whose constraint failed.
	     Integer lastPostMigratedStep = SimpleConstants.MAX_POST_MIGRATED_STEP; 
	     Integer currentPostMigrationStep = getLastPostMigratedStep() + 1;
	     
	     List errorTables = new ArrayList();
	     try
	     {
			     for(int step=currentPostMigrationStep; step <= lastPostMigratedStep; step++){
						if (step == 1) 
						{
							// Each pair is the name to report and the DDL to run. The reported
							// name can differ from the table in the DDL, as in the status compute
							// rule entry.
							String[][] queries = new String[][] {
									new String[] { "artifact", "alter table artifact add constraint artifact_uk unique (external_id, remove, unique_key)"},
									new String[] { "artifact_priority", "alter table artifact_priority add constraint artifact_priority_uk unique (external_id, remove, unique_key)"},
									new String[] { "artifact_status", "alter table artifact_status add constraint artifact_status_uk unique (external_id, remove, unique_key)"},
									new String[] { "artifact_type", "alter table artifact_type add constraint artifact_type_uk unique (external_id, remove, unique_key)"},
									new String[] { "attachment_type", "alter table attachment_type add constraint attachment_type_name_uk unique (name)"},
									new String[] { "baseline", "alter table baseline add constraint baseline_uk unique (name, projectId, remove, unique_key)"},
									new String[] { "criticality", "alter table criticality add constraint criticality_name_uk unique (name, remove, unique_key)"},
									new String[] { "entity_link", "alter table entity_link add constraint entity_link_uk unique (entity_id, entity_type_id, linked_entity_id, linked_entity_type_id, remove, unique_key)"},
									new String[] { "entity_type", "alter table entity_type add constraint entity_type_name_uk unique (name)"},
									new String[] { "feasibility", "alter table feasibility add constraint feasibility_name_uk unique (name, remove, unique_key)"},
									new String[] { "field_option", "alter table field_option add constraint field_option_uk unique (field_id, option_value, unique_key)"},
									new String[] { "field_type", "alter table field_type add constraint field_type_name_uk unique (name)"},
									new String[] { "operation", "alter table operation add constraint operation_uk unique (name, resource_type_id)"},
									new String[] { "organization", "alter table organization add constraint organization_uk unique (external_id, remove, unique_key)"},
									new String[] { "organization_user", "alter table organization_user add constraint organization_user_uk unique (organization_id, user_id)"},
									new String[] { "preference", "alter table preference add constraint preference_name_uk unique (name)"},
									new String[] { "priority", "alter table priority add constraint priority_name_uk unique (name, remove, unique_key)"},
									new String[] { "project", "alter table project add constraint project_uk unique (external_id, remove, unique_key)"},
									new String[] { "project_artifact_type", "alter table project_artifact_type add constraint project_artifact_type_uk unique (project_id, artifact_type_id)"},
									new String[] { "project_custom_field", "alter table project_custom_field add constraint project_custom_field_uk unique (project_id, field_id)"},
									new String[] { "project_user", "alter table project_user add constraint project_user_uk unique (project_id, user_id)"},
									new String[] { "project_user_role", "alter table project_user_role add constraint project_user_role_uk unique (project_user_id, role_id)"},
									new String[] { "release_status", "alter table release_status add constraint release_status_name_uk unique (name)"},
									new String[] { "requirement_dependency", "alter table requirement_dependency add constraint requirement_dependency_uk unique (requirement_id, dependency_id, remove, unique_key)"},
									new String[] { "requirement_source", "alter table requirement_source add constraint requirement_source_uk unique (name, project_id)"},
									new String[] { "requirement_status", "alter table requirement_status add constraint requirement_status_uk unique (name, is_planned)"},
									new String[] { "requirement_user_vote", "alter table requirement_user_vote add constraint requirement_user_vote_uk unique (requirement_id, user_id)"},
									new String[] { "requirement_field", "alter table requirement_field add constraint requirement_field_uk unique (requirement_id, field_id, unique_key)"},
									new String[] { "resource_type", "alter table resource_type add constraint resource_type_name_uk unique (name)"},
									new String[] { "role", "alter table role add constraint role_uk unique (name, resource_type_id, unique_key)"},
									new String[] { "role_operation", "alter table role_operation add constraint role_operation_uk unique (role_id, operation_id, unique_key)"},
									new String[] { "status_compute_rule_test-step_status", "alter table status_compute_rule_test_step_status add constraint status_compute_rule_test_step_status_uk unique (status_compute_rule_id, test_step_status_id)"},
									new String[] { "technical_risk", "alter table technical_risk add constraint technical_risk_name_uk unique (name, remove, unique_key)"},
									new String[] { "test_case_dependency", "alter table test_case_dependency add constraint test_case_dependency_uk unique (test_case_id, dependency_id)"},
									new String[] { "test_case_field", "alter table test_case_field add constraint test_case_field_uk unique (test_case_id, custom_field_id, unique_key)"},
									new String[] { "test_case_status", "alter table test_case_status add constraint test_case_status_name_uk unique (name)"},
									new String[] { "test_case_test_step", "alter table test_case_test_step add constraint test_case_test_step_uk unique (test_case_id, test_step_id, remove, unique_key)"},
									new String[] { "test_cycle_test_case", "alter table test_cycle_test_case add constraint test_cycle_test_case_uk unique (test_cycle_id, test_case_id)"},
									new String[] { "test_cycle_test_step", "alter table test_cycle_test_step add constraint test_cycle_test_step_uk unique (test_cycle_id, test_case_test_step_id)"},
									new String[] { "test_step_field", "alter table test_step_field add constraint test_step_field_uk unique (test_step_id, field_id, unique_key)"},
									new String[] { "rmsis_user", "alter table rmsis_user add constraint rmsis_user_uk unique (username, status, remove, unique_key)"},
									new String[] { "user_preference", "alter table user_preference add constraint user_preference_uk unique (user_id, preference_id)"},	
									new String[] { "workflow", "alter table workflow add constraint workflow_name_uk unique (name)"},	
									new String[] { "workflow_transition", "alter table workflow_transition add constraint workflow_transition_uk unique (workflow_id, source_status_id, target_status_id, permission_id, is_planned)"},	

							};
							
							try
							{							
								// Runs on a connection from ds, one statement per constraint, so a
								// failing constraint does not stop the rest.
								Connection conn = ds.getConnection();
								Statement stmt = conn.createStatement();
								String query = "";
								for(String[] temp:queries)
								{
									query = temp[1];									
									log.debug(query);
									try
									{
										// A grammar exception is only logged. A constraint
										// violation, or an SQL state starting with 23, the
										// integrity violation class, marks the table, and that
										// makes the step fail below.
										stmt.executeUpdate(query);									
									}
									catch(SQLGrammarException sge)
									{
										log.error(sge.getMessage(), sge);
									}	
									catch(ConstraintViolationException sge)
									{
										log.error(sge.getMessage(), sge);
										errorTables.add(temp[0]);
									}
									catch(SQLException se)
									{
										log.error(se.getMessage(), se);
										if(se.getSQLState() != null && se.getSQLState().startsWith("23")) errorTables.add(temp[0]);
									}								
								}					
								stmt.close();
							}
							catch(Exception ex) 
							{
								log.error(ex.getMessage(), ex);
							}
							// Any marked table makes the step throw before the counter advances,
							// so the next call starts again at step 1.
							if(!errorTables.isEmpty())
							{
								log.error("Error found in the following tables : "+StringUtils.join(errorTables, ", "));
								String msg = "An error occurred while upgrading RMsis." +
										"Please contact support with log files to resolve this issue.";							
								throw new RMsisException(msg);
								
							}
						}
						else if(step == 2)
						{
							// The database name comes from the propertyConfigurer bean. If it
							// cannot be read, dbName stays null, and step 2 runs nothing but is
							// still recorded.
							String databaseType = Util.getDatabaseType(ds, "mysql");
							String dbName = null;
							try {
								MyPropertyPlaceholderConfigurer placeholderConfigurer = ctx.getBean("propertyConfigurer", MyPropertyPlaceholderConfigurer.class);
								dbName = placeholderConfigurer.getDbName();
							} catch(BeansException be) {
								log.error("Couldn't get the database name", be);
							}
							
						  	String baseGetUKeyQuery = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_TYPE='UNIQUE' AND TABLE_NAME = 'rmsis_user' ";
						  	String baseDropQuery = "ALTER TABLE rmsis_user DROP ";
						  	String addQuery = "ALTER TABLE rmsis_user ADD CONSTRAINT rmsis_user_uk UNIQUE (external_id, status, remove, unique_key)";
						  	String getUniqueKeyQuery, dropUniqueKeyQuery;
						  	// Query and drop syntax depend on the database type: a
						  	// catalog-filtered INFORMATION_SCHEMA lookup for postgresql and the
						  	// other catalog type, INFORMATION_SCHEMA.CONSTRAINTS with IF EXISTS
						  	// for h2, USER_CONSTRAINTS with uppercase names for the next type, and
						  	// TABLE_SCHEMA with DROP INDEX for any other.
						  	if(dbName != null) {
							  	if("postgresql".equalsIgnoreCase(databaseType) || "microsoft sql server".equalsIgnoreCase(databaseType)) {
							  		getUniqueKeyQuery = baseGetUKeyQuery + " AND TABLE_CATALOG='" + dbName + "'";
							  		dropUniqueKeyQuery = baseDropQuery + " CONSTRAINT ";
							  	}
							  	else if("h2".equalsIgnoreCase(databaseType)) {
							  		getUniqueKeyQuery = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE CONSTRAINT_TYPE='UNIQUE' AND TABLE_NAME = 'rmsis_user'";
							  		dropUniqueKeyQuery = baseDropQuery + "CONSTRAINT IF EXISTS ";
							  	}
							  	else if("oracle".equalsIgnoreCase(databaseType)) {
							  		getUniqueKeyQuery = "SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS WHERE CONSTRAINT_TYPE='U' AND TABLE_NAME='RMSIS_USER'";
							  		dropUniqueKeyQuery = "ALTER TABLE RMSIS_USER DROP CONSTRAINT ";
							  	}
							  	else {
							  		getUniqueKeyQuery = baseGetUKeyQuery + " AND TABLE_SCHEMA='" + dbName + "'";
							  		dropUniqueKeyQuery = baseDropQuery + " INDEX ";
							  	}
								
							  	Connection conn = null;
							  	Statement stmt = null;
							  	String query = "";
								try
								{
									conn = ds.getConnection();									
									stmt = conn.createStatement();
									
									log.debug(getUniqueKeyQuery);
									log.debug(dropUniqueKeyQuery);
									log.debug(addQuery);
									
									try {
										query = getUniqueKeyQuery;
										ResultSet rs = stmt.executeQuery(getUniqueKeyQuery);
										String constraint_name = null;
										if(rs != null) {
											// Only the last unique constraint name returned is
											// kept and dropped. With several unique constraints on
											// the table, the others stay.
											while(rs.next()) {
												constraint_name = rs.getString("CONSTRAINT_NAME");
											}
											rs.close();
										}
										stmt.close();
										
										stmt = conn.createStatement();
										
										//If exists, remove it.
										if(constraint_name != null && !constraint_name.isEmpty()) {
											query = dropUniqueKeyQuery + constraint_name;
											stmt.execute(query);
										}
										stmt.close();
										stmt = conn.createStatement();
										query = addQuery;
										// The new constraint is added even when no existing one
										// was found.
										stmt.executeUpdate(query);
									}
									catch(SQLGrammarException sge)
									{
										log.error(sge.getMessage(), sge);
									}	
									catch(ConstraintViolationException sge)
									{
										log.error(sge.getMessage(), sge);
										errorTables.add(query);
									}
									stmt.close();
								}
								catch(Exception ex) 
								{
									log.error(ex.getMessage(), ex);
									errorTables.add(ex.getMessage());
								}
								finally {
									// Closes the statement and connection when they are still
									// open, on both the success and the error path.
									if(stmt != null && !stmt.isClosed()) {
										stmt.close();
									}
									if(conn != null && !conn.isClosed()) {
										conn.close();
									}
								}
								if(!errorTables.isEmpty())
								{
									log.error("Error found in the following tables : "+StringUtils.join(errorTables, ", "));
									String msg = "An error occurred while upgrading RMsis." +
											"Please contact support with log files to resolve this issue.";							
									throw new RMsisException(msg);								
								}						  	
						  	}
						}
		    			log.debug("Post Migration step "+step+" executed successfully");
						// Recorded after each post step, inside the same transaction as the step.
						updateIfNotExists(SimpleConstants.LAST_POST_MIGRATED_STEP, "", String.valueOf(step));
			     }
			     
	     }
	     catch(Exception ex) {
			String msg = "An error occurred while upgrading RMsis." +
					"<br/> Error : " + ex.getMessage();
			// Wraps any failure, including the RMsisException thrown for failed tables, so the
			// transaction rolls back.
			throw new RMsisException(msg, ex);
	     }
	}

    
}
