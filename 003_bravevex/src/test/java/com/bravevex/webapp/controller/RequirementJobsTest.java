/*
 * Exercises the requirement endpoints and pages the way the product's screens call them, each test
 * working in a project made fresh by newProject. The static counter gives every project a distinct
 * key, RQ1, RQ2 and so on. The instance field p holds the current project and is read by create,
 * indent, planned and edit, so newProject must run before any of them. Most checks go through api
 * and read one column of the returned rows with column. A few go through MockMvc for views and
 * redirects, and requirementsPage calls the controller itself to get past the licence gate.
 */
package com.bravevex.webapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

import com.bravevex.WebTestBase;

/** The requirement jobs as the product's pages call them, each in a project of its own. */
public class RequirementJobsTest extends WebTestBase {

	/**
	 * Static so the count carries across test methods, which JUnit runs on separate instances;
	 * expected keys such as "RQ" + projects depend on it.
	 */
	private static int projects;
	/**
	 * Set by newProject; versionsCopiesDuplicates moves it to a second project partway through.
	 */
	private Long p;

	/** The tree is built, edited and listed; the requirements page sits behind the licence gate */
	@Test
	public void plannedTable() throws Exception {
		p = newProject();
		// All three are made at level 0, one after another; indent(b) then makes b a's child,
		// which is why a's children are just [b] and the levels read [0, 1, 0].
		Long a = create("Login", null, 0), b = create("Password rules", a, 0), c = create("Logout", b, 0);
		indent(b);
		assertEquals(Arrays.asList(b), api("/apis/getChildrenRequirementIds.json", "projectId", p, "requirementId", a).get("ids"));
		assertEquals(false, api("/apis/updateRequirementAttribute.json", "projectId", p, "requirementId", c, "text", "Sign out").get("hasErrors"));
		assertEquals("1", api("/apis/addVote.json", "projectId", p, "requirementId", c).get("noOfVotes").toString());
		// The bulk operation takes the column id REQ_PRIORITY, not the field name priority; the
		// second call sets b and c to priority 1 while a keeps 4.
		assertEquals("Bulk operation on field \"priority\" not supported.", api("/apis/bulkOperation.json", "tableName", "PLANNED_TABLE",
				"projectId", p, "attribute-name", "priority", "attribute-value", 1, "selected", c).get("error"));
		assertEquals(false, api("/apis/bulkOperation.json", "tableName", "PLANNED_TABLE", "projectId", p, "attribute-name", "REQ_PRIORITY",
				"attribute-value", 1, "selected", b, "selected", c).get("hasErrors"));
		List<Map> rows = planned(true);
		assertEquals("[Login, Password rules, Sign out]", column(rows, "text"));
		assertEquals("[0, 1, 0]", column(rows, "level"));
		assertEquals("[4, 1, 1]", column(rows, "priorityId"));
		// With the tree collapsed the child b is hidden, so only two rows come back.
		assertEquals(2, planned(false).size());
		// Through MockMvc the page is redirected to license.html; requirementsPage below reaches
		// the handler without that gate.
		assertEquals("license.html", mvc.perform(get("/requirements.html").param("projectId", "" + p).session(session)).andReturn()
				.getResponse().getRedirectedUrl());
		ModelAndView page = requirementsPage();
		assertEquals("requirementTable", page.getViewName());
		assertEquals("RQ" + projects, page.getModel().get("projectName"));
	}

	/** The unplanned list */
	@Test
	public void unplannedList() throws Exception {
		p = newProject();
		// A null level makes create send isPlanned false.
		create("Idea one", null, null);
		create("Idea two", null, null);
		assertEquals("Requirement text cannot be left blank.", api("/apis/createRequirement.json", "projectId", p, "text", " ",
				"isPlanned", false).get("error"));
		Map list = api("/apis/getUnPlannedRequirementListByProjectId.json", "projectId", p, "startIndex", 0, "results", 10);
		assertEquals(2, list.get("totalRecords"));
		// The list comes newest first.
		assertEquals("[Idea two, Idea one]", column((List<Map>) list.get("requirementList"), "text"));
	}

	/** The detail page, the edit form with its validation, the activity */
	@Test
	public void detailEditActivity() throws Exception {
		p = newProject();
		Long a = create("Report", null, 0);
		MvcResult detail = page(get("/requirement.html").param("id", "" + a));
		assertEquals("/WEB-INF/pages/requirement.jsp", detail.getResponse().getForwardedUrl());
		assertEquals("Report", ((Map) detail.getModelAndView().getModel().get("requirement")).get("text"));
		// The POSTs below name no requirement, yet the valid one redirects to a's page, so they
		// rely on the form this GET opens in the session and must follow it.
		assertEquals("editRequirement", page(get("/editRequirement.html").param("projectId", "" + p).param("requirementId", "" + a))
				.getModelAndView().getViewName());
		MvcResult invalid = page(post("/editRequirement.html").param("update-requirement", "Update").param("text", " "));
		assertEquals("editRequirement", invalid.getModelAndView().getViewName());
		// A blank text keeps the user on the form, with the field error "required" in the binding
		// result.
		assertEquals("required", ((BindingResult) invalid.getModelAndView().getModel().get(BindingResult.MODEL_KEY_PREFIX + "requirementForm"))
				.getFieldError("text").getDefaultMessage());
		assertEquals("/requirement.html?id=" + a, page(post("/editRequirement.html").param("update-requirement", "Update")
				.param("text", "Monthly report").param("priorityId", "2").param("effort", "3")).getResponse().getRedirectedUrl());
		Map shown = (Map) api("/apis/getRequirement.json", "projectId", p, "requirementId", a).get("requirement");
		// The effort posted as 3 reads back as estimatedEffort 3.0.
		assertEquals("[Monthly report, 2, 3.0]", Arrays.asList(shown.get("text"), shown.get("priorityId"), shown.get("estimatedEffort")).toString());
		assertTrue(api("/apis/getRequirementActivity.json", "projectId", p, "requirementId", a).toString().contains("newString=Monthly report"));
		assertEquals("Monthly report", ((Map) api("/apis/getRequirementByKey.json", "requirementKey", "RQ" + projects + "-R1")
				.get("requirement")).get("text"));
		// An unknown id on the HTML page still yields a JSON body with the error, read with json.
		assertEquals("Requirement not found with id : 999999.", json(get("/requirement.html").param("id", "999999").session(session)).get("error"));
	}

	/** Commit, version, duplicate, copy to another project */
	@Test
	public void versionsCopiesDuplicates() throws Exception {
		p = newProject();
		// b is indented under a, so the copy later has a parent to bring along.
		Long a = create("Export", null, 0), b = indent(create("Export to PDF", a, 0));
		// A version can only be made of a committed requirement, so the first attempt fails and
		// commitVersions must come before the second.
		assertTrue(((String) api("/apis/createVersions.json", "projectId", p, "requirementIds", b, "operation", "version").get("error"))
				.startsWith("Create version is only allowed for committed requirements."));
		assertEquals("[" + b + "]", api("/apis/commitVersions.json", "projectId", p, "requirementIds", b).get("commitRequirements").toString());
		// versionMap is keyed by the source id and holds the new version, here b2.
		Long b2 = id(((Map) api("/apis/createVersions.json", "projectId", p, "requirementIds", b, "operation", "version").get("versionMap")).get(b));
		assertEquals("[1, 2]", column((List<Map>) api("/apis/getRequirementEvolutionDiagram.json", "id", b).get("requirementList"), "version"));
		Map dup = api("/apis/duplicateRequirements.json", "projectId", p, "requirementIds", b2);
		assertEquals("[Export to PDF]", column((List<Map>) dup.get("duplicateRequirements"), "text"));
		assertEquals("[Export, Export to PDF, Export to PDF]", column(planned(true), "text"));
		// target keeps the first project, which is the copy's source; p then moves to a new
		// project, so planned reads the destination.
		Long target = p;
		p = newProject();
		// Only b2 is selected, yet the destination also gets its parent Export: Export is R1 at
		// level 0 and the copy is R2 at level 1.
		assertEquals(false, api("/copyRequirementsToProject.json", "projectId", target, "targetProjectId", p, "selected", b2).get("hasErrors"));
		List<Map> copied = planned(true);
		assertEquals("[RQ" + projects + "-R1, RQ" + projects + "-R2]", column(copied, "requirementKey"));
		assertEquals("[Export, Export to PDF]", column(copied, "text"));
		assertEquals("[0, 1]", column(copied, "level"));
	}

	/** Categories on requirements and the table filtered by them */
	@Test
	public void categories() throws Exception {
		p = newProject();
		Long a = create("Encrypt", null, 0), b = create("Audit", a, 0);
		// Category ids come from the returned category map through id.
		Long safety = id(api("/apis/saveOrUpdateCategory.json", "categoryId", 0, "projectId", p, "name", "Safety").get("category"));
		assertEquals("Category cannot be left blank.", api("/apis/saveOrUpdateCategory.json", "categoryId", 0, "projectId", p, "name", "").get("error"));
		api("/apis/addCategoryToRequirement.json", "projectId", p, "requirementId", a, "categoryId", safety);
		api("/apis/addCategoryToRequirement.json", "projectId", p, "requirementId", b, "categoryId", safety);
		// This call creates Usability and puts it on b in one step.
		Long usability = id(api("/apis/saveCategoryAndUpdateRequirement.json", "projectId", p, "requirementId", b, "name", "Usability").get("category"));
		assertEquals("[Encrypt, Audit]", column(planned(true, "categoryIds", safety), "text"));
		// Once b loses Safety, each filter returns one row: Audit for Usability and Encrypt for
		// Safety.
		api("/apis/removeCategoryFromRequirement.json", "projectId", p, "requirementId", b, "categoryId", safety);
		assertEquals("[Audit]", column(planned(true, "categoryIds", usability), "text"));
		assertEquals("[Encrypt]", column(planned(true, "categoryIds", safety), "text"));
		// each duplicate takes its own source's categories, whatever the order asked
		api("/apis/duplicateRequirements.json", "projectId", p, "requirementIds", b, "requirementIds", a);
		// The duplicate of a, which never had Usability, stays out of this filter.
		assertEquals("[Audit, Audit]", column(planned(true, "categoryIds", usability), "text"));
		// Deleting the category takes it off a too, leaving an empty list.
		api("/apis/deleteCategory.json", "projectId", p, "categoryId", safety);
		assertEquals("[]", ((Map) api("/apis/getRequirement.json", "projectId", p, "requirementId", a).get("requirement")).get("categories").toString());
	}

	/** Dependencies and dependents; a cycle through a chain is refused */
	@Test
	public void dependencies() throws Exception {
		p = newProject();
		Long a = create("Pay", null, 0), b = create("Cart", a, 0), c = create("Catalogue", b, 0);
		// a depends on b, and b is made a dependent of c, so the chain runs a to b to c; making c
		// depend on a would close the loop and is refused.
		assertEquals(false, api("/addDependencyToRequirement.json", "requirementId", a, "dependencyId", b).get("hasErrors"));
		assertEquals(false, api("/addDependentToRequirement.json", "requirementId", c, "dependentId", b).get("hasErrors"));
		assertEquals("Cyclic dependency error.", api("/addDependencyToRequirement.json", "requirementId", c, "dependencyId", a).get("error"));
		assertEquals("[Cart]", column((List<Map>) api("/getDependencyByRequirementId.json", "projectId", p, "requirementId", a).get("dependsOn"), "text"));
		// For c the configuration lists all three requirements and marks b, its dependent, as
		// checked; a page of two rows stops after Cart.
		Map conf = api("/getDependentConfByRequirementId.json", "projectId", p, "requirementId", c, "offset", 1, "rowPerPage", 20);
		assertEquals("[Pay, Cart, Catalogue]", column((List<Map>) conf.get("requirementList"), "text"));
		assertEquals("[" + b + "]", ((Map) conf.get("conf")).get("checked").toString());
		assertEquals("[Pay, Cart]", column((List<Map>) api("/getDependentConfByRequirementId.json", "projectId", p, "requirementId", c, "offset", 0, "rowPerPage", 2)
				.get("requirementList"), "text"));
		api("/removeDependencyFromRequirement.json", "requirementId", a, "dependencyId", b);
		assertEquals("[]", api("/getDependencyByRequirementId.json", "projectId", p, "requirementId", a).get("dependsOn").toString());
		// The one link left is between b and c. Removing it under another project is refused, and
		// under p it goes, leaving none. newProject here also bumps the static counter.
		Object link = ((Map) ((List) api("/apis/getRequirementLinks.json", "projectId", p, "view", "DEPENDENCY").get("entityList")).get(0)).get("id");
		assertEquals("Access Denied.", api("/apis/removeRequirementLinks.json", "projectId", newProject(), "ids", link, "view", "DEPENDENCY").get("error"));
		assertEquals(false, api("/apis/removeRequirementLinks.json", "projectId", p, "ids", link, "view", "DEPENDENCY").get("hasErrors"));
		assertEquals(0, api("/apis/getRequirementLinks.json", "projectId", p, "view", "DEPENDENCY").get("totalRecords"));
	}

	/** A named filter, a hidden column put back by the reset, the key completion */
	@Test
	public void filtersColumnsAutocomplete() throws Exception {
		p = newProject();
		// Browse, then Search after it, both at the top level; only Search matches "Sear".
		create("Search", create("Browse", null, 0), 0);
		assertEquals(1, planned(true, "search", "Sear").size());
		// No search is passed here, yet the selected filter holds "search":"Sear", the search of
		// the planned call just before, so that call has to precede the save.
		Map saved = api("/apis/saveOrUpdateNamedFilter.json", "projectId", p, "namedFilterId", 0, "name", "Searching", "description", "",
				"tableName", "PLANNED_TABLE", "isPublic", false, "visibleColumns", "ID");
		Long filterId = id(saved.get("namedFilter"));
		// A blank name gives a per-field errors map rather than a single error.
		assertEquals("{name=Filter name cannot be left blank.}", api("/apis/saveOrUpdateNamedFilter.json", "projectId", p, "namedFilterId", 0,
				"name", " ", "description", "", "tableName", "PLANNED_TABLE", "isPublic", false, "visibleColumns", "ID").get("errors").toString());
		assertTrue(api("/apis/selectNamedFilter.json", "projectId", p, "tableName", "PLANNED_TABLE", "namedFilterId", filterId)
				.get("namedFilter").toString().contains("\"search\":\"Sear\""));
		// Hiding the priority column sets isVisible false; after the reset the column has no
		// isVisible value at all.
		api("/apis/saveTableColumnPreference.json", "tableName", "PLANNED_TABLE", "columnId", "REQ_PRIORITY", "isVisible", false, "projectId", p);
		assertEquals(false, priorityColumn().get("isVisible"));
		requirementsPage();
		assertEquals("/requirements.html?projectId=" + p, page(get("/apis/resetColumnOrder.html").param("tableName", "PLANNED_TABLE")
				.param("projectId", "" + p)).getResponse().getRedirectedUrl());
		assertEquals(null, priorityColumn().get("isVisible"));
		// Key completion over requirements finds both keys; for test cases and artifacts the same
		// query gives two empty lists, joined as "[][]".
		assertEquals("[RQ" + projects + "-R1, RQ" + projects + "-R2]", api("/entityAutoComplete.json", "projectId", p, "query",
				"RQ" + projects + "-").get("data").toString());
		assertEquals("[][]", "" + api("/entityAutoComplete.json", "entity", "TESTCASE", "projectId", p, "query", "RQ" + projects + "-").get("data")
				+ api("/entityAutoComplete.json", "entity", "ARTIFACT", "projectId", p, "query", "RQ" + projects + "-").get("data"));
		api("/apis/deleteNamedFilter.json", "namedFilterId", filterId);
	}

	/** Both lists as CSV, in the tree's order */
	@Test
	public void csvExports() throws Exception {
		p = newProject();
		Long a = create("Import", null, 0);
		indent(create("From CSV", a, 0));
		create("Later maybe", null, null);
		String key = "RQ" + projects;
		// The planned CSV has one header and one line per planned requirement, so the unplanned
		// Later maybe is left out; the header starts with a byte order mark.
		String planned = page(get("/apis/getPlannedRequirementListByProjectId.csv").param("projectId", "" + p)).getResponse().getContentAsString();
		String[] lines = planned.split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].startsWith("\ufeff\"Id\",\"Requirement Summary\""));
		assertTrue(lines[1], lines[1].startsWith("\"" + key + "-R1 {1}\",\"Import\""));
		// The child row names its parent's key in a column of its own.
		assertTrue(lines[2], lines[2].startsWith("\"" + key + "-R2 {1}\",\"From CSV\"") && lines[2].contains(",\"" + key + "-R1 {1}\",")
				&& lines[2].endsWith(",\"1\""));
		String unplanned = page(get("/apis/getUnPlannedRequirementListByProjectId.csv").param("projectId", "" + p)).getResponse().getContentAsString();
		assertTrue(unplanned, unplanned.split("\n")[1].startsWith("\"" + key + "-R3 {1}\",\"Later maybe\""));
		// A storedVarName naming no stored selection makes the export fail with a JSON error.
		assertEquals("Internal Error: Unable to find selected ids.", json(get("/apis/getPlannedRequirementListByProjectId.csv")
				.param("projectId", "" + p).param("storedVarName", "none").session(session)).get("error"));
	}

	/** A committed requirement is locked: uncommitting it or making a new version gives an editable one */
	@Test
	public void committedRequirementIsLocked() throws Exception {
		p = newProject();
		Long a = create("Backup", null, 0);
		// After the commit edits are refused until uncommitVersions. Committing again and making a
		// version gives a2, which is editable while a stays locked, and the planned list then
		// shows only the new text.
		api("/apis/commitVersions.json", "projectId", p, "requirementIds", a);
		assertEquals("Requirement is committed and cannot be modified.", edit(a, "Nightly backup"));
		assertEquals("[" + a + "]", api("/apis/uncommitVersions.json", "projectId", p, "requirementIds", a).get("uncommitRequirements").toString());
		assertEquals(null, edit(a, "Nightly backup"));
		api("/apis/commitVersions.json", "projectId", p, "requirementIds", a);
		Long a2 = id(((Map) api("/apis/createVersions.json", "projectId", p, "requirementIds", a, "operation", "version").get("versionMap")).get(a));
		assertEquals(null, edit(a2, "Weekly backup"));
		assertEquals("Requirement is committed and cannot be modified.", edit(a, "Weekly backup"));
		assertEquals("[Weekly backup]", column(planned(true), "text"));
	}

	/**
	 * Returns the error text of a text edit, or null when the edit went through.
	 */
	private String edit(Long id, String text) throws Exception {
		return (String) api("/apis/updateRequirementAttribute.json", "projectId", p, "requirementId", id, "text", text).get("error");
	}

	/** A requirement cannot move under its own child; deleting a parent deletes its subtree */
	@Test
	public void moveAndDeleteKeepTheTree() throws Exception {
		p = newProject();
		// a is Store (R1), b is Store files (R2) nested under it, and c is Archive (R3) placed
		// after b.
		Long a = create("Store", null, 0), b = indent(create("Store files", a, 0)), c = create("Archive", b, 0);
		// Moving R1 under b, its own child, is refused; moving R3 to level 1 right after a puts
		// Archive first under Store.
		assertEquals("Requirement cannot be moved under its child requirement.", api("/apis/moveRequirement.json", "projectId", p,
				"uniqueIdString", "RQ" + projects + "-R1", "prevRequirementId", b, "level", 2).get("error"));
		api("/apis/moveRequirement.json", "projectId", p, "uniqueIdString", "RQ" + projects + "-R3", "prevRequirementId", a, "level", 1);
		assertEquals("[Store, Archive, Store files]", column(planned(true), "text"));
		// Without checkWarnings false the delete only asks for confirmation, counting a's whole
		// subtree of 3; the second call deletes it.
		assertTrue(api("/apis/deleteRequirements.json", "projectId", p, "requirementIds", a).get("confirm").toString()
				.startsWith("Total number of requirement(s) to be deleted: 3"));
		assertEquals(false, api("/apis/deleteRequirements.json", "projectId", p, "requirementIds", a, "checkWarnings", false).get("hasErrors"));
		assertEquals("[]", column(planned(true), "text"));
	}

	/**
	 * Bumps the counter and makes project "151" + (10 + projects) with key "RQ" + projects; the
	 * first call gives 15111 and RQ1.
	 */
	private Long newProject() throws Exception {
		projects++;
		return project("151" + (10 + projects), "RQ" + projects);
	}

	/** a planned (level given) or unplanned requirement after prev */
	private Long create(String text, Long prev, Integer level) throws Exception {
		// An empty string stands for no previous requirement or no level, and isPlanned is true
		// only when a level is given.
		Map result = api("/apis/createRequirement.json", "projectId", p, "text", text, "prevRequirementId", prev == null ? "" : prev,
				"isPlanned", level != null, "level", level == null ? "" : level);
		// The whole result is the assertion message, so a refused create shows why.
		assertEquals(result.toString(), false, result.get("hasErrors"));
		return id(result.get("requirement"));
	}

	private Long indent(Long id) throws Exception {
		// Returns the same id, so calls can nest as indent(create(...)).
		assertEquals(false, api("/apis/indentRequirements.json", "projectId", p, "requirementIds", id).get("hasErrors"));
		return id;
	}

	private static Long id(Object map) {
		// Widens whatever Number the parsed map holds to long; a map without id throws a
		// NullPointerException.
		return ((Number) ((Map) map).get("id")).longValue();
	}

	private List<Map> planned(boolean expanded, Object... filter) throws Exception {
		// Starts at offset 1 with up to 50 rows; filter adds name/value pairs such as categoryIds
		// or search after the defaults.
		List<Object> params = new ArrayList<Object>(Arrays.asList("projectId", p, "offset", 1, "rowPerPage", 50, "isAllExpanded", expanded));
		params.addAll(Arrays.asList(filter));
		return (List<Map>) api("/apis/getPlannedRequirementListByProjectId.json", params.toArray()).get("requirementList");
	}

	/**
	 * A missing key gives a null entry; rows with text Login and Logout give "[Login, Logout]".
	 */
	private static String column(List<Map> rows, String key) {
		List<Object> values = new ArrayList<Object>();
		for (Map row : rows) {
			values.add(row.get(key));
		}
		return values.toString();
	}

	private MvcResult page(org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request) throws Exception {
		// Sends the request in the shared session field.
		return mvc.perform(request.session(session)).andReturn();
	}

	private Map priorityColumn() throws Exception {
		// Asks only for the planned table's column display configuration and returns the
		// REQ_PRIORITY entry, or null when it is absent.
		for (Map column : (List<Map>) api("/apis/onProjectChangeFetchInformation.json", "projectId", p, "tableName", "PLANNED_TABLE",
				"informationList", "tableColumnDisplayConf").get("tableColumnDisplayConf")) {
			if ("REQ_PRIORITY".equals(column.get("columnName"))) {
				return column;
			}
		}
		return null;
	}

	/** requirements.html's handler, behind the licence gate that sends the page itself to license.html */
	private ModelAndView requirementsPage() throws Exception {
		// Built but not dispatched, so the handler runs without the licence gate; the organization
		// id is copied from the session by hand.
		MockHttpServletRequest request = get("/requirements.html?projectId=" + p).servletPath("/requirements.html").session(session)
				.buildRequest(wac.getServletContext());
		request.setAttribute("organizationId", session.getAttribute("organizationId"));
		// Both thread-bound holders are filled for the direct call and cleared in the finally, so
		// they do not carry over to later requests on the same thread.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		SecurityContextHolder.setContext((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT"));
		try {
			return wac.getBean(RequirementTableController.class).getRequirementTable(request, p);
		} finally {
			SecurityContextHolder.clearContext();
			RequestContextHolder.resetRequestAttributes();
		}
	}
}
