/*
 * Runs the GraphQL endpoint end to end through the MockMvc filter chain built by WebTestBase, in
 * the shared administrator session unless a test signs in another user. Before each test, openDemo
 * finds the predefined project whose external id is 10000 and opens its users page. The helpers
 * gql and run post a request and return the handler's whole model, which serves as the GraphQL
 * response. data asserts that the response has no errors and then takes one field; error takes the
 * first error's message. Queries are built by string concatenation, with ids from earlier
 * responses written inline.
 */
package com.bravevex.rmsis.graphql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.bravevex.FakeJira;
import com.bravevex.WebTestBase;

/** apis/graphql.json as the plugin's GraphQL proxy calls it: a form with query and variables, or multipart with operations and file 0 */
public class GraphQLTest extends WebTestBase {

	/**
	 * Internal id of the project with external id 10000, as GraphQL returned it; it stays null if
	 * no project has that external id.
	 */
	private Object demo;

	@Before
	public void openDemo() throws Exception {
		// The loop does not stop at a match, so if several projects had external id 10000 the last
		// one would win.
		for (Map p : (List<Map>) data(gql(session, "{getProjects{id externalId}}"), "getProjects")) {
			if ("10000".equals(p.get("externalId"))) demo = p.get("id");
		}
		api("/apis/getProjectUserListByProjectId.json", "projectId", demo); // opening the project brings its Jira users and roles over
	}

	/**
	 * The variables are sent as the literal text null, so any query sent through here must write
	 * its arguments inline.
	 */
	private Map gql(MockHttpSession in, String query) throws Exception {
		return run(post("/apis/graphql.json").session(in).param("query", query).param("variables", "null"));
	}

	/**
	 * Returns the whole model, not just the "result" entry that WebTestBase.json reads, because
	 * this handler puts the GraphQL "data" and "errors" keys directly in the model.
	 */
	private Map run(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getModelAndView().getModel();
	}

	private static Object data(Map response, String field) {
		// The errors are used as the assertion message, so a failing test shows what GraphQL
		// reported.
		assertNull(String.valueOf(response.get("errors")), response.get("errors"));
		return ((Map) response.get("data")).get(field);
	}

	/**
	 * Only works when the field holds a single object; a field that returns a list would fail the
	 * cast.
	 */
	private static Object id(Map response, String field) {
		return ((Map) data(response, field)).get("id");
	}

	/**
	 * Assumes the response has at least one error; a response without an "errors" entry makes this
	 * throw instead of returning text.
	 */
	private static String error(Map response) {
		return String.valueOf(((Map) ((List) response.get("errors")).get(0)).get("message"));
	}

	@Test
	public void queriesMutationsAndAnAttachment() throws Exception {
		// Typed variables $p and $s are filled from JSON built by concatenation; for example, demo
		// 5 gives {"p":5,"s":"GraphQL one"}.
		String create = "mutation($p: Long!, $s: String!){createPlannedRequirement(projectId: $p, summary: $s){id key}}";
		Object r1 = id(run(post("/apis/graphql.json").session(session).param("query", create).param("variables", "{\"p\":" + demo + ",\"s\":\"GraphQL one\"}")), "createPlannedRequirement");
		id(run(post("/apis/graphql.json").session(session).param("query", create).param("variables", "{\"p\":" + demo + ",\"s\":\"GraphQL two\"}")), "createPlannedRequirement");
		// Both summaries contain the search word, so both should be found; the test checks the
		// list's text because it does not rely on any order.
		List found = (List) data(gql(session, "{searchPlannedRequirements(projectId: " + demo + ", search: \"GraphQL\"){summary requirementStatus{name}}}"), "searchPlannedRequirements");
		assertTrue(found.toString(), found.toString().contains("summary=GraphQL one") && found.toString().contains("summary=GraphQL two"));

		// The operations part of the multipart upload: the mutation declares $file as Upload and
		// leaves it null in the variables, for the file part named 0 to fill.
		String ops = "{\"query\":\"mutation($file: Upload!){attachDoc(projectId: " + demo + ", entityId: " + r1 + ", entityType: REQUIREMENT, file: $file){name}}\",\"variables\":{\"file\":null}}";
		// The parts are separated by boundary B, which must match the boundary in the content type
		// below; each part ends in CRLF and the body closes with --B--.
		String body = "--B\r\nContent-Disposition: form-data; name=\"operations\"\r\n\r\n" + ops + "\r\n--B\r\nContent-Disposition: form-data; name=\"0\"; filename=\"spec.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nthe spec\r\n--B--\r\n";
		assertEquals("spec.txt", ((Map) data(run(post("/apis/graphql.json").session(session).contentType("multipart/form-data; boundary=B").content(body.getBytes())), "attachDoc")).get("name"));
		Map r = (Map) data(gql(session, "{getRequirementById(id: " + r1 + "){summary attachments{name}}}"), "getRequirementById");
		assertEquals("GraphQL one", r.get("summary"));
		assertEquals("[{name=spec.txt}]", r.get("attachments").toString());

		Object critical = null;
		// Ids come from the database, so the priority is found by name; critical stays null if no
		// priority is named Critical.
		for (Map o : (List<Map>) data(gql(session, "{getPriorities{id name}}"), "getPriorities")) if ("Critical".equals(o.get("name"))) critical = o.get("id");
		// One update changes the summary and the priority together, and the selection reads both
		// back in one map.
		assertEquals("{summary=GraphQL first, priority={name=Critical}}", data(gql(session, "mutation{updatePlannedRequirement(id: " + r1
				+ ", requirement: {summary: \"GraphQL first\", priority: " + critical + "}){summary priority{name}}}"), "updatePlannedRequirement").toString());

		assertEquals("Requirement with ID: 999999999 not found", error(gql(session, "{getRequirementById(id: 999999999){id}}")));
		// Leaving out the required summary argument is rejected, with a message naming that
		// argument.
		assertTrue(error(gql(session, "mutation{createPlannedRequirement(projectId: " + demo + "){id}}")).contains("Missing field argument summary"));
	}

	@Test
	public void copyTestRunKeepsTheTestCasesTheNamedFilterSelects() throws Exception {
		// Builds a release, two test cases and a run in that release, then links both cases to the
		// run.
		Object release = id(gql(session, "mutation{createRelease(projectId: " + demo + ", release: {name: \"GraphQL release\"}){id}}"), "createRelease");
		Object passed = id(gql(session, "mutation{createTestCase(projectId: " + demo + ", testCase: {name: \"Passes\"}){id}}"), "createTestCase");
		Object failed = id(gql(session, "mutation{createTestCase(projectId: " + demo + ", testCase: {name: \"Fails\"}){id}}"), "createTestCase");
		Object run = id(gql(session, "mutation{createTestRun(projectId: " + demo + ", testRun: {name: \"Run\", release: " + release + "}){id}}"), "createTestRun");
		// The aliases a and b let one mutation document call createRelationship twice.
		gql(session, "mutation{a: createRelationship(name: TEST_RUN_TEST_CASE, sourceId: " + run + ", targetId: " + passed + ") b: createRelationship(name: TEST_RUN_TEST_CASE, sourceId: "
				+ run + ", targetId: " + failed + ")}");
		Object pass = null;
		for (Map s : (List<Map>) data(gql(session, "{getTestCaseStatuses{id name}}"), "getTestCaseStatuses")) if ("Pass".equals(s.get("name"))) pass = s.get("id");
		// Only the passing case gets the Pass status; the failing case keeps whatever status it
		// starts with.
		gql(session, "mutation{updateTestCaseByTestRun(testRunId: " + run + ", testCaseId: " + passed + ", testCaseStatusId: " + pass + "){id}}");

		// The test relies on this listing, filtered to the Pass status, coming just before the
		// named filter is saved; the copy below is then expected to hold only the passing case.
		api("/apis/getTestCasesByTestRunId.json", "projectId", demo, "testRunId", run, "testCaseStatusIds", pass);
		// namedFilterId 0 creates a new filter; System.nanoTime keeps the name from repeating in
		// the shared database.
		Object filter = ((Map) api("/apis/saveOrUpdateNamedFilter.json", "projectId", demo, "namedFilterId", 0, "name", "Passed " + System.nanoTime(), "description", "",
				"tableName", "TEST_RUNS_TABLE", "isPublic", true, "visibleColumns", "ID").get("namedFilter")).get("id");
		// The %s placeholder lets the same mutation be sent once with the real filter and once
		// with an unknown id.
		String copy = "mutation{copyTestRun(testRunId: " + run + ", filterId: %s, copyStatus: true, testRun: {name: \"Copy\", release: " + release + "}){id}}";
		Object copied = id(gql(session, String.format(copy, filter)), "copyTestRun");
		// The copy should hold exactly the passing case, and because copyStatus is true it should
		// keep its Pass status.
		assertEquals("[{id=" + passed + ", testCaseStatus={name=Pass}}]",
				data(gql(session, "{getTestCasesByTestRun(projectId: " + demo + ", testRunId: " + copied + "){id testCaseStatus{name}}}"), "getTestCasesByTestRun").toString());

		assertEquals("Filter with id: 999999999 not found", error(gql(session, String.format(copy, 999999999))));
		// The step belongs to the failing case, which is linked to the original run; the outsider
		// is refused and the administrator succeeds, because data asserts there are no errors.
		Object step = id(gql(session, "mutation{createTestStep(testCaseId: " + failed + ", testStep: {action: \"Pay\"}){id}}"), "createTestStep");
		String stepResult = "mutation{updateTestStepByTestRun(testRunId: " + run + ", testStepId: " + step + ", actualResult: \"Paid\"){id}}";
		assertEquals("You do not have permission to update test steps associated with test run", error(gql(outsider(), stepResult)));
		data(gql(session, stepResult), "updateTestStepByTestRun");
		// The copied run left out the failing case, so recording a status for that case against
		// the copy is refused.
		assertEquals("Test run and test case are not linked", error(gql(session, "mutation{updateTestCaseByTestRun(testRunId: " + copied + ", testCaseId: " + failed + ", testCaseStatusId: " + pass + "){id}}")));
		assertEquals("Release ID is required to create test run", error(gql(session, "mutation{createTestRun(projectId: " + demo + ", testRun: {name: \"No release\"}){id}}")));
	}

	/** a Jira user of no project */
	private MockHttpSession outsider() throws Exception {
		// Signs in with an ordinary user group and no projects, so this user has no role in the
		// demo project.
		return signIn("gql-outsider", Arrays.asList("jira-users"), new ArrayList<String>());
	}

	@Test
	public void operationsCheckTheUsersProjectPermissionsAndInputs() throws Exception {
		// One outsider session is signed in once and used for every refusal check that follows.
		MockHttpSession outsider = outsider();
		assertEquals("You do not have permission to create test case", error(gql(outsider, "mutation{createTestCase(projectId: " + demo + ", testCase: {name: \"x\"}){id}}")));
		assertEquals("You do not have permission to view planned requirements", error(gql(outsider, "{searchPlannedRequirements(projectId: " + demo + "){id}}")));
		assertEquals("You do not have permission to view test run", error(gql(outsider, "{getTestRuns(projectId: " + demo + "){id}}")));
		// Adds an issue to the fake tracker under the demo project's external id 10000;
		// syncArtifacts then polls until at least one artifact has arrived.
		jira.issues.add(FakeJira.map("id", "19901", "issuekey", "DEMO-19901", "summary", "GraphQL issue", "projectid", "10000", "issuetypeid", "1", "priorityid", "3",
				"statusid", "1", "reporter", "admin", "assignee", "admin", "fixversionids", new ArrayList<Object>()));
		// demo came back from GraphQL as a plain Object, so it goes through its text form to
		// become a Long.
		syncArtifacts(Long.valueOf(demo.toString()), 1);
		assertEquals("GraphQL issue", ((Map) data(gql(session, "{getArtifactByExternalId(externalId: \"19901\"){summary}}"), "getArtifactByExternalId")).get("summary"));
		assertEquals("You do not have permission to view artifact", error(gql(outsider, "{getArtifactByExternalId(externalId: \"19901\"){summary}}")));

		assertEquals("Project with id: 999999999 not found", error(gql(session, "{getProjectById(id: 999999999){id}}")));
		Object jiraRelease = null;
		// A page of 50 is expected to include the release named 1.0 that the sync brought over;
		// jiraRelease stays null if it is not there.
		for (Map r : (List<Map>) data(gql(session, "{searchReleases(projectId: " + demo + ", pagination: {startIndex: 0, pageSize: 50}){id name}}"), "searchReleases")) {
			if ("1.0".equals(r.get("name"))) jiraRelease = r.get("id");
		}
		// A release that came from the external tracker cannot be edited through this API,
		// whatever new name is given.
		assertEquals("API does not work on external releases, please use Jira API", error(gql(session, "mutation{updateRelease(id: " + jiraRelease + ", release: {name: \"2.0\"}){id}}")));
	}
}
