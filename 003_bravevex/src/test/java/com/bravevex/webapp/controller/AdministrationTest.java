/*
 * Drives the administration handlers through MockMvc, mostly in the shared administrator session
 * from WebTestBase, and asserts on the models they return. api reads a handler's "result" entry,
 * while model returns the whole model, because some handlers put their output under "hashMap" or
 * elsewhere. as swaps the static session so that api can run as another signed-in user. Every test
 * works on one shared database, so the names they create (bob, carl, Mobile, Frozen) do not repeat
 * between tests. Facts the API does not show are read straight from the database or from the test
 * mail server.
 */
package com.bravevex.webapp.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.bravevex.FakeJira;
import com.bravevex.TestDatabase;
import com.bravevex.WebTestBase;

/** Administration: custom fields, configuration, users and roles, organizations, projects, licence, installer, fonts, feedback */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AdministrationTest extends WebTestBase {

	/** The whole model of a handler (some name their map after its class: "hashMap") */
	private Map model(MockHttpServletRequestBuilder request) throws Exception {
		// Always attaches whichever session is current at the time of the call, which is the
		// administrator's unless as has swapped it.
		return mvc.perform(request.session(session)).andReturn().getModelAndView().getModel();
	}

	// Reads the id through Number, so it works whether the model holds an Integer or a Long; for
	// example, Integer 7 becomes 7L.
	private static long id(Map result, String key) {
		return ((Number) ((Map) result.get(key)).get("id")).longValue();
	}

	// Compares text forms, so a long id 7 matches a row whose value is Integer 7 or the string
	// "7"; returns the first match, or null if none matches.
	private static Map named(List<Map> rows, String key, Object value) {
		for (Map row : rows) {
			if (String.valueOf(value).equals(String.valueOf(row.get(key)))) {
				return row;
			}
		}
		return null;
	}

	private long demo() throws Exception {
		// Finds the predefined project by its key DEMO; if that project is missing, the chained
		// get throws.
		return ((Number) named((List<Map>) api("/apis/getProjects.json").get("projectList"), "key", "DEMO").get("id")).longValue();
	}

	private long newProject(String name) throws Exception {
		// projectId 0 means create; this handler returns its output under "hashMap", not "result".
		return id((Map) model(get("/apis/saveOrUpdateProject.json").param("projectId", "0").param("name", name)).get("hashMap"), "project");
	}

	/** A Jira user signs in from Jira (a jira-administrator becomes an administrator of the organization) */
	private MockHttpSession jiraUser(String name, boolean admin) throws Exception {
		// Both kinds of user sign in as members of the one project 10000; only the admin flag adds
		// the administrators group.
		return signIn(name, admin ? Arrays.asList("jira-users", "jira-administrators") : Arrays.asList("jira-users"), Arrays.asList("10000"));
	}

	// api always uses the static session, so the method swaps that session in and puts the
	// administrator back in finally, even when the call throws.
	private Map as(MockHttpSession user, String url, Object... params) throws Exception {
		MockHttpSession admin = session;
		session = user;
		try {
			return api(url, params);
		} finally {
			session = admin;
		}
	}

	private MimeMessage mailTo(String address) throws Exception {
		// Waits up to 5000 ms for at least one message in total, not one to this address, then
		// searches everything received so far; returns null if no recipient matches.
		TestDatabase.mail.waitForIncomingEmail(5000, 1);
		for (MimeMessage message : TestDatabase.mail.getReceivedMessages()) {
			if (Arrays.toString(message.getAllRecipients()).contains(address)) {
				return message;
			}
		}
		return null;
	}

	@Test
	public void customFieldWithOptionsIsSetOnARequirement() throws Exception {
		long demo = demo();
		Map app = model(get("/applicationConfiguration.html"));
		// Field type ids come from the database, so they are looked up by their display names on
		// the configuration page.
		Object single = named((List<Map>) app.get("fieldTypeList"), "name", "Single select list").get("id");
		Object tree = named((List<Map>) app.get("fieldTypeList"), "name", "Hierarchical View").get("id");
		long field = id(api("/apis/saveOrUpdateCustomField.json", "customFieldId", 0, "name", "Colour", "entityType", "REQUIREMENT", "fieldTypeId", single), "customField");
		// A name made only of a space counts as blank.
		assertEquals("Custom field name cannot be left blank.",
				api("/apis/saveOrUpdateCustomField.json", "customFieldId", 0, "name", " ", "entityType", "REQUIREMENT", "fieldTypeId", single).get("error"));
		long red = id(api("/apis/saveOrUpdateFieldOption.json", "customFieldId", field, "fieldOptionId", 0, "name", "Red"), "fieldOption");
		api("/apis/saveOrUpdateFieldOption.json", "customFieldId", field, "fieldOptionId", 0, "name", "Blue");
		// A second option named Red in the same field is rejected, so the field keeps two options,
		// Red and Blue.
		assertEquals("Option with this value already exists.", api("/apis/saveOrUpdateFieldOption.json", "customFieldId", field, "fieldOptionId", 0, "name", "Red").get("error"));
		// This hierarchical field is tied to the demo project through projectId.
		long area = id(api("/apis/saveOrUpdateCustomField.json", "customFieldId", 0, "name", "Area", "entityType", "REQUIREMENT", "fieldTypeId", tree, "projectId", demo), "customField");
		long top = id(api("/apis/saveOrUpdateHierarchicalFieldOption.json", "customFieldId", area, "fieldOptionId", 0, "name", "Top"), "fieldOption");
		// parentFieldOptionId puts Sub under Top; the returned list's first option has Sub as its
		// first child, with the path Top / Sub.
		Map sub = api("/apis/saveOrUpdateHierarchicalFieldOption.json", "customFieldId", area, "fieldOptionId", 0, "name", "Sub", "parentFieldOptionId", top);
		assertEquals("Top / Sub", ((Map) ((List) ((Map) ((List) sub.get("fieldOptionList")).get(0)).get("children")).get(0)).get("nestedOption"));

		assertEquals(false, api("/apis/enableCustomField.json", "customFieldId", field, "projectId", demo).get("hasErrors"));
		Map listed = named((List<Map>) api("/apis/getCustomFields.json", "entityType", "REQUIREMENT", "projectId", demo).get("customFieldList"), "id", field);
		assertEquals(true, listed.get("isEnabled"));
		// Two options: Red and Blue, since the duplicate Red was refused.
		assertEquals(2, ((List) listed.get("options")).size());
		long requirement = id(api("/apis/createRequirement.json", "projectId", demo, "text", "Paint it", "isPlanned", true, "level", 0), "requirement");
		Map entity = (Map) api("/apis/updateEntityCustomAttribute.json", "projectId", demo, "entityType", "REQUIREMENT", "entityId", requirement,
				"customFieldId", field, "customFieldValue", red).get("entity");
		// The value is stored as a list of option ids under the field's id; for example, red 42
		// would print as [42].
		assertEquals("[" + red + "]", String.valueOf(((Map) entity.get("customFieldMap")).get(field)));
		// Saving under the existing id renames the field rather than creating a new one, and
		// reports no error.
		assertEquals(null, api("/apis/saveOrUpdateCustomField.json", "customFieldId", field, "name", "Hue", "entityType", "REQUIREMENT", "fieldTypeId", single).get("error"));

		api("/apis/disableCustomField.json", "customFieldId", field, "projectId", demo);
		listed = named((List<Map>) api("/apis/getCustomFields.json", "entityType", "REQUIREMENT", "projectId", demo).get("customFieldList"), "id", field);
		assertEquals(false, listed.get("isEnabled"));
		// Deleting is refused while a requirement still holds a value; force true deletes the
		// field anyway.
		assertEquals("This custom field is already associated with some requirement(s).",
				api("/apis/deleteCustomFields.json", "customFieldIds", field, "entityType", "REQUIREMENT").get("error"));
		api("/apis/deleteCustomFields.json", "customFieldIds", field, "entityType", "REQUIREMENT", "force", true);
		assertEquals(null, named((List<Map>) api("/apis/getCustomFields.json", "entityType", "REQUIREMENT").get("customFieldList"), "id", field));

		// Test case custom fields use their own endpoints and take no entity type or project.
		long testCaseField = id(api("/apis/saveOrUpdateTestCaseCustomField.json", "customFieldId", 0, "name", "Platform", "fieldTypeId", single), "customField");
		api("/apis/saveOrUpdateTestCaseFieldOption.json", "customFieldId", testCaseField, "fieldOptionId", 0, "name", "Linux");
		api("/apis/enableTestCaseCustomField.json", "customFieldId", testCaseField);
		listed = named((List<Map>) api("/apis/getTestCaseCustomFields.json").get("customFieldList"), "id", testCaseField);
		assertEquals(true, listed.get("isEnabled"));
		assertEquals("Linux", ((Map) ((List) listed.get("options")).get(0)).get("option"));
	}

	@Test
	public void configurationIsStoredAndShown() throws Exception {
		long demo = demo();
		assertEquals(false, api("/apis/setConfiguration.json", "config", "jira-reset-sync-cron", "value", "0 0 */6 * * ?").get("hasErrors"));
		// The cron value is checked before it is stored, so free text is refused.
		assertEquals("Error resetting Jira sync cron value", api("/apis/setConfiguration.json", "config", "jira-reset-sync-cron", "value", "every day").get("error"));
		api("/apis/setCRLFOptionForCSV.json", "isChecked", true);
		// This is an .html handler whose result is not read; its effect is checked on the
		// configuration page below.
		mvc.perform(get("/setAutomaticIssueLinkingWithRequirement.html").param("value", "false").session(session));
		Map app = model(get("/applicationConfiguration.html"));
		assertEquals("0 0 */6 * * ?", app.get("jiraResetSyncCron"));
		assertEquals(true, app.get("removeCRLFFromCSV"));
		assertEquals(false, app.get("autoRequirementIssueLinking"));

		long urgent = id(api("/apis/saveOrUpdateDropdownOption.json", "tableName", "PRIORITY_TABLE", "optionId", 0, "name", "Urgent", "weight", 9), "option");
		// The response carries the option just made default.
		assertEquals(true, ((Map) api("/apis/setDefaultDropdownOption.json", "tableName", "PRIORITY_TABLE", "optionId", urgent).get("option")).get("isDefault"));
		assertEquals(true, named((List<Map>) api("/apis/getDropdownOptions.json", "tableName", "PRIORITY_TABLE").get("optionList"), "name", "Urgent").get("isDefault"));
		assertEquals("Table not supported", api("/apis/getDropdownOptions.json", "tableName", "COLOUR_TABLE").get("error"));
		// Puts the default back on Minor, because the shared database keeps it for later tests.
		api("/apis/setDefaultDropdownOption.json", "tableName", "PRIORITY_TABLE", "optionId", named((List<Map>) api("/apis/getDropdownOptions.json",
				"tableName", "PRIORITY_TABLE").get("optionList"), "name", "Minor").get("id"));

		// The rule is created as ANY and not enabled; enabling it before a test case status is
		// chosen is refused.
		long rule = id(api("/apis/saveOrUpdateStatusComputeRule.json", "ruleId", 0, "projectId", demo, "anyAll", "ANY"), "rule");
		assertEquals("Please select the value for Test Case Status.",
				api("/apis/saveOrUpdateStatusComputeRule.json", "ruleId", rule, "projectId", demo, "isEnabled", true).get("error"));
		assertEquals(1, ((List) api("/apis/getStatusComputeRules.json", "projectId", demo).get("ruleList")).size());
		api("/apis/deleteStatusComputeRules.json", "ruleIds", rule, "projectId", demo);
		assertEquals(0, ((List) api("/apis/getStatusComputeRules.json", "projectId", demo).get("ruleList")).size());

		// The debug switch redirects to the config page; finally turns it off again because the
		// setting outlasts this test.
		assertEquals("redirect:/config.html", mvc.perform(get("/debugMode.html").param("debug", "true").session(session)).andReturn().getModelAndView().getViewName());
		try {
			assertEquals(true, model(get("/config.html")).get("debugMode"));
		} finally {
			mvc.perform(get("/debugMode.html").param("debug", "false").session(session));
		}
		// The project configuration page lists the project's roles, among them Team Member.
		Map project = model(get("/projectConfiguration.html").param("projectId", String.valueOf(demo)));
		assertEquals(false, project.get("hasErrors"));
		assertTrue(project.toString(), named((List<Map>) project.get("roleList"), "name", "Team Member") != null);
		assertEquals("Config cannot be left blank", api("/apis/configRequirementCustomId.json", "projectId", demo, "config", "").get("error"));
	}

	@Test
	public void userGetsARoleInAProjectAndIsDeactivated() throws Exception {
		// userId 0 creates; the handler answers under "hashMap".
		Map created = (Map) model(get("/apis/saveOrUpdateUser.json").param("userId", "0").param("username", "bob")).get("hashMap");
		long bob = id(created, "user");
		assertEquals("user already exists in your organization", ((Map) model(get("/apis/saveOrUpdateUser.json").param("userId", "0").param("username", "bob")).get("hashMap")).get("error"));
		// Email and password are saved in separate calls; the password reset mail is then expected
		// at the address stored first.
		model(get("/apis/saveOrUpdateUser.json").param("userId", String.valueOf(bob)).param("email", "bob@example.com"));
		model(get("/apis/saveOrUpdateUser.json").param("userId", String.valueOf(bob)).param("password", "s3cret"));
		assertEquals("Bravevex RMsis : Password reset", mailTo("bob@example.com").getSubject());
		// The stored password is a BCrypt hash with a random salt, so it is checked with matches
		// rather than compared as text.
		assertTrue(new BCryptPasswordEncoder().matches("s3cret", new JdbcTemplate(wac.getBean(DataSource.class)).queryForObject("select password from rmsis_user where username = 'bob'", String.class)));

		long project = newProject("Roles");
		// Assigning a project gives the user Team Member as the first role.
		assertEquals("Team Member", ((Map) ((List) api("/apis/assignProjectToUser.json", "projectId", project, "userId", bob).get("roles")).get(0)).get("name"));
		// The page is fetched once for its model (the role ids) and once more for its view name.
		Map page = model(get("/manageProjectUsers.html").param("projectId", String.valueOf(project)));
		assertEquals("manageProjectUsersTable", mvc.perform(get("/manageProjectUsers.html").param("projectId", String.valueOf(project)).session(session)).andReturn().getModelAndView().getViewName());
		Object tester = named((List<Map>) page.get("roleList"), "name", "Tester").get("id");
		api("/apis/assignRoleToUser.json", "projectId", project, "userId", bob, "roleId", tester);
		Map member = named((List<Map>) api("/apis/getProjectUserListByProjectId.json", "projectId", project).get("userList"), "userId", bob);
		assertTrue(member.toString(), named((List<Map>) member.get("roles"), "name", "Tester") != null);
		api("/apis/removeRoleFromUser.json", "projectId", project, "userId", bob, "roleId", tester);
		member = named((List<Map>) api("/apis/getProjectUserListByProjectId.json", "projectId", project).get("userList"), "userId", bob);
		assertEquals(null, named((List<Map>) member.get("roles"), "name", "Tester"));

		// Status 0 is the deactivated state that the later listing also shows.
		assertEquals(0, ((Map) api("/apis/deActivateUser.json", "userId", bob).get("user")).get("status"));
		// no licence is installed, so the licence allows no user to be activated
		assertEquals("License key is not valid.", api("/apis/activateUser.json", "userId", bob).get("error"));
		assertEquals(0, named((List<Map>) api("/apis/getUserListByProjectId.json", "projectId", project).get("userList"), "username", "bob").get("status"));

		// the users page sits behind the licence gate; its handler gives the page
		assertEquals("license.html", mvc.perform(get("/users.html").session(session)).andReturn().getResponse().getRedirectedUrl());
		// Calling the controller directly skips the licence gate; its security context is copied
		// from the session attribute so that the handler sees the signed-in administrator.
		MockHttpServletRequest request = new MockHttpServletRequest(wac.getServletContext());
		request.setSession(session);
		SecurityContextHolder.setContext((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT"));
		try {
			assertEquals("userTable", wac.getBean(UserController.class).users(request, session).getViewName());
		} finally {
			// Clearing the context keeps this thread from carrying the administrator's context
			// into later tests.
			SecurityContextHolder.clearContext();
		}
		model(get("/apis/deleteUser.json").param("userId", String.valueOf(bob)));
		assertEquals(null, named((List<Map>) api("/apis/getUserList.json").get("userList"), "username", "bob"));
	}

	@Test
	public void rootUserManagesOrganizations() throws Exception {
		// root signs in as an administrator from the tracker, then forceAdmin raises root further;
		// the calls through as that follow run as root.
		MockHttpSession root = jiraUser("root", true);
		Object rootId = named((List<Map>) api("/apis/getUserList.json").get("userList"), "username", "root").get("id");
		api("/apis/forceAdmin.json", "userId", rootId, "admin", true);
		assertEquals("organizations", mvc.perform(get("/organizations.html").session(root)).andReturn().getModelAndView().getViewName());
		long org = id(as(root, "/apis/saveOrUpdateOrganization.json", "id", 0, "name", "Second", "description", "another team"), "organization");
		// adminId 0 creates carol as administrator of the new organization.
		assertEquals(true, ((Map) as(root, "/apis/saveOrUpdateAdmin.json", "id", org, "adminId", 0, "username", "carol").get("organizationUser")).get("isAdmin"));
		// The administrator user already belongs to the first organization, so it cannot be made
		// admin of another.
		assertEquals("User already exists in another organization.", as(root, "/apis/saveOrUpdateAdmin.json", "id", org, "adminId", 0, "username", "admin").get("error"));
		assertEquals("carol", named((List<Map>) as(root, "/apis/getOrganizations.json").get("organizationList"), "name", "Second").get("adminUsername"));
		as(root, "/apis/deleteOrganization.json", "id", org);
		assertEquals(null, named((List<Map>) as(root, "/apis/getOrganizations.json").get("organizationList"), "name", "Second"));
	}

	@Test
	public void projectsAndSubProjects() throws Exception {
		long project = newProject("Mobile");
		model(get("/apis/saveOrUpdateProject.json").param("projectId", String.valueOf(project)).param("description", "The app"));
		api("/apis/disableProject.json", "projectId", project);
		assertEquals(false, named((List<Map>) api("/apis/getProjects.json").get("projectList"), "name", "Mobile").get("isEnabled"));
		assertEquals("Project Enabled.", api("/apis/enableProject.json", "projectId", project).get("info"));
		Map row = named((List<Map>) api("/apis/getProjects.json").get("projectList"), "name", "Mobile");
		assertEquals(true, row.get("isEnabled"));
		assertEquals("The app", row.get("description"));
		// Manager 1 is the user with id 1, which the response names as admin.
		assertEquals("admin", ((Map) api("/apis/updateProjectManager.json", "projectId", project, "manager", 1).get("project")).get("manager"));

		long demo = demo();
		// The fake tracker reports two subprojects under DEMO; until configured, each is listed
		// with no id, not existing, and a key in capitals such as ALPHA.
		jira.subProjects.put("DEMO", Arrays.asList("Alpha", "Beta"));
		assertEquals(FakeJira.map("id", null, "existing", false, "status", false, "name", "Alpha", "key", "ALPHA"),
				((List) api("/apis/getSubProjectList.json", "projectId", demo).get("projects")).get(0));
		// The parameters are parallel lists with one entry per subproject; an empty id means a new
		// one.
		api("/apis/configSubProject.json", "projectId", demo, "ids", "", "existings", false, "statuses", true, "names", "Alpha", "keys", "ALPHA");
		Map alpha = (Map) ((List) api("/apis/getSubProjectList.json", "projectId", demo).get("projects")).get(0);
		assertEquals(true, alpha.get("existing"));
		// Once configured, the subproject's key is prefixed with its parent's key.
		assertEquals("DEMO:ALPHA", alpha.get("key"));
		assertEquals(false, api("/apis/updateSubProjectState.json", "projectId", alpha.get("id"), "state", false).get("state"));
		// Project id 0 is rejected.
		assertEquals("Invalid arguments Project ID.", api("/apis/getSubProjectList.json", "projectId", 0).get("error"));

		api("/apis/deleteProject.json", "projectId", project);
		assertEquals(null, named((List<Map>) api("/apis/getProjects.json").get("projectList"), "name", "Mobile"));
	}

	@Test
	public void licencePageRefusesAMadeUpKey() throws Exception {
		MvcResult page = mvc.perform(get("/license.html").session(session)).andReturn();
		assertEquals("license", page.getModelAndView().getViewName());
		assertEquals(false, ((Map) page.getModelAndView().getModel().get("license")).get("isKeyInstalled"));
		// add-license is the form button's name; it makes the page try the key, which is refused
		// and not stored.
		Map refused = model(get("/license.html").param("add-license", "Add License").param("licenseKey", "AAAA-BBBB-CCCC-DDDD"));
		assertEquals(true, refused.get("hasErrors"));
		assertEquals(false, ((Map) refused.get("newLicense")).get("isKeyValid"));
		assertEquals(null, ((Map) model(get("/license.html")).get("license")).get("licenseKey"));
		assertEquals("Please click on RMsis menu in jira menu bar.", api("/upgradeLicense.html").get("message"));
	}

	@Test
	public void diagnosticsAndMigrations() throws Exception {
		assertEquals("diagnostics", mvc.perform(get("/diagnostics.html").session(session)).andReturn().getModelAndView().getViewName());
		assertEquals(false, api("/apis/issue/findDuplicate.json").get("hasErrors"));
		assertEquals("Predefined data successfully inserted", api("/insertPredefinedData.html").get("message"));
		assertEquals("DB validated and corrected successfully.", api("/dbValidationAndCorrection.html").get("message"));
		assertEquals("Migration successfully done.", api("/migrate/multipleLinks.html").get("message"));
		// Without migrate the handler only names the page shown before migrating; with migrate
		// true it runs the migration.
		assertEquals("migrations/preMigrateRichTextInPDF", api("/migrate/richTextInPdf.html").get("page"));
		assertEquals("Migration successfully completed.", api("/migrate/richTextInPdf.html", "migrate", true).get("message"));
		// An ordinary member, not an administrator, is turned away from migration pages.
		assertEquals("You are not authorized to access this page.", as(jiraUser("erin", false), "/migrate/multipleLinks.html").get("error"));
	}

	@Test
	public void customFontIsUploadedAndMadeActive() throws Exception {
		// Two real TTF files from the classpath, so the upload handler receives valid font data.
		byte[] icons = IOUtils.toByteArray(getClass().getResourceAsStream("/net/sf/jasperreports/fonts/icons/icons.ttf"));
		byte[] sans = IOUtils.toByteArray(getClass().getResourceAsStream("/font-fallback/LiberationSans-Regular.ttf"));
		long first = id(upload(icons), "customFont");
		long second = id(upload(sans), "customFont");
		assertEquals("Uploaded file is empty.", upload(new byte[0]).get("error"));
		assertEquals(true, ((Map) api("/apis/setActiveFont.json", "fontId", first).get("customFont")).get("isActive"));
		// servletPath("/files") lets the request map under the files servlet path; the bytes read
		// back must equal the uploaded file.
		assertArrayEquals(icons, mvc.perform(get("/files/readFontFile/" + first).servletPath("/files").session(session)).andReturn().getResponse().getContentAsByteArray());
		// The active font cannot be deleted; once second is made active, the same delete succeeds.
		assertEquals(true, api("/apis/deleteFont.json", "fontIds", first).get("hasErrors"));
		api("/apis/setActiveFont.json", "fontId", second);
		api("/apis/deleteFont.json", "fontIds", first);
		List<Map> fonts = (List<Map>) api("/apis/getCustomFontsList.json").get("fonts");
		assertEquals(null, named(fonts, "id", first));
		assertEquals(true, named(fonts, "id", second).get("isActive"));
	}

	private Map upload(byte[] font) throws Exception {
		// The multipart part must be named fontFile for the handler to find it.
		return (Map) model(fileUpload("/apis/addFont.json").file(new MockMultipartFile("fontFile", "font.ttf", "font/ttf", font))).get("result");
	}

	@Test
	public void feedbackArrivesAtTheMailServer() throws Exception {
		assertEquals("Your Feedback has been taken, Thanks!", api("/apis/feedback.json", "email", "fan@example.com", "feedback", "Love the baselines").get("message"));
		// The feedback mail is searched for by its recipient among all messages received.
		MimeMessage mail = mailTo("support@vendor.example");
		assertEquals("Vendor Product : feedback", mail.getSubject());
		assertTrue(String.valueOf(mail.getContent()).contains("Love the baselines"));
		// Leaving out the feedback text makes the request fail.
		assertEquals(true, api("/apis/feedback.json", "email", "fan@example.com").get("hasErrors"));
	}

	// the permission and status rules the jobs rest on

	@Test
	public void aTeamMemberFromJiraHasTheOrganizationsRolesButNoAdministration() throws Exception {
		// dave signs in without the administrators group, so he gets the organization's default
		// role in the demo project.
		MockHttpSession dave = jiraUser("dave", false);
		long demo = demo();
		Map member = named((List<Map>) api("/apis/getProjectUserListByProjectId.json", "projectId", demo).get("userList"), "userId",
				named((List<Map>) api("/apis/getUserList.json").get("userList"), "username", "dave").get("id"));
		assertEquals("Team Member", ((Map) ((List) member.get("roles")).get(0)).get("name"));
		// Every call through as runs as dave and is refused; the one in Team Member may not manage
		// project users.
		assertEquals("You are not authorized to manage project users.", as(dave, "/apis/assignProjectToUser.json", "projectId", demo, "userId", 1).get("error"));
		assertEquals("Access Denied.", as(dave, "/apis/getCustomFields.json", "entityType", "REQUIREMENT").get("error"));
		assertEquals("Access Denied.", as(dave, "/apis/deActivateUser.json", "userId", 1).get("error"));
		assertEquals("Access Denied.", as(dave, "/apis/getOrganizations.json").get("error"));
		assertEquals("Access Denied.", as(dave, "/apis/saveOrUpdateDropdownOption.json", "tableName", "PRIORITY_TABLE", "optionId", 0, "name", "Dave's", "weight", 1).get("error"));
		// Back in the administrator's session: the organizations page is refused with 403, which
		// only root, after forceAdmin, reached.
		assertEquals(403, mvc.perform(get("/organizations.html").session(session)).andReturn().getResponse().getStatus());
	}

	@Test
	public void aDisabledProjectIsRefusedUntilEnabled() throws Exception {
		long project = newProject("Frozen");
		api("/apis/disableProject.json", "projectId", project);
		// The disabled project's name appears in the message, which must match character for
		// character.
		String disabled = "Project \"Frozen\" is disabled by administrator. Please select another project or contact to administrator..";
		assertEquals(disabled, model(get("/projectConfiguration.html").param("projectId", String.valueOf(project))).get("error"));
		assertEquals(disabled, model(get("/manageProjectUsers.html").param("projectId", String.valueOf(project))).get("error"));
		api("/apis/enableProject.json", "projectId", project);
		// Enabling the project again opens its pages without errors.
		assertEquals(false, model(get("/manageProjectUsers.html").param("projectId", String.valueOf(project))).get("hasErrors"));
	}

	@Test
	public void deletedUsersProjectsAndOrganizationsAreOnlyFlagged() throws Exception {
		long carl = id((Map) model(get("/apis/saveOrUpdateUser.json").param("userId", "0").param("username", "carl")).get("hashMap"), "user");
		long project = newProject("Gone");
		api("/apis/assignProjectToUser.json", "projectId", project, "userId", carl);
		// Deleting only sets the remove flag, so the rows are checked directly, since deleted
		// entries disappear from API listings.
		assertEquals(false, ((Map) model(get("/apis/deleteUser.json").param("userId", String.valueOf(carl))).get("hashMap")).get("hasErrors"));
		assertEquals(false, api("/apis/deleteProject.json", "projectId", project).get("hasErrors"));
		// A separate JDBC connection to the local test database reads both flags in one row.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestDatabase.NAME, "postgres", "");
				ResultSet rs = c.createStatement().executeQuery("select (select remove from rmsis_user where id=" + carl + "), (select remove from project where id=" + project + ")")) {
			assertTrue(rs.next());
			assertTrue(rs.getBoolean(1));
			assertTrue(rs.getBoolean(2));
		}
	}

	@Test
	public void subProjectsNeedOneUniqueKeyEach() throws Exception {
		// Each param call passes two values, describing two subprojects; both get key SAME, so the
		// duplicate is reported.
		MockHttpServletRequestBuilder config = get("/apis/configSubProject.json").param("projectId", String.valueOf(demo())).param("ids", "", "")
				.param("existings", "false", "false").param("statuses", "true", "true").param("names", "One", "Two");
		assertEquals("Duplicate project key found", ((Map) model(config.param("keys", "SAME", "SAME")).get("result")).get("error"));
		// Two names but only one value in each of the other lists: the counts do not match, and
		// the request is rejected.
		assertEquals("Numbers of argument provided is not valid", ((Map) model(get("/apis/configSubProject.json").param("projectId", String.valueOf(demo()))
				.param("ids", "").param("existings", "false").param("statuses", "true").param("names", "One", "Two").param("keys", "ONE")).get("result")).get("error"));
	}

	@Test
	public void theJiraSyncIsResetOnTheConfiguredSchedule() throws Exception {
		long demo = demo();
		// Puts the demo project's sync status in the database directly, so the reset has a state
		// to change.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestDatabase.NAME, "postgres", "")) {
			// SYNCED
			assertEquals(1, c.createStatement().executeUpdate("update rmsis_sync_status set sync_status=2 where project_id=" + demo));
		}
		// The cron expression fires every second, so the 2500 ms sleep leaves time for at least
		// two runs of the reset; finally restores a twelve-hour schedule.
		api("/apis/setConfiguration.json", "config", "jira-reset-sync-cron", "value", "* * * * * ?");
		try {
			Thread.sleep(2500);
			assertEquals("SYNC_RESET", String.valueOf(((Map) api("/apis/syncStatus.json", "projectId", demo).get("syncStatus")).get("syncStatus")));
		} finally {
			api("/apis/setConfiguration.json", "config", "jira-reset-sync-cron", "value", "0 0 */12 * * ?");
		}
	}
}
