/*
 * Checks service-layer rules through beans taken from the web application context. It covers which
 * operations each role grants, which requirement statuses the chosen workflow shows, how the
 * status compute rules fold step statuses into one test case status, and whether saving a user
 * writes its update timestamp. Service answers are compared with stored rows, read through a
 * JdbcTemplate built on the context's DataSource.
 */
package com.bravevex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.bravevex.Util;
import com.bravevex.WebTestBase;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SC;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.model.base.NameEntity;
import com.bravevex.service.OperationManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.StatusComputeRuleManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.UserManager;

/** The manager rules the jobs rest on: operations per role, the workflow's statuses, the test case status rules. */
public class ManagerRulesTest extends WebTestBase {

	/**
	 * A new template on each call over the context's DataSource; the template keeps no state the
	 * tests need to hold on to.
	 */
	private JdbcTemplate jdbc() {
		return new JdbcTemplate(wac.getBean(DataSource.class));
	}

	@Test
	public void operationsComeFromTheRoles() throws Exception {
		Long projectId = project("14102", "ROLES");
		// One cross-join query returns both the project's organization id and the admin user's id.
		// queryForMap throws unless exactly one row comes back, so the test also fails if the
		// project or a single 'admin' user is missing.
		Map<String, Object> ids = jdbc().queryForMap("select p.organization_id, u.id from project p, rmsis_user u where p.id = ?"
				+ " and u.username = 'admin'", projectId);
		OrganizationManager organizationManager = wac.getBean(OrganizationManager.class);
		// The project admin role grants creating planned requirements but not managing baselines,
		// while the organization's admin set includes managing users.
		List<String> projectAdmin = names(organizationManager.getProjectAdminOperations((Long) ids.get("organization_id")));
		assertTrue(projectAdmin.contains(Permission.CREATE_PLANNED_REQUIREMENT));
		assertFalse(projectAdmin.contains(Permission.MANAGE_BASELINES));
		assertTrue(names(organizationManager.getAdminOperations((Long) ids.get("organization_id"))).contains(Permission.MANAGE_USERS));
		// the Jira project lead is the project's manager
		OperationManager operationManager = wac.getBean(OperationManager.class);
		// The check is made in the project's scope for admin, who gets baseline management there
		// but not user management, which appears only in the organization admin list above.
		assertTrue(operationManager.hasPermission(projectId, (Long) ids.get("id"), Permission.MANAGE_BASELINES));
		assertFalse(operationManager.hasPermission(projectId, (Long) ids.get("id"), Permission.MANAGE_USERS));
	}

	@Test
	public void theWorkflowShowsItsOwnStatuses() throws Exception {
		RequirementStatusManager statuses = wac.getBean(RequirementStatusManager.class);
		try {
			// The workflow switch goes through the web layer with the logged-in session; the
			// finally block puts the basic workflow back even if the assertion fails, so the
			// checks below and later tests see it.
			mvc.perform(get("/setWorkflow.html").param("basic", "false").session(session));
			assertTrue(names(statuses.getRequirementStatusList(true)).containsAll(Arrays.asList(SC.RPT_ASSIGNED, SC.RPT_APPROVED)));
		} finally {
			mvc.perform(get("/setWorkflow.html").param("basic", "true").session(session));
		}
		List<String> basic = names(statuses.getRequirementStatusList(true));
		// The basic workflow keeps open, completed and closed and drops assigned.
		assertTrue(basic.containsAll(Arrays.asList(SC.RPT_OPEN, SC.RPT_COMPLETED, SC.RPT_CLOSED)) && !basic.contains(SC.RPT_ASSIGNED));
	}

	@Test
	public void theStatusComputeRulesGiveTheTestCaseStatus() throws Exception {
		TestCaseStatusManager testCaseStatuses = wac.getBean(TestCaseStatusManager.class);
		// The rules come from the project keyed DEMO, which must already exist in the seeded data.
		List<Map> rules = wac.getBean(StatusComputeRuleManager.class).getAllRuleListMap(
				jdbc().queryForObject("select id from project where project_key = 'DEMO'", Long.class));
		// Each row holds two step statuses and the expected case status. For example, Pass with
		// Fail gives Fail, and Blocked with Pass gives Blocked.
		String[][] cases = { { "Pass", "Pass with Exception", "Pass" }, { "Pass", "Fail", "Fail" }, { "Blocked", "Pass", "Blocked" } };
		for (String[] c : cases) {
			List<Long> steps = Arrays.asList(testCaseStatuses.getIdByName(c[0]), testCaseStatuses.getIdByName(c[1]));
			// The row's text is the assertion message, so a mismatch names the pair that failed.
			assertEquals(Arrays.toString(c), testCaseStatuses.getIdByName(c[2]), Util.getTargetTestCaseStatusId(steps, rules, -1L));
		}
	}

	@Test
	public void anUpdateWritesItsTimestamp() throws Exception {
		UserManager users = wac.getBean(UserManager.class);
		User admin = users.getUserByUsername("admin");
		// Changing lastActivity gives save something to write; the returned instance is kept
		// because it carries the stamped updatedAt.
		admin.setLastActivity(new Date());
		admin = users.save(admin);
		// Both sides are compared as milliseconds, so the entity's Date and the column's Timestamp
		// match by instant rather than by class.
		assertEquals(admin.getUpdatedAt().getTime(), jdbc().queryForObject("select updated_at from rmsis_user where id = ?", Timestamp.class, admin.getId()).getTime());
	}

	/**
	 * Reduces entities to their names in the same order, so assertions can use contains on plain
	 * strings.
	 */
	private List<String> names(List<? extends NameEntity> entities) {
		List<String> names = new ArrayList<String>();
		for (NameEntity entity : entities) {
			names.add(entity.getName());
		}
		return names;
	}
}
