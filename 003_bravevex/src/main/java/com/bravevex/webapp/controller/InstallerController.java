/*
 * Sets up and migrates the application's database from a Spring MVC controller. One path runs the
 * Liquibase changelog and then seeds lookup rows, permissions, roles, workflows, configuration
 * values and status rules. A second path walks numbered raw-SQL schema steps, with SQL chosen per
 * database dialect. A third path decides whether the recorded version and build may move to the
 * running one. The seeding method builds id maps for resource types, permissions, statuses, roles
 * and workflows that its later blocks read, so its blocks must keep their current order. Migration
 * progress and the last installed version and build are kept in configuration rows read and
 * written through ConfigManager.
 */
package com.bravevex.webapp.controller;

import com.bravevex.ApplicationProperties;
import com.bravevex.Util;
import com.bravevex.exception.RMsisDowngradeException;
import com.bravevex.exception.RMsisException;
import com.bravevex.exception.RMsisUpgradeException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.license.LicenseKey;
import com.bravevex.rmsis.model.ReleaseStatus;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.ResourceType;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.Workflow;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ArtifactStatusManager;
import com.bravevex.service.AttachmentTypeManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityTypeManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.LicenseManager;
import com.bravevex.service.OperationManager;
import com.bravevex.service.PreferenceManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.ResourceTypeManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.RoleOperationManager;
import com.bravevex.service.StatusComputeRuleManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

import liquibase.integration.spring.SpringLiquibase;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring controller exposing the database and predefined-data endpoints. It implements
 * ApplicationContextAware so it can fetch the Liquibase bean by name at run time. The migration
 * and upgrade methods have no request mapping and are public so other code can call them directly.
 */
@Controller
public class InstallerController extends DefaultController implements ApplicationContextAware {
	protected final Log log = LogFactory.getLog(getClass());
	
	/**
	 * Injected managers, one per seeded table or migration concern; each seeding block in
	 * insertPredefinedData calls only the manager for its own kind of row.
	 */
	@Autowired
	private CriticalityManager criticalityManager;
	@Autowired
	private FeasibilityManager feasibilityManager;
	@Autowired
	private OperationManager operationManager;
	@Autowired
	private PriorityManager priorityManager;
	@Autowired
	private ReleaseStatusManager releaseStatusManager;
	@Autowired
	private AttachmentTypeManager attachmentTypeManager;
	@Autowired
	private RequirementStatusManager requirementStatusManager;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private ArtifactStatusManager artifactStatusManager;
	@Autowired
	private ResourceTypeManager resourceTypeManager;
	@Autowired
	private RoleManager roleManager;
	@Autowired
	private LicenseManager licenseManager;
	@Autowired
	private RoleOperationManager roleOperationManager;
	@Autowired
	private TechnicalRiskManager technicalRiskManager;
	@Autowired
	private UserManager userManager;
	@Autowired
	private ConfigManager configManager;
	@Autowired
	private PreferenceManager preferenceManager;
	@Autowired
	private RequirementManager requirementManager;
	@Autowired
	private EntityTypeManager entityTypeManager;
	@Autowired
	private TestCaseStatusManager testCaseStatusManager;
	@Autowired
	private FieldTypeManager fieldTypeManager;
	@Autowired
	private WorkflowManager workflowManager;
	@Autowired
	private WorkflowTransitionManager workflowTransitionManager;
	@Autowired
	private StatusComputeRuleManager statusComputeRuleManager;
	
	@Autowired
	private Util util;
		
	/**
	 * Data source that the migration steps draw raw JDBC connections from for dialect-specific DDL
	 * run outside Liquibase; it is also what Util.getDatabaseType inspects to pick the dialect
	 * branch.
	 */
	@Autowired
	private DataSource ds;

	/**
	 * Used here only as an argument passed through to ConfigManager.migrateData during an upgrade.
	 */
	@Autowired
	private JiraSync jiraSync;
	
	/**
	 * Filled by Spring through setApplicationContext before any handler runs; only
	 * createOrUpdateTables reads it, so that method needs an instance created by the Spring
	 * container.
	 */
	private ApplicationContext ctx;
	
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Endpoint that reruns only the seeding, without running the changelog, so the tables must
	 * already exist. On success the result map gets hasErrors false and a fixed message; any
	 * exception goes to Util.handleException, which fills the same map, and the messageTemplate
	 * view is returned in both cases.
	 */
	@RequestMapping("/insertPredefinedData")
	public ModelAndView insertPredefinedData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();

		try {
			insertPredefinedData();
			result.put("hasErrors", false);
			result.put("message", "Predefined data successfully inserted");
		} catch (Exception e) {
			Util.handleException(e, result, log);
		}

		return new ModelAndView("messageTemplate").addObject("result", result);
	}
	
	/**
	 * Seeds every predefined row in a fixed order because later blocks read maps built by earlier
	 * ones: rtMap feeds bulkUpdate and the role-operation links, permissionMap and statusMap feed
	 * the workflow transitions, roleMap feeds the role operations, wfMap feeds the WORKFLOW_ID
	 * configuration value, and statusList feeds the status compute rules. Most writes go through
	 * createIfNotExists or bulk variants, so a rerun passes through the same existence checks.
	 */
	private void insertPredefinedData() throws RMsisException {
		// Start time in milliseconds, read only by the elapsed-time debug line at the end of the
		// method.
		Long time1 = new Date().getTime();
		
		// Each row is a name, a numeric weight written as text, and a boolean flag written as
		// text; the strings go to the manager unparsed. In this list and the next three lists
		// exactly one row carries "true" in the third column.
		String[][] priorityList = new String[][] { 
				{"Blocker", "10", "false"}, 
				{"Critical", "8", "false"},
				{"Major", "6", "false"},
				{"Minor", "4", "true"},
				{"Trivial", "2", "false"}
		};
		priorityManager.firstTimeInsert(priorityList);

		String[][] criticalityList = new String[][] { 
				{"Low", "2", "true"}, 
				{"Medium", "6", "false"},
				{"High", "10", "false"}
		};
		// Criticality weights rise 2, 6, 10 from Low to High, and the "true" flag sits on Low.
		criticalityManager.firstTimeInsert(criticalityList);

		String[][] feasibilityList = new String[][] { 
				{"Yes", "10", "true"}, 
				{"No", "2", "false"},
				{"Investigate", "6", "false"}
		};
		// Feasibility weights do not follow row order: Yes is 10, No is 2 and Investigate is 6,
		// with the flag on Yes.
		feasibilityManager.firstTimeInsert(feasibilityList);

		String[][] technicalRiskList = new String[][] { 
				{"Very High", "10", "true"}, 
				{"High", "8", "false"},
				{"Average", "6", "false"},
				{"Low", "4", "false"},
				{"Very Low", "2", "false"}
		};
		// Technical risk weights fall from 10 to 2 across five rows with the flag on Very High,
		// the reverse of the priority list, where the flag sits on Minor with weight 4.
		technicalRiskManager.firstTimeInsert(technicalRiskList);
		
		// The two scope names used by operations and roles. Their ids go into rtMap keyed by name,
		// so every scope string in the lists below must be exactly ORGANIZATION or PROJECT.
		String[] resourceTypeList = new String[] {"ORGANIZATION", "PROJECT"};
		
		Map<String, Long> rtMap = new HashMap<String, Long>();
		for(String aResourceTypeList: resourceTypeList) {
			// The returned row's id is read directly, so the manager must return a row whether it
			// created one or found an existing one.
			ResourceType rt = resourceTypeManager.createIfNotExists(aResourceTypeList);
			rtMap.put(aResourceTypeList, rt.getId());
		}
		
		// Attachment types get no id map because nothing later in this method refers to them.
		String[] attachmentTypeList = new String[] {"ATTACHMENT", "ACCEPTANCE_CRITERIA", "LINK"};
		for(String anAttachmentTypeList: attachmentTypeList) {
			attachmentTypeManager.createIfNotExists(anAttachmentTypeList);
		}
		
		// Each operation row is a permission code, a display label, a "true" flag and the name of
		// its scope. Every code referenced later in roleOperationList or the transitions must be
		// declared here with the matching scope, otherwise the pair lookup in permissionMap finds
		// nothing for it.
		String[][] operationList = new String[][] { 
			{Permission.CREATE_PLANNED_REQUIREMENT, "Create Planned Requirement", "true", "PROJECT"}, 
			{Permission.CREATE_UNPLANNED_REQUIREMENT, "Create UnPlanned Requirement", "true", "PROJECT"},
			{Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "View All Planned Requirement", "true", "PROJECT"},
			{Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "View All UnPlanned Requirement", "true", "PROJECT"},
			{Permission.VIEW_SELF_PLANNED_REQUIREMENT, "View Self Planned Requirement", "true", "PROJECT"},
			{Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "View Self UnPlanned Requirement", "true", "PROJECT"},
			{Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "Edit All Planned Requirement", "true", "PROJECT"},
			{Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "Edit All UnPlanned Requirement", "true", "PROJECT"},
			{Permission.EDIT_SELF_PLANNED_REQUIREMENT, "Edit Self Planned Requirement", "true", "PROJECT"},
			{Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "Edit Self UnPlanned Requirement", "true", "PROJECT"},
			{Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, "Edit Allocated Planned Requirement", "true", "PROJECT"},
			{Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "Manage and Approve Planned Requirement", "true", "PROJECT"},
			{Permission.DELETE_SELF_PLANNED_REQUIREMENT, "Delete Self Planned Requirement", "true", "PROJECT"},
			{Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "Delete Self UnPlanned Requirement", "true", "PROJECT"},
			{Permission.DELETE_OTHERS_PLANNED_REQUIREMENT, "Delete All Planned Requirement", "true", "PROJECT"},
			{Permission.DELETE_OTHERS_UNPLANNED_REQUIREMENT, "Delete All UnPlanned Requirement", "true", "PROJECT"},
			{Permission.CREATE_BASELINE, "Create Baseline", "true", "PROJECT"},
			{Permission.MARK_FOR_BASELINE, "Mark for Baseline", "true", "PROJECT"},
			{Permission.MANAGE_BASELINES, "Manage Baselines", "true", "PROJECT"},
			{Permission.UNMARK, "UnMark", "true", "PROJECT"},
			{Permission.VIEW_EFFORT_TIMELINE_REPORT, "View Effort and Timeline Report", "true", "PROJECT"},
			{Permission.MANAGE_RELEASE, "Manage Release", "true", "PROJECT"},
			{Permission.VIEW_RELEASE, "View Release", "true", "PROJECT"},
			{Permission.MANAGE_TRACEABILITY, "Manage Traceability", "true", "PROJECT"},
			{Permission.VIEW_TRACEABILITY, "View Traceability", "true", "PROJECT"},
			{Permission.CREATE_TEST_CASE, "Create Test Case", "true", "PROJECT"},
			{Permission.EDIT_TEST_CASE, "Edit Test Case", "true", "PROJECT"},
			{Permission.VIEW_TEST_CASE, "View Test Case", "true", "PROJECT"},
			{Permission.DELETE_TEST_CASE, "Delete Test Case", "true", "PROJECT"},
			{Permission.MANAGE_PROJECT_USERS, "Manage Project Users", "true", "PROJECT"},
			{Permission.MANAGE_USERS, "Manage Users", "true", "ORGANIZATION"},
			{Permission.CREATE_USER, "Create User", "true", "ORGANIZATION"},
			{Permission.EDIT_USER, "Edit User", "true", "ORGANIZATION"},
			{Permission.VIEW_USER, "View User", "true", "ORGANIZATION"},
			{Permission.DELETE_USER, "Delete User", "true", "ORGANIZATION"},
			{Permission.MANAGE_ROLES, "Manage Roles", "true", "ORGANIZATION"},
			{Permission.MANAGE_PROJECTS, "Manage Projects", "true", "ORGANIZATION"},
			{Permission.CREATE_PROJECT, "Create Project", "true", "ORGANIZATION"},
			{Permission.EDIT_PROJECT, "Edit Project", "true", "ORGANIZATION"},
			{Permission.VIEW_PROJECT, "View Project", "true", "ORGANIZATION"},
			{Permission.DELETE_PROJECT, "Delete Project", "true", "ORGANIZATION"},
			{Permission.VIEW_TEST_RUN, "View Test Run", "true", "PROJECT"},
			{Permission.CREATE_TEST_RUN, "Create Test Run", "true", "PROJECT"},
			{Permission.EDIT_TEST_RUN, "Edit Test Run", "true", "PROJECT"},
			{Permission.COMMIT_TEST_RUN, "Commit Test Run", "true", "PROJECT"},
			{Permission.UPDATE_STATUS_TEST_RUN, "Update status in Test Run", "true", "PROJECT"},
			{Permission.LINK_ISSUE_WITH_TEST_RUN, "Link issue in Test Run", "true", "PROJECT"},
			{Permission.VIEW_REQUIREMENT_SOURCE, "View Requirement Source", "true", "PROJECT"},
			{Permission.CREATE_REQUIREMENT_SOURCE, "Create Requirement Source", "true", "PROJECT"},
			{Permission.EDIT_REQUIREMENT_SOURCE, "Edit Requirement Source", "true", "PROJECT"},
			{Permission.DELETE_REQUIREMENT_SOURCE, "Delete Requirement Source", "true", "PROJECT"},
			{Permission.MAP_SOURCE_WITH_REQUIREMENT, "Map Source with Requirement", "true", "PROJECT"},
			{Permission.VIEW_REPORTING, "View Report", "true", "PROJECT"},
			{Permission.MANAGE_SELF_REPORTING, "Manage self Report", "true", "PROJECT"},
			{Permission.MANAGE_ALL_REPORTING, "Manage all Report", "true", "PROJECT"},
			{Permission.CREATE_PUBLIC_NAMED_FILTERS, "Create Public Named Filters", "true", "PROJECT"},
			{Permission.MANAGE_PROJECT_CONFIGURATION, "Manage Project Configuration", "true", "PROJECT"},
			{Permission.MANAGE_GLOBAL_CUSTOM_FIELDS, "Manage Global Custom Fields", "true", "ORGANIZATION"},
			{Permission.MANAGE_PROJECT_CUSTOM_FIELDS, "Manage Project Custom Fields", "true", "PROJECT"},
			{Permission.UNCOMMIT_REQUIREMENT, "Uncommit Requirement", "true", "PROJECT"},
			{Permission.UNCOMMIT_TESTCASE, "Uncommit Test Case", "true", "PROJECT"},
			{Permission.UNCOMMIT_TESTRUN, "Uncommit Test Run", "true", "PROJECT"}
		};

		// bulkUpdate turns the scope names into ids through rtMap and returns a MultiKeyMap that
		// the later code reads with the pair (permission code, resource type id), as the
		// transition loops do with permissionMap.get(code, rtId).
		MultiKeyMap permissionMap = operationManager.bulkUpdate(operationList, rtMap);
		
		// Release statuses are created by constant name only; no id map is kept for them.
		String[] releaseStatusList = new String[] { ReleaseStatus.PLANNED, ReleaseStatus.ONGOING, ReleaseStatus.CLOSED };

		for(String aReleaseStatusList: releaseStatusList) {
			releaseStatusManager.createIfNotExists(aReleaseStatusList);
		}
		
		// Row layout: status name, a first flag, a second flag and a display order. The first flag
		// is "true" for the RPT_ group and "false" for the RUT_ group, and the order restarts per
		// group, running 1 to 7 for RPT_ and 1 to 4 for RUT_. The second flag is "true" for
		// RPT_OPEN, RPT_COMPLETED, RPT_CLOSED and all four RUT_ rows.
		String[][] requirementStatusList = new String[][] {
				{SC.RPT_OPEN, "true", "true", "1"},
				{SC.RPT_ASSIGNED, "true", "false", "2"},
				{SC.RPT_REVIEW, "true", "false", "3"},
				{SC.RPT_REQUEST_APPROVAL, "true", "false", "4"},
				{SC.RPT_APPROVED, "true", "false", "5"},
				{SC.RPT_COMPLETED, "true", "true", "6"},
				{SC.RPT_CLOSED, "true", "true", "7"},
				{SC.RUT_NEW, "false", "true", "1"},
				{SC.RUT_VALID, "false", "true", "2"},
				{SC.RUT_INVALID, "false", "true", "3"},
				{SC.RUT_DEFERRED, "false", "true", "4"}
		};
		
		// statusMap is keyed by the name the saved row reports, while the transition loops look it
		// up with the SC constants, so the manager must keep names exactly as given or those
		// lookups return null ids.
		Map<String, Long> statusMap = new HashMap<String, Long>();
		for(String[] aRequirementStatusList: requirementStatusList) {
			// new Integer parses the order column, so a non-numeric value throws
			// NumberFormatException and stops the rest of the seeding.
			RequirementStatus rs = requirementStatusManager.createIfNotExists(aRequirementStatusList[0], Boolean.valueOf(aRequirementStatusList[1]), Boolean.valueOf(aRequirementStatusList[2]), new Integer(aRequirementStatusList[3]));
			statusMap.put(rs.getName(), rs.getId());
		}
		
		// ADMIN appears twice, once per scope, so a role is identified by its name together with
		// its scope rather than by its name alone.
		String[][] roleList = new String[][] { 
			{RoleConstants.ADMIN, "ORGANIZATION"}, 
			{RoleConstants.ADMIN, "PROJECT"},
			{RoleConstants.MANAGER, "PROJECT"},
			{RoleConstants.ANALYST, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, "PROJECT"},
			{RoleConstants.CUSTOMER, "PROJECT"},
			{RoleConstants.TEST_MANAGER, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, "PROJECT"},
			{RoleConstants.TESTER, "PROJECT"}
		};

		// roleMap uses that same pair as its key, (role name, scope name) to role id, so the
		// organization admin and the project admin resolve to different rows.
		MultiKeyMap roleMap = new MultiKeyMap();
		for(String[] aRoleList : roleList) {
			Role role = roleManager.createIfNotExists(aRoleList[0], aRoleList[1], null);
			roleMap.put(aRoleList[0], aRoleList[1], role.getId());
		}
		
		// Each row grants one permission to one role within one scope; the scope column selects
		// both the role through roleMap and the permission through permissionMap with the id from
		// rtMap. Only ADMIN has ORGANIZATION rows. Only MANAGER receives MANAGE_BASELINES and
		// UNCOMMIT_REQUIREMENT; MANAGER, TEST_MANAGER and TESTING_TEAM_MEMBER receive the two test
		// UNCOMMIT permissions; CUSTOMER gets two rows in total.
		String[][] roleOperationList = new String[][] {
				
			{RoleConstants.CUSTOMER, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.CUSTOMER, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
				
			{RoleConstants.TEAM_MEMBER, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_EFFORT_TIMELINE_REPORT, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_RELEASE, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_TRACEABILITY, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.MANAGE_TRACEABILITY, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_TEST_CASE, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_TEST_RUN, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.VIEW_REPORTING, "PROJECT"},
			{RoleConstants.TEAM_MEMBER, Permission.MANAGE_SELF_REPORTING, "PROJECT"},
				
			{RoleConstants.ADMIN, Permission.CREATE_PLANNED_REQUIREMENT, "PROJECT"}, 
			{RoleConstants.ADMIN, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.DELETE_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.DELETE_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.DELETE_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_EFFORT_TIMELINE_REPORT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_RELEASE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_RELEASE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_TRACEABILITY, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_TRACEABILITY, "PROJECT"},
			{RoleConstants.ADMIN, Permission.CREATE_TEST_CASE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_TEST_CASE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_TEST_CASE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.DELETE_TEST_CASE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.CREATE_TEST_RUN, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_TEST_RUN, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_TEST_RUN, "PROJECT"},
			{RoleConstants.ADMIN, Permission.COMMIT_TEST_RUN, "PROJECT"},
			{RoleConstants.ADMIN, Permission.UPDATE_STATUS_TEST_RUN, "PROJECT"},
			{RoleConstants.ADMIN, Permission.LINK_ISSUE_WITH_TEST_RUN, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_PROJECT_USERS, "PROJECT"},
			{RoleConstants.ADMIN, Permission.CREATE_BASELINE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MARK_FOR_BASELINE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.UNMARK, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.CREATE_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.EDIT_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.DELETE_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MAP_SOURCE_WITH_REQUIREMENT, "PROJECT"},
			{RoleConstants.ADMIN, Permission.VIEW_REPORTING, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_SELF_REPORTING, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_ALL_REPORTING, "PROJECT"},
			{RoleConstants.ADMIN, Permission.CREATE_PUBLIC_NAMED_FILTERS, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_PROJECT_CONFIGURATION, "PROJECT"},
			{RoleConstants.ADMIN, Permission.MANAGE_PROJECT_CUSTOM_FIELDS, "PROJECT"},

			{RoleConstants.MANAGER, Permission.CREATE_PLANNED_REQUIREMENT, "PROJECT"}, 
			{RoleConstants.MANAGER, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.DELETE_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.DELETE_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.DELETE_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_EFFORT_TIMELINE_REPORT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_RELEASE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_RELEASE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_TRACEABILITY, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_TRACEABILITY, "PROJECT"},
			{RoleConstants.MANAGER, Permission.CREATE_TEST_CASE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_TEST_CASE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_TEST_CASE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.DELETE_TEST_CASE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.CREATE_TEST_RUN, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_TEST_RUN, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_TEST_RUN, "PROJECT"},
			{RoleConstants.MANAGER, Permission.COMMIT_TEST_RUN, "PROJECT"},
			{RoleConstants.MANAGER, Permission.UPDATE_STATUS_TEST_RUN, "PROJECT"},
			{RoleConstants.MANAGER, Permission.LINK_ISSUE_WITH_TEST_RUN, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_PROJECT_USERS, "PROJECT"},
			{RoleConstants.MANAGER, Permission.CREATE_BASELINE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MARK_FOR_BASELINE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_BASELINES, "PROJECT"},
			{RoleConstants.MANAGER, Permission.UNMARK, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.CREATE_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.EDIT_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.DELETE_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MAP_SOURCE_WITH_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.VIEW_REPORTING, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_SELF_REPORTING, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_ALL_REPORTING, "PROJECT"},
			{RoleConstants.MANAGER, Permission.CREATE_PUBLIC_NAMED_FILTERS, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_PROJECT_CONFIGURATION, "PROJECT"},
			{RoleConstants.MANAGER, Permission.MANAGE_PROJECT_CUSTOM_FIELDS, "PROJECT"},	
			{RoleConstants.MANAGER, Permission.UNCOMMIT_REQUIREMENT, "PROJECT"},
			{RoleConstants.MANAGER, Permission.UNCOMMIT_TESTCASE, "PROJECT"},
			{RoleConstants.MANAGER, Permission.UNCOMMIT_TESTRUN, "PROJECT"},
				
			{RoleConstants.ANALYST, Permission.CREATE_PLANNED_REQUIREMENT, "PROJECT"}, 
			{RoleConstants.ANALYST, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},			
			{RoleConstants.ANALYST, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},			
			{RoleConstants.ANALYST, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},			
			{RoleConstants.ANALYST, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.DELETE_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},			
			{RoleConstants.ANALYST, Permission.VIEW_EFFORT_TIMELINE_REPORT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_RELEASE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.MANAGE_TRACEABILITY, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_TRACEABILITY, "PROJECT"},
			{RoleConstants.ANALYST, Permission.CREATE_TEST_CASE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.EDIT_TEST_CASE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_TEST_CASE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.DELETE_TEST_CASE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.MARK_FOR_BASELINE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.UNMARK, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.CREATE_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.ANALYST, Permission.MAP_SOURCE_WITH_REQUIREMENT, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_TEST_RUN, "PROJECT"},
			{RoleConstants.ANALYST, Permission.LINK_ISSUE_WITH_TEST_RUN, "PROJECT"},
			{RoleConstants.ANALYST, Permission.VIEW_REPORTING, "PROJECT"},
			{RoleConstants.ANALYST, Permission.MANAGE_SELF_REPORTING, "PROJECT"},
			{RoleConstants.ANALYST, Permission.CREATE_PUBLIC_NAMED_FILTERS, "PROJECT"},
				
			{RoleConstants.ADMIN, Permission.MANAGE_USERS, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.CREATE_USER, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.EDIT_USER, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.VIEW_USER, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.DELETE_USER, "ORGANIZATION"},	
			{RoleConstants.ADMIN, Permission.MANAGE_ROLES, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.MANAGE_PROJECTS, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.CREATE_PROJECT, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.EDIT_PROJECT, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.VIEW_PROJECT, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.DELETE_PROJECT, "ORGANIZATION"},
			{RoleConstants.ADMIN, Permission.MANAGE_GLOBAL_CUSTOM_FIELDS, "ORGANIZATION"},
				
			{RoleConstants.TESTER, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTER, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTER, Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_EFFORT_TIMELINE_REPORT, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_RELEASE, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_TRACEABILITY, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_TEST_CASE, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_TEST_RUN, "PROJECT"},
			{RoleConstants.TESTER, Permission.UPDATE_STATUS_TEST_RUN, "PROJECT"},
			{RoleConstants.TESTER, Permission.LINK_ISSUE_WITH_TEST_RUN, "PROJECT"},
			{RoleConstants.TESTER, Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT"},
				
			{RoleConstants.TEST_MANAGER, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_EFFORT_TIMELINE_REPORT, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_RELEASE, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_TRACEABILITY, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.MANAGE_TRACEABILITY, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_TEST_CASE, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.CREATE_TEST_CASE, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.EDIT_TEST_CASE, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.DELETE_TEST_CASE, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_TEST_RUN, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.CREATE_TEST_RUN, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.EDIT_TEST_RUN, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.COMMIT_TEST_RUN, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.UPDATE_STATUS_TEST_RUN, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.LINK_ISSUE_WITH_TEST_RUN, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.VIEW_REPORTING, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.MANAGE_SELF_REPORTING, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.UNCOMMIT_TESTCASE, "PROJECT"},
			{RoleConstants.TEST_MANAGER, Permission.UNCOMMIT_TESTRUN, "PROJECT"},
				
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.CREATE_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_OTHERS_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_OTHERS_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_SELF_PLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.DELETE_SELF_UNPLANNED_REQUIREMENT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_EFFORT_TIMELINE_REPORT, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_RELEASE, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_TRACEABILITY, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.MANAGE_TRACEABILITY, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_TEST_CASE, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.CREATE_TEST_CASE, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.EDIT_TEST_CASE, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.DELETE_TEST_CASE, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_TEST_RUN, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.EDIT_TEST_RUN, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.UPDATE_STATUS_TEST_RUN, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.LINK_ISSUE_WITH_TEST_RUN, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_REQUIREMENT_SOURCE, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.VIEW_REPORTING, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.MANAGE_SELF_REPORTING, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.UNCOMMIT_TESTCASE, "PROJECT"},
			{RoleConstants.TESTING_TEAM_MEMBER, Permission.UNCOMMIT_TESTRUN, "PROJECT"},
		};

		// All the id sources meet here: roleMap resolves the role, and permissionMap together with
		// rtMap resolves the permission within its scope.
		roleOperationManager.bulkCreateIfNotExists(roleOperationList, roleMap, permissionMap, rtMap);
		
		// Each workflow row passes the same constant twice, as the workflow's name and as its
		// second field.
		String[][] workflowList = new String[][] { 
				{SimpleConstants.BASIC_WORKFLOW, SimpleConstants.BASIC_WORKFLOW}, 
				{SimpleConstants.ADVANCED_WORKFLOW, SimpleConstants.ADVANCED_WORKFLOW}
		};

		// wfMap is keyed by the saved name; the configuration block reads the basic workflow's id
		// from it, and each transition reads its workflow id from it.
		Map<String, Long> wfMap = new HashMap<String, Long>();
		
		for(String[] aWorkflowList: workflowList) {
			Workflow wf = workflowManager.createIfNotExists(aWorkflowList[0], aWorkflowList[1]);
			wfMap.put(wf.getName(), wf.getId());
		}
		
		// Each row is a configuration name, a description and a value, written through
		// createIfNotExists as starting values. The migration-step rows start at the maximum step
		// numbers, so on a fresh database migrateDataWithoutLicenseCheck begins past its last step
		// and its loop runs no step.
		String[][] configList = new String[][] {
				{SimpleConstants.LAST_MIGRATED_STEP, "", String.valueOf(SimpleConstants.MAX_MIGRATED_STEP)},
				{SimpleConstants.LAST_POST_MIGRATED_STEP, "", String.valueOf(SimpleConstants.MAX_POST_MIGRATED_STEP)},
				{SimpleConstants.LOG_LEVEL, SimpleConstants.LOG_LEVEL_DESC, "DEBUG"},
				{SimpleConstants.LAST_MIGRATED_STEP_WITHOUT_LICENSE_CHECK, "", String.valueOf(SimpleConstants.MAX_MIGRATED_STEP_WITHOUT_LICENSE_CHECK)},
				{SimpleConstants.WORKFLOW_ID, "", String.valueOf(wfMap.get(SimpleConstants.BASIC_WORKFLOW))},
				{SimpleConstants.REMOVE_CRLF_FROM_CSV, SimpleConstants.REMOVE_CRLF_FROM_CSV_DESC, "false"},
				{SimpleConstants.EXPORTED_JIRA_ARTIFACT_PREFIX, SimpleConstants.EXPORTED_JIRA_ARTIFACT_PREFIX_DESC, "Implement Requirement : "},
				{SimpleConstants.EXPORT_REQS_TO_JIRA_ARTIFACTS_IN_MULTIPLE_PROJECTS, SimpleConstants.EXPORT_REQS_TO_JIRA_ARTIFACTS_IN_MULTIPLE_PROJECTS_DESC, "false"},
				{SimpleConstants.CSV_FILE_COLUMN_SEPERATOR, "", SimpleConstants.COMA},
				{"UNCOMMIT_REQUIREMENT", "UNCOMMIT_REQUIREMENT", "false"},
				{"UNCOMMIT_TESTCASE", "UNCOMMIT_TESTCASE", "false"},
				{"UNCOMMIT_TESTRUN", "UNCOMMIT_TESTRUN", "false"}
		};
		
		for(String[] aConfigList: configList) {
			configManager.createIfNotExists(aConfigList[0], aConfigList[1], aConfigList[2]);
		}
		
		// Preference keys are registered with a null second argument; no ids are kept for them.
		String[] preferenceList = new String[] {
				"LAST_PROJECT_ID",
				"LAST_URL",
				"LAST_SPECIFIC_REPORT_ID",
				"SHOW_CONTAINER_WARNING",
				"LAST_REQUIREMENT_TABLE_IN_VIEW"
		};
		
		for(String aPreferenceList: preferenceList) {
			preferenceManager.createIfNotExists(aPreferenceList, null);
		}

		// Entity type names are registered by name only; nothing in this method keeps their ids.
		String[] entityTypeList = new String[] {
				"PROJECT",
				"REQUIREMENT",
				"CATEGORY",
				"ATTACHMENT",
				"ARTIFACT",
				"COMMENT",
				"RELEASE",
				"BASELINE",
				"TESTCASE",
				"TESTRUN",
				"TESTRUN_TESTCASE",
				"REQUIREMENTSOURCE",
				"REQUIREMENT_USER_SOURCE",
				"REPORTING",
				"TESTCASECATEGORY",
				"TESTSTEP",
				"TESTRUN_TESTSTEP",
				"CONFLUENCE_PAGE"
		};
		
		for(String anEntityTypeList: entityTypeList) {
			entityTypeManager.createIfNotExists(anEntityTypeList);
		}
		
		// The status compute rules at the end of this method name these same strings, so renaming
		// a status here means renaming it in those rules too.
		String[] testCaseStatusList = new String[] {
				"Pass",
				"Pass with Exception",
				"Fail",
				"Blocked",
				"???"
		};
		
		// statusList keeps the returned rows in this list's order and is the second argument to
		// the compute-rule insert.
		List<TestCaseStatus> statusList = new ArrayList<TestCaseStatus>();

		for(String aTestCaseStatusList : testCaseStatusList) {
			statusList.add(testCaseStatusManager.createIfNotExists(aTestCaseStatusList));
		}
		
		// Custom field type names are registered by constant only; no id map is kept.
		String[] fieldTypeList = new String[] {
				SimpleConstants.TEXT_FIELD,
				SimpleConstants.RICH_TEXT_AREA_FIELD,
				SimpleConstants.INTEGER_FIELD,
				SimpleConstants.REAL_VALUE_FIELD,
				SimpleConstants.DATE_FIELD,
				SimpleConstants.SINGLE_SELECT_LIST_FIELD,
				SimpleConstants.MULTI_SELECT_LIST_FIELD,
				SimpleConstants.HIERARCHICAL_VIEW_FIELD,
				SimpleConstants.JIRA_SPECIAL_FIELD
		};
		
		for(String aFieldTypeList : fieldTypeList) {
			fieldTypeManager.createIfNotExists(aFieldTypeList);
		}
		
		// Each transition row is a workflow name, a from status, a to status, the required
		// permission code and a flag that is "true" for moves between RPT_ statuses and "false"
		// for moves between RUT_ statuses. The basic workflow lists every move twice, once with
		// the self and once with the others edit permission. The advanced workflow uses only the
		// others variant, MANAGE_AND_APPROVE or EDIT_ALLOCATED, sometimes two rows per move.
		String[][] transitions = new String[][] {

//Basic Workflow
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_NEW, SC.RUT_VALID, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_NEW, SC.RUT_VALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_NEW, SC.RUT_INVALID, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_NEW, SC.RUT_INVALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_NEW, SC.RUT_DEFERRED, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_NEW, SC.RUT_DEFERRED, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_VALID, SC.RUT_INVALID, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_VALID, SC.RUT_INVALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_VALID, SC.RUT_DEFERRED, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_VALID, SC.RUT_DEFERRED, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},				
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_INVALID, SC.RUT_VALID, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_INVALID, SC.RUT_VALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_INVALID, SC.RUT_DEFERRED, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_INVALID, SC.RUT_DEFERRED, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},	
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_DEFERRED, SC.RUT_INVALID, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_DEFERRED, SC.RUT_INVALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},			
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_DEFERRED, SC.RUT_VALID, Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RUT_DEFERRED, SC.RUT_VALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},				
				
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN, SC.RPT_COMPLETED, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN, SC.RPT_COMPLETED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN, SC.RPT_CLOSED, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN, SC.RPT_CLOSED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},	
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED, SC.RPT_OPEN, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED, SC.RPT_OPEN, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},		
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED, SC.RPT_CLOSED, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED, SC.RPT_CLOSED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},	
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED, SC.RPT_COMPLETED, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED, SC.RPT_COMPLETED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},		
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED, SC.RPT_OPEN, Permission.EDIT_SELF_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED, SC.RPT_OPEN, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},		
				
//Advanced-Workflow
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_NEW, SC.RUT_VALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_NEW, SC.RUT_INVALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_NEW, SC.RUT_DEFERRED, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_VALID, SC.RUT_INVALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_VALID, SC.RUT_DEFERRED, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},				
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_INVALID, SC.RUT_VALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_INVALID, SC.RUT_DEFERRED, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},	
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_DEFERRED, SC.RUT_INVALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},			
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RUT_DEFERRED, SC.RUT_VALID, Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "false"},				
				
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_OPEN, SC.RPT_ASSIGNED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},	
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_OPEN, SC.RPT_ASSIGNED, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_OPEN, SC.RPT_APPROVED, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_OPEN, SC.RPT_COMPLETED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_OPEN, SC.RPT_CLOSED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_ASSIGNED, SC.RPT_REVIEW, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, "true"},				
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_ASSIGNED, SC.RPT_REQUEST_APPROVAL, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_REVIEW, SC.RPT_REQUEST_APPROVAL, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_REVIEW, SC.RPT_ASSIGNED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_REVIEW, SC.RPT_ASSIGNED, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "true"},				
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_REQUEST_APPROVAL, SC.RPT_ASSIGNED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_REQUEST_APPROVAL, SC.RPT_ASSIGNED, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_REQUEST_APPROVAL, SC.RPT_APPROVED, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "true"},				
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_APPROVED, SC.RPT_COMPLETED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_APPROVED, SC.RPT_COMPLETED, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "true"},				
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_COMPLETED, SC.RPT_CLOSED, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT, "true"},
				{SimpleConstants.ADVANCED_WORKFLOW, SC.RPT_COMPLETED, SC.RPT_CLOSED, Permission.MANAGE_AND_APPROVE_PLANNED_REQUIREMENT, "true"}								
				
		};
		
		// Every transition permission is read under the PROJECT scope id; each code used in the
		// transitions is declared with PROJECT scope in operationList, so the pair lookup finds
		// it. Util.getLong converts the MultiKeyMap's Object value to a Long.
		Long rtId = rtMap.get("PROJECT");
		for (String[] transition: transitions) {
			Long permissionId = Util.getLong(permissionMap.get(transition[3], rtId));
			
			// Workflow, from status and to status ids come from wfMap and statusMap by name.
			// Boolean.valueOf yields true only for "true" ignoring case, and false for anything
			// else.
			workflowTransitionManager.createIfNotExists(wfMap.get(transition[0]), statusMap.get(transition[1]), statusMap.get(transition[2]), permissionId, Boolean.valueOf(transition[4]) );
		}
				
		// These basic-workflow rows pair the RPT_ moves with the unplanned edit permissions and
		// are removed if present. They match the transitions created above in workflow, statuses
		// and flag but differ in permission, so the removal leaves the rows just created
		// untouched.
		String[][] DELETABLE_TRANSITION = new String[][]{

				// For Basic-Workflow
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN,
						SC.RPT_COMPLETED,
						Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN,
						SC.RPT_COMPLETED,
						Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN, SC.RPT_CLOSED,
						Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_OPEN, SC.RPT_CLOSED,
						Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED,
						SC.RPT_OPEN,
						Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED,
						SC.RPT_OPEN,
						Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED,
						SC.RPT_CLOSED,
						Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_COMPLETED,
						SC.RPT_CLOSED,
						Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED,
						SC.RPT_COMPLETED,
						Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED,
						SC.RPT_COMPLETED,
						Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED, SC.RPT_OPEN,
						Permission.EDIT_SELF_UNPLANNED_REQUIREMENT, "true" },
				{ SimpleConstants.BASIC_WORKFLOW, SC.RPT_CLOSED, SC.RPT_OPEN,
						Permission.EDIT_OTHERS_UNPLANNED_REQUIREMENT, "true" }

		};
		log.info("Deleting non required work-flows");
		// Uses the same PROJECT-scoped permission lookup as the creation loop, so a removal row
		// matches exactly the key a creation row with that permission would have.
		for (String[] transition : DELETABLE_TRANSITION) {
			Long permissionId = Util.getLong(permissionMap.get(transition[3],
					rtId));
	
			workflowTransitionManager.removeIfExists(wfMap.get(transition[0]), statusMap.get(transition[1]), statusMap.get(transition[2]), permissionId, Boolean.valueOf(transition[4]));
		}		


		/* Status compute rules: match type, matched statuses, resulting status */				
		
		Object[][] rules = new Object[][]{
				
				{"ALL", Arrays.asList(new String[] {
            			"Pass", "Pass with Exception",															
            	}), "Pass" },
            	
            	{"ANY", Arrays.asList(new String[] {
            			"Fail", 
            	}), "Fail" },
            	
            	{"ANY", Arrays.asList(new String[] {
            			"Blocked",															
            	}), "Blocked" },
            	
            	{"ANY", Arrays.asList(new String[] {
            			"???",															
            	}), "???" },

		};
		
    	// Each rule names statuses as strings; they are passed together with statusList, which is
    	// why the test case statuses must be created before this call.
    	statusComputeRuleManager.firstTimeInsert(rules, statusList);
    	// Elapsed milliseconds divided by the int 1000 in long arithmetic truncate: a 2500 ms run
    	// logs 2 seconds, and any run under one second logs 0.
    	log.debug("Predefined Data insertion time : " + ((new Date().getTime()) - time1)/(1000)
    			+ " seconds");
    	
	}
	
	/**
	 * Runs the Liquibase changelog on demand by fetching the bean named springLiquibase and
	 * calling afterPropertiesSet, which is the SpringLiquibase method that applies the update. The
	 * bean name must match the context definition, and ctx must already be set.
	 */
	public void createOrUpdateTables() throws Exception {
		SpringLiquibase bean = (SpringLiquibase) ctx.getBean("springLiquibase");
		bean.afterPropertiesSet();
	}
	
	/**
	 * Endpoint that first brings the schema up to date and then seeds data; the order matters
	 * because the seeding writes into tables the changelog creates. An exception in either step
	 * skips the rest, and the error is placed in the result map instead of propagating.
	 */
	@RequestMapping("/database")
	public ModelAndView database() {
		Map<String, Object> result = new HashMap<String, Object>();

		try {
			createOrUpdateTables();
			insertPredefinedData();
			result.put("hasErrors", false);
			result.put("message", "Database successfully updated.");
		} catch (Exception e) {		
			Util.handleException(e, result, log);

		}

		return new ModelAndView("messageTemplate").addObject("result", result);
	}
	
	/**
	 * Applies numbered schema steps that run without a license check, from one past the last step
	 * recorded in configuration up to MAX_MIGRATED_STEP_WITHOUT_LICENSE_CHECK. Most steps catch
	 * and log their own SQL errors, after which the loop still records the step, so such a step
	 * counts as done and is not retried. Example: a recorded 7 with a maximum of 13 runs steps 8
	 * through 13; a null recorded value starts at step 1.
	 */
	public void migrateDataWithoutLicenseCheck() throws Exception {
		// Lower-cased so the branch tests below can compare against lowercase dialect names.
		String dbType = Util.getDatabaseType(ds, "mysql").toLowerCase();
		Integer fromStep;
		try {
			fromStep = configManager.getLastMigratedStepWithoutLicenseCheck();
			if(fromStep != null) {
				fromStep += 1;
			} else {
				fromStep = 1;
			}
		} catch(Exception e) {
			try {
				Connection conn = ds.getConnection();
				
				Statement stmt = conn.createStatement();
				log.debug("rename table config to rmsis_config");
					
				stmt.executeUpdate("rename table config to rmsis_config");
				stmt.close();				
			} catch(Exception e1) {
				log.error(e1.getMessage());
			} finally {
				fromStep = configManager.getLastMigratedStepWithoutLicenseCheck() + 1;
			}
		}
		
		Integer toStep = SimpleConstants.MAX_MIGRATED_STEP_WITHOUT_LICENSE_CHECK;
		
		for(int step = fromStep; step <= toStep; step++) {
			log.debug("Performing Migration step .. "+step);
			
			// Steps 1 to 3 each send one statement in the same syntax for every database; a
			// failure is only logged and the step is still recorded.
			if(step == 1) {
				try {
					Connection conn = ds.getConnection();
					
					Statement stmt = conn.createStatement();
					log.debug("alter table license change name name longtext");
						
					stmt.executeUpdate("alter table license change name name longtext");
					stmt.close();				
				} catch(Exception e) {
					log.error(e.getMessage());
				}
			} else if(step == 2) {
				try {
					Connection conn = ds.getConnection();
					
					Statement stmt = conn.createStatement();
					log.debug("rename table user to rmsis_user");
						
					stmt.executeUpdate("rename table user to rmsis_user");
					stmt.close();				
				} catch(Exception e) {
					log.error(e.getMessage());
				}
			} else if(step == 3) {
				try {
					Connection conn = ds.getConnection();
					
					Statement stmt = conn.createStatement();
					log.debug("alter table license add passcode varchar(50)");
						
					stmt.executeUpdate("alter table license add passcode varchar(50)");
					stmt.close();				
				} catch(Exception e) {
					log.error(e.getMessage());
				}
			} else if(step == 4) {
				// Step 4 widens attachment.file_type and each listed table's external_id to
				// varchar(255), using MODIFY for MySQL and ALTER COLUMN for SQL Server and H2. For
				// any other dialect the list stays empty and nothing runs. A single try covers the
				// whole loop, so the first failing statement skips the rest of this step's
				// statements.
				try {
					List<String> queries = new ArrayList<String>();
					String[] externalEntityTables = new String[] {
							"rmsis_user",
							"artifact",
							"project",
							"artifact_type",
							"artifact_priority",
							"artifact_status",
							"organization",
							"project_release"
					};
					
					if(dbType.equals("mysql")) {
						queries.add("alter table `attachment` MODIFY `file_type` varchar(255)");
						for(String externalEntityTable: externalEntityTables) {
							queries.add("alter table `"+externalEntityTable+"` MODIFY `external_id` varchar(255)");
						}
					} else if(dbType.equals("microsoft sql server") || dbType.equals("h2")) {
						queries.add("alter table attachment alter column file_type varchar(255)");
						for(String externalEntityTable: externalEntityTables) {
							queries.add("alter table "+externalEntityTable+" alter column external_id varchar(255)");
						}
					}
					
					if(!queries.isEmpty()) {
						Connection conn = ds.getConnection();
						
						Statement stmt = conn.createStatement();
						for(String query: queries) {
							log.debug(query);
							stmt.executeUpdate(query);
						}
						stmt.close();				
						conn.close();
					}
				} catch(Exception e) {
					log.error(e.getMessage());
				}
			} else if(step == 5) {
				// Step 5 has no try block, so an exception here leaves the method before the step
				// is recorded and the next run starts again at step 5.
				roleManager.renameRole("Business Analyst", RoleConstants.ANALYST);
			} else if(step == 6) {
				// Step 6 only acts on PostgreSQL; on any other dialect the step is just recorded.
				if(dbType.equals("postgresql")) {
					try {
						configManager.executePostgresLicenseMigration();
					} catch(Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			} else if(step == 7) {
				// Step 7 adds a unique constraint on configuration names and a unique_key column
				// to two tables. Each statement has its own try, so one failing statement, for
				// example because the column already exists, does not stop the next.
				String[] queries = new String[] {
						"alter table rmsis_config add constraint rmsis_config_name_uk unique (name)",
						"alter table organization add unique_key bigint",
						"alter table rmsis_user add unique_key bigint"
				};
				
				try {
					Connection conn = ds.getConnection();
					
					Statement stmt = conn.createStatement();
					for(String query: queries) {
						log.debug(query);
						try {
							stmt.executeUpdate(query);
						} catch(Exception ie) {
							log.error(ie.getMessage(), ie);
						}
					}
					stmt.close();				
					conn.close();
				} catch(Exception e) {
					log.error(e.getMessage(), e);
				}				
			} else if(step == 8) {				
				// Step 8 renames the comment table and the status-compute link table, and renames
				// level to lvl and size to file_size, with per-dialect syntax. A dialect not
				// listed gets an empty list, so nothing runs. Step 13 refers to comment_tbl, the
				// name this step produces.
				List<String> queries = new ArrayList<String>();
				
				if(dbType.equals("mysql")) {
					queries.add("RENAME TABLE comment TO comment_tbl");
					queries.add("RENAME TABLE status_compute_rule_test_step_status TO sts_comp_rule_ts_sts");
					queries.add("ALTER TABLE requirement_baseline CHANGE level lvl int (11)");
					queries.add("ALTER TABLE requirement_hierarchy CHANGE level lvl int (11)");
					queries.add("ALTER TABLE attachment CHANGE size file_size bigint (20)");
				} else if(dbType.equals("microsoft sql server")) {
					queries.add("EXEC SP_RENAME 'comment', 'comment_tbl'");
					queries.add("EXEC SP_RENAME 'status_compute_rule_test_step_status', 'sts_comp_rule_ts_sts'");
					queries.add("EXEC SP_RENAME 'requirement_baseline.level', 'lvl', 'COLUMN'");
					queries.add("EXEC SP_RENAME 'requirement_hierarchy.level', 'lvl', 'COLUMN'");
					queries.add("EXEC SP_RENAME 'attachment.size', 'file_size', 'COLUMN'");
				} else if(dbType.equals("h2")) {
					queries.add("ALTER TABLE comment RENAME TO comment_tbl");
					queries.add("ALTER TABLE status_compute_rule_test_step_status RENAME TO sts_comp_rule_ts_sts");
					queries.add("ALTER TABLE requirement_baseline ALTER COLUMN level RENAME TO lvl");
					queries.add("ALTER TABLE requirement_hierarchy ALTER COLUMN level RENAME TO lvl");
					queries.add("ALTER TABLE attachment ALTER COLUMN size RENAME TO file_size");
				} else if(dbType.equals("postgresql")) {
					queries.add("ALTER TABLE comment RENAME TO comment_tbl");
					queries.add("ALTER TABLE status_compute_rule_test_step_status RENAME TO sts_comp_rule_ts_sts");
					queries.add("ALTER TABLE requirement_baseline RENAME COLUMN level TO lvl");
					queries.add("ALTER TABLE requirement_hierarchy RENAME COLUMN level TO lvl");
					queries.add("ALTER TABLE attachment RENAME COLUMN size TO file_size");
				}
			
				try {
					Connection connection = ds.getConnection();
					Statement statement = connection.createStatement();
				
					for(String query: queries) {
						log.debug(query);
						try {
							statement.executeUpdate(query);
						} catch(Exception ie) {
							log.error(ie.getMessage(), ie);
						}
					}
				
					statement.close();				
					connection.close();
				} catch(Exception e) {
					log.error(e.getMessage(), e);
				}				
			} else if(step == 9)
			{
				// Step 9 drops the key_alias and name indexes. MySQL and SQL Server name each
				// table; H2 and PostgreSQL drop by index name with IF EXISTS, and Oracle by name
				// alone. Each drop has its own try, so a missing index only logs an error.
				List<String> queries = new ArrayList<String>();
				if(dbType.equals("mysql")) {
					queries.add("DROP INDEX  key_alias_index ON requirement");
					queries.add("DROP INDEX  key_alias_index ON test_case");
					queries.add("DROP INDEX name_index ON organization");
					queries.add("DROP INDEX name_index ON project");
					queries.add("DROP INDEX name_index ON project_release");
					queries.add("DROP INDEX name_index ON artifact_priority");
					queries.add("DROP INDEX name_index ON artifact_type");
					queries.add("DROP INDEX name_index ON artifact_status");
				} else if(dbType.equals("microsoft sql server")) {
					queries.add("DROP INDEX  'key_alias_index' ON 'requirement'");
					queries.add("DROP INDEX  'key_alias_index' ON 'test_case'");
					queries.add("DROP INDEX 'name_index' ON 'organization'");
					queries.add("DROP INDEX 'name_index' ON 'project'");
					queries.add("DROP INDEX 'name_index' ON 'project_release'");
					queries.add("DROP INDEX 'name_index' ON 'artifact_priority'");
					queries.add("DROP INDEX 'name_index' ON 'artifact_type'");
					queries.add("DROP INDEX 'name_index' ON 'artifact_status'");
				} else if(dbType.equals("h2")) {
					queries.add("DROP INDEX IF EXISTS key_alias_index");
					queries.add("DROP INDEX IF EXISTS name_index");
				} else if(dbType.equals("postgresql")) {
					queries.add("DROP INDEX IF EXISTS key_alias_index");
					queries.add("DROP INDEX IF EXISTS name_index");
				} else if(dbType.equals("oracle")) {
					queries.add("DROP INDEX key_alias_index");
					queries.add("DROP INDEX name_index");
				}
				
				try {
					Connection connection = ds.getConnection();
					Statement statement = connection.createStatement();
				
					for(String query: queries) {
						log.debug(query);
						try {
							statement.executeUpdate(query);
						} catch(Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				
					statement.close();				
					connection.close();
				} catch (Exception exception) {
					log.error(exception.getMessage(), exception);
				}
			} else if(step == 10)
			{	
				// Step 10 turns attachment.file_name and url into large text types per dialect.
				// One try covers all statements, so the first failure skips the rest of this step.
				log.info("Increasing size of Attachment Columns");
				
				try {
					List<String> queries = new ArrayList<String>();
					
					if(dbType.equals("mysql")) {
						queries.add("ALTER TABLE `attachment` MODIFY `file_name` longtext");
						queries.add("ALTER TABLE `attachment` MODIFY `url` longtext");
					} else if(dbType.equals("microsoft sql server")) {
						queries.add("ALTER TABLE attachment ALTER COLUMN file_name text");
						queries.add("ALTER TABLE attachment ALTER COLUMN url text");
					} else if(dbType.equals("h2")) {
						queries.add("ALTER TABLE attachment ALTER COLUMN file_name clob");
						queries.add("ALTER TABLE attachment ALTER COLUMN url clob");
					} else if(dbType.equals("postgresql")) {
						queries.add("ALTER TABLE attachment ALTER COLUMN file_name TYPE text");
						queries.add("ALTER TABLE attachment ALTER COLUMN url TYPE text");
					} else if(dbType.equals("oracle")) {
						// Oracle gets the larger type by adding a CLOB column, copying the values,
						// dropping the old column and renaming the new one into its place; the
						// copy must run before the drop, or the data is lost.
						queries.add("ALTER TABLE attachment ADD (foo CLOB)");
						queries.add("UPDATE attachment SET foo = file_name");	
						queries.add("ALTER TABLE attachment DROP COLUMN file_name");
						queries.add("ALTER TABLE attachment rename COLUMN foo TO file_name");
						
						queries.add("ALTER TABLE attachment ADD (bar CLOB)");
						queries.add("UPDATE attachment SET bar = url");
						queries.add("ALTER TABLE attachment DROP COLUMN url");
						queries.add("ALTER TABLE attachment rename COLUMN bar TO url");
					}
					
					if(!queries.isEmpty()) {
						Connection conn = ds.getConnection();
						Statement stmt = conn.createStatement();
						
						for(String query: queries) {
							log.debug(query);
							stmt.executeUpdate(query);
						}
						
						stmt.close();				
						conn.close();
					}
				} catch(Exception e) {					
					log.error(e.getMessage());
				}
			}  else if(step == 13) {
				// Step 13 only runs on SQL Server, converting many columns to varchar(max) and
				// document.content to varbinary(max). One try covers the loop, so the first
				// failing statement skips the remaining ones.
				log.info("Migrating text to varchar in sql server database");
				
				try {
					if(dbType.equals("microsoft sql server")) {
						List<String> queries = new ArrayList<String>();
						
						queries.add("ALTER TABLE artifact ALTER COLUMN summary varchar(max)");
						queries.add("ALTER TABLE artifact_priority ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE artifact_status ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE artifact_type ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE attachment ALTER COLUMN file_name varchar(max)");
						queries.add("ALTER TABLE attachment ALTER COLUMN url varchar(max)");
						queries.add("ALTER TABLE baseline ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE category ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE change_item ALTER COLUMN new_string varchar(max)");
						queries.add("ALTER TABLE change_item ALTER COLUMN old_string varchar(max)");
						queries.add("ALTER TABLE comment_tbl ALTER COLUMN text varchar(max)");
						queries.add("ALTER TABLE document ALTER COLUMN content varbinary(max)");
						queries.add("ALTER TABLE filter ALTER COLUMN filter_query varchar(max)");
						queries.add("ALTER TABLE license ALTER COLUMN name varchar(max)");
						queries.add("ALTER TABLE named_filter ALTER COLUMN visible_columns_conf varchar(max)");
						queries.add("ALTER TABLE named_filter ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE organization ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE preference ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE project ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE project_release ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE reporting ALTER COLUMN column_name varchar(max)");
						queries.add("ALTER TABLE reporting ALTER COLUMN filters varchar(max)");
						queries.add("ALTER TABLE reporting ALTER COLUMN sorted_columns varchar(max)");
						queries.add("ALTER TABLE requirement ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE requirement ALTER COLUMN plain_desc varchar(max)");
						queries.add("ALTER TABLE requirement ALTER COLUMN text varchar(max)");
						queries.add("ALTER TABLE requirement_field ALTER COLUMN p_text_value varchar(max)");
						queries.add("ALTER TABLE requirement_field ALTER COLUMN text_value varchar(max)");
						queries.add("ALTER TABLE requirement_source ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE rmsis_config ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE test_case ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE test_case_field ALTER COLUMN p_text_value varchar(max)");
						queries.add("ALTER TABLE test_case_field ALTER COLUMN text_value varchar(max)");
						queries.add("ALTER TABLE test_cycle ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE test_cycle_test_step ALTER COLUMN actual_results varchar(max)");
						queries.add("ALTER TABLE test_step ALTER COLUMN action varchar(max)");
						queries.add("ALTER TABLE test_step ALTER COLUMN expected_results varchar(max)");
						queries.add("ALTER TABLE test_step_field ALTER COLUMN p_text_value varchar(max)");
						queries.add("ALTER TABLE test_step_field ALTER COLUMN text_value varchar(max)");
						queries.add("ALTER TABLE workflow ALTER COLUMN description varchar(max)");
						queries.add("ALTER TABLE requirement ALTER COLUMN text varchar(max)");
						
						if(!queries.isEmpty()) {
							Connection conn = ds.getConnection();
							Statement stmt = conn.createStatement();
							
							for(String query: queries) {
								log.debug(query);
								stmt.executeUpdate(query);
							}
							
							stmt.close();				
							conn.close();
						}
					}
				} catch(Exception e) {					
					log.error(e.getMessage(), e);
				}
			}
			
			// Recorded after every pass through the loop, whatever the step did, so progress
			// survives a restart; the step number is stored as text.
			configManager.updateIfNotExists(SimpleConstants.LAST_MIGRATED_STEP_WITHOUT_LICENSE_CHECK, "", step+"");
		}
	}
	
	/**
	 * Full upgrade: schema and seed data through database(), then ConfigManager's data migration
	 * and post-migration, then the running version and build are saved. After a successful run the
	 * recorded and running values match, so canUpgradeRMsis returns false. Exceptions raised here
	 * are logged and rethrown as RMsisException carrying the same message.
	 */
	public void upgradeRMsis() throws RMsisException {
		try {
			database();
			configManager.migrateData(requirementManager, artifactManager, jiraSync);
			configManager.postMigrateData();
			
			configManager.updateIfNotExists(SimpleConstants.LAST_RMSIS_VERSION, "", ApplicationProperties.appVersion+"");
			configManager.updateIfNotExists(SimpleConstants.LAST_RMSIS_BUILD, "", ApplicationProperties.buildNumber+"");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RMsisException(e.getMessage(), e.getCause());
		}
	}
	
	/**
	 * Checks without license text; the two-argument form then loads the latest stored license key.
	 */
	public Boolean canUpgradeRMsis(String systemCode) throws RMsisException {
		return canUpgradeRMsis(systemCode, null);
	}
	
	/**
	 * Decides from the recorded and running version and build: returns false when both match, true
	 * when a license-checked upgrade may go ahead, and throws otherwise. Worked cases as recorded
	 * build, running build, versionCompare: 120, 120, 0 gives false; 100, 120, 0 or -1 goes to the
	 * license checks; 120, 100 with 0 or 1, or 100, 120 with 1, throws RMsisDowngradeException;
	 * anything else, such as 120, 100, -1, throws RMsisException with the inconsistent-install
	 * message.
	 */
	public Boolean canUpgradeRMsis(String systemCode, String licenseString) throws RMsisException {
		// Stays null if the lookup throws; the no-license branch then treats it the same as having
		// no requirements.
		Boolean hasAnyRequirement = null;
		try {
			hasAnyRequirement = requirementManager.hasAnyRequirement();
		} catch(Exception e) {
			
		}
		
		String currentRMsisVersion = ApplicationProperties.appVersion;
		String lastRMsisVersion = configManager.getLastRMsisVersion();
		int lastRMsisBuild = configManager.getLastRMsisBuild();
		int currentRMsisBuild = ApplicationProperties.buildNumber;
		Boolean canUpgrade;
		// Message fragments start with a space so they can be joined, for example corruptedMsg
		// followed by upgradeMsg.
		String corruptedMsg = " Database seems to be corrupted.";
		String noLicenseMsg = " RMsis doesn't have any license.";
		String invalidMsg = " RMsis has invalid license.";
		String upgradeMsg = " Cannot upgrade RMsis to version " + currentRMsisVersion + "-r" + currentRMsisBuild + ", Please upgrade your license to upgrade RMsis.";
		String freshDbMsg = " or you can install RMsis with a new database.";
		String supportExpiredMsg = " RMsis support has expired.";
		String rollbackMsg = " or you can rollback RMsis to previous version.";
		String olderRollbackMsg = " You cannot rollback RMsis to older version. Please restore RMsis database to previous version from backup.";
		String inconsistentInstallMsg = "Your previous RMsis installation version was "+lastRMsisVersion+"-r"+lastRMsisBuild+". You cannot install version "+currentRMsisVersion+"-r"+currentRMsisBuild+" on that version. Please contact support for further details.";
		
		// The branches below act only on results -1, 0 and 1; any other result falls through to
		// the final else.
		int versionCompare = Util.compareVersion(lastRMsisVersion, currentRMsisVersion, false);
		
		// Same build and same version: there is nothing to upgrade, so the answer is false without
		// any license check.
		if(lastRMsisBuild == currentRMsisBuild && versionCompare == 0) {
			canUpgrade = false;
		} else if((lastRMsisBuild < currentRMsisBuild && (versionCompare == 0 || versionCompare == -1))) {
			if(licenseString == null) {
				licenseString = licenseManager.getLatestLicenseKey();
			}
			if(licenseString == null) {
				// With no license at all, the presence of requirements yields the
				// corrupted-database message, while an empty database gets the suggestion to
				// install on a fresh database.
				if(hasAnyRequirement != null && hasAnyRequirement) {
					throw new RMsisUpgradeException(corruptedMsg+upgradeMsg);
				} else {
					throw new RMsisUpgradeException(noLicenseMsg+upgradeMsg+freshDbMsg);
				}
			}
			
			LicenseKey licenseKeyObj = licenseManager.getLicenseMap(systemCode, licenseString);
			
			// A null license object is reported as an invalid license.
			if(licenseKeyObj == null) {
				throw new RMsisUpgradeException(invalidMsg+upgradeMsg);
			}
			
			// A license that is not valid still passes when hasTimeExpired is false; a null or
			// true answer rejects it.
			if(!licenseKeyObj.isLicenseValid()) {
				if(licenseKeyObj.hasTimeExpired() == null || licenseKeyObj.hasTimeExpired()) {
					throw new RMsisUpgradeException(invalidMsg+upgradeMsg);
				}
			}
						
			// The null check must come first, because the next test unboxes the Boolean and would
			// throw NullPointerException on null.
			if(licenseKeyObj.hasSupportTimeExpired() == null) {
				throw new RMsisUpgradeException(invalidMsg+upgradeMsg);
			}
			
			if(licenseKeyObj.hasSupportTimeExpired()) {
				// Expired support gets its own message, which offers rolling back to the previous
				// version instead of upgrading.
				throw new RMsisUpgradeException(supportExpiredMsg+upgradeMsg+rollbackMsg);
			}
			
			canUpgrade = true;
		} else if(lastRMsisBuild > currentRMsisBuild && (versionCompare == 0 || versionCompare == 1) || lastRMsisBuild < currentRMsisBuild && versionCompare == 1) {
			throw new RMsisDowngradeException(olderRollbackMsg);
		} else {
			// Reached by every combination the branches above do not cover, such as equal builds
			// with a nonzero version comparison.
			throw new RMsisException(inconsistentInstallMsg);
		}
		return canUpgrade;
	}

}
