/*
 * Covers test cases, their steps, test runs and the CSV imports in a project keyed TMGT. setUp
 * makes the project, one planned requirement and a map of status ids by name once, and keeps them
 * in static fields. Every test method therefore works in the same project and sees the others'
 * data, so tests pick rows by search text or by the ids they created. Requests go through api or
 * through the local request, post, params, body and upload helpers, which add name/value
 * parameters and the shared session. outsider swaps that session for a user of no project to check
 * refusals.
 */
package com.bravevex.webapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.bravevex.Util;
import com.bravevex.WebTestBase;
import com.bravevex.service.StatusComputeRuleManager;

/** Test cases and steps, test runs and CSV import in a Jira project of their own */
public class TestManagementTest extends WebTestBase {

	/**
	 * Static and null until the first setUp, which is how the project is made only once for all
	 * tests.
	 */
	private static Long pid;
	private static String requirement;
	private static final Map<String, Long> status = new HashMap<String, Long>();

	@Before
	public void setUp() throws Exception {
		if (pid == null) {
			pid = project("10612", "TMGT");
			// The project's first requirement, so the CSV checks and the traceability import can
			// name it TMGT-R1 {1}.
			requirement = ((Map) api("/apis/createRequirement.json", "projectId", pid, "text", "Payments are safe", "isPlanned", true, "prevRequirementId", 0,
					"nextRequirementId", 0, "level", 0).get("requirement")).get("id").toString();
			// Maps each status name, such as Pass or Fail, to its id, read from the status list of
			// the test case endpoint.
			for (Map s : (List<Map>) api("/getTestCasesByProjectId.json", "projectId", pid).get("testCaseStatusList")) {
				status.put((String) s.get("name"), ((Number) s.get("id")).longValue());
			}
		}
	}

	@Test
	public void testCasesStepsAndEditForm() throws Exception {
		Map a = testCase("Sign in", "TC-A"), b = testCase("Sign out", "TC-B");
		// TC-A is taken by a, so a second case with that external id is refused.
		assertEquals("External Id already exists.", create("Again", "TC-A").get("error"));
		// s2 is first placed after s1; the move then puts it before s1 (no previous step, s1
		// next), so the first step listed is Type the password.
		Long s1 = step(a, "Open the page", 0L), s2 = step(a, "Type the password", s1);
		api("/apis/moveTestStep.json", "projectId", pid, "testCaseId", a.get("id"), "testStepId", s2, "prevTestStepId", 0, "nextTestStepId", s1);
		// The one-byte attachment is posted as a multipart upload and tied to step s2 by entity
		// type TESTSTEP.
		json(params(fileUpload("/apis/attachDocument.json").file(new MockMultipartFile("file", "step.txt", "text/plain", new byte[] { 1 })),
				"projectId", pid, "entityId", s2, "entityType", "TESTSTEP"));
		Map first = (Map) ((List) api("/apis/getTestStepsByTestCaseId.json", "projectId", pid, "testCaseId", a.get("id")).get("testStepList")).get(0);
		assertEquals("Type the password", first.get("action"));
		assertEquals("step.txt", ((Map) ((List) first.get("attachments")).get(0)).get("fileName"));
		// b gets category Smoke, a dependency on a of type 0 and a link to the shared requirement;
		// all three show in b's CSV row below.
		api("/apis/saveTestCaseCategoryAndUpdateTestCase.json", "projectId", pid, "testCaseId", b.get("id"), "name", "Smoke");
		api("/apis/createDependencyToTestCase.json", "projectId", pid, "testCaseId", b.get("id"), "tcDependencyId", a.get("id"), "type", 0);
		api("/apis/linkTestCaseToRequirement.json", "projectId", pid, "testCaseId", b.get("id"), "requirementId", requirement);
		// Once a is committed, adding a step and a bulk category change are refused, but
		// versionTestCases still works and gives version 2.
		api("/apis/commitTestCases.json", "projectId", pid, "testCaseIds", a.get("id"));
		assertEquals("The test case is already committed, you cannot add/modify test steps for this test case..", api("/apis/saveOrUpdateTestStep.json",
				"projectId", pid, "testCaseId", a.get("id"), "testStepId", 0, "action", "Late", "prevTestStepId", 0, "nextTestStepId", 0).get("error"));
		assertTrue(api("/tcBulkOperation.json", "projectId", pid, "ids", a.get("id"), "attribute-name", "CATEGORY", "checked", 1).get("error").toString()
				.startsWith("Test case(s) already committed."));
		assertEquals(2, ((Map) ((List) api("/apis/versionTestCases.json", "projectId", pid, "testCaseIds", a.get("id")).get("testCases")).get(0)).get("version"));
		String csv = body(request("/getTestCasesByProjectId.csv", "projectId", pid));
		assertTrue(csv, csv.contains("\"" + b.get("fullKey") + "\",\"Sign out\",\"\",\"TC-B\",\"Smoke\",\"0\",\"\",\"" + a.get("fullKey") + "\",\"\",\"TMGT-R1 {1}\""));
		assertTrue(csv, csv.contains("\"Type the password\",\"ok\""));

		assertEquals("testCaseTable", mvc.perform(request("/testCase.html", "projectId", pid)).andReturn().getModelAndView().getViewName());
		assertEquals("Sign out", ((Map) mvc.perform(request("/testCaseDetail.html", "id", b.get("id"))).andReturn().getModelAndView().getModel().get("testCase")).get("summary"));
		mvc.perform(request("/editTestCase.html", "projectId", pid, "testCaseId", b.get("id")));
		// post here is this class's multipart helper; a blank name keeps the edit form, while a
		// real one redirects to b's detail page.
		MvcResult empty = mvc.perform(post("/editTestCase.html", "projectId", pid, "testCaseId", b.get("id"), "name", " ", "update-testCase", "Update")).andReturn();
		assertEquals("editTestCase", empty.getModelAndView().getViewName());
		MvcResult saved = mvc.perform(post("/editTestCase.html", "projectId", pid, "testCaseId", b.get("id"), "name", "Sign out now", "update-testCase", "Update")).andReturn();
		assertEquals("/testCaseDetail.html?id=" + b.get("id"), saved.getResponse().getRedirectedUrl());
		assertEquals("Sign out now", ((Map) api("/getTestCase.json", "projectId", pid, "testCaseId", b.get("id")).get("testCase")).get("summary"));
		// The DEMO project's id is read from the database. Asking for b under it is refused, and
		// the edit page answers with messageTemplate.
		Long demo = new JdbcTemplate(wac.getBean(DataSource.class)).queryForObject("select id from project where project_key = 'DEMO'", Long.class);
		assertEquals("Access Denied.", api("/getTestCase.json", "projectId", demo, "testCaseId", b.get("id")).get("error"));
		assertEquals("messageTemplate", mvc.perform(request("/editTestCase.html", "projectId", demo, "testCaseId", b.get("id"))).andReturn().getModelAndView().getViewName());
	}

	@Test
	public void editingSummaryAndDescriptionTogetherRecordsBoth() throws Exception {
		// An empty external id is passed; several tests do this without the duplicate error that
		// TC-A gets.
		Object c = testCase("Refund", "").get("id");
		// Summary and description change in one save, and the activity must show both new values.
		api("/apis/saveOrUpdateTestCase.json", "projectId", pid, "testCaseId", c, "summary", "Refund now", "description", "By card");
		String activity = api("/apis/getTestCaseActivity.json", "projectId", pid, "id", c).get("activity").toString();
		assertTrue(activity, activity.contains("Refund now") && activity.contains("By card"));
	}

	@Test
	public void testRunExecution() throws Exception {
		Map a = testCase("Pay by card", ""), b = testCase("Pay by cheque", "");
		Long s1 = step(a, "Enter the card", 0L), s2 = step(a, "Confirm", s1);
		assertEquals("Test Run Name cannot be left blank.", api("/apis/saveOrUpdateTestRun.json", "projectId", pid, "id", 0, "name", " ").get("error"));
		// A blank run name is refused before the real run is made.
		Long tr = id(api("/apis/saveOrUpdateTestRun.json", "projectId", pid, "id", 0, "name", "Payment run"), "testRun");
		api("/apis/linkTestRunToTestCases.json", "projectId", pid, "testRunId", tr, "testCaseIds", a.get("id"), "testCaseIds", b.get("id"));
		// In run tr, a's first step passes and its second fails.
		api("/apis/saveOrUpdateTestStep.json", "projectId", pid, "testCaseId", a.get("id"), "testStepId", s1, "testRunId", tr, "statusId", status.get("Pass"));
		api("/apis/saveOrUpdateTestStep.json", "projectId", pid, "testCaseId", a.get("id"), "testStepId", s2, "testRunId", tr, "statusId", status.get("Fail"));
		// The same step update from a user of no project is refused.
		assertEquals("Access Denied.", outsider(() -> api("/apis/saveOrUpdateTestStep.json", "projectId", pid, "testCaseId", a.get("id"), "testStepId", s2, "testRunId", tr,
				"statusId", status.get("Pass"))).get("error"));
		// From its two step results a is expected to come out as Fail, and b is set to Pass by
		// hand, so the run reads Fail then Pass and its summary 1 passed, 1 failed.
		api("/apis/autoComputeTestCasesStatus.json", "projectId", pid, "testRunId", tr);
		api("/apis/updateTestCaseAttributeByTestRunId.json", "projectId", pid, "testRunId", tr, "testCaseId", b.get("id"), "testCaseStatusId", status.get("Pass"));
		assertEquals(Arrays.asList(status.get("Fail"), status.get("Pass")), runStatuses(tr));
		assertEquals("1 passed, 1 failed", ((Map) ((List) api("/apis/getTestRunListByProjectId.json", "projectId", pid, "search", "Payment").get("testRunList")).get(0)).get("summaryReport"));
		assertEquals(2, api("/apis/viewTestRunLogs.json", "projectId", pid, "testRunId", tr).get("totalRecords"));
		String report = body(request("/getTestCasesByTestRunIdExport.html", "projectId", pid, "testRunId", tr, "format", "html"));
		assertTrue(report, report.contains("Enter the card"));
		// After committing the run together with its test cases, the run is no longer editable and
		// status changes are refused.
		assertEquals(false, api("/apis/logIssues.json", "projectId", pid, "testRunId", tr, "artifactTypeId", 1).get("hasErrors"));
		assertEquals(false, api("/apis/commitTestRun.json", "projectId", pid, "testRunId", tr, "isCommitTestCaseOnTestRunCommit", true).get("hasErrors"));
		assertEquals(false, ((Map) api("/apis/getTestRunDetail.json", "projectId", pid, "testRunId", tr).get("testRun")).get("isEditable"));
		assertEquals("You cannot update in committed test run", api("/apis/updateTestCaseAttributeByTestRunId.json", "projectId", pid, "testRunId", tr,
				"testCaseId", b.get("id"), "testCaseStatusId", status.get("Fail")).get("error"));
		String csv = body(request("/getTestCasesByTestRunId.csv", "projectId", pid, "testRunId", tr));
		assertTrue(csv, csv.contains("\"" + a.get("fullKey") + "\",\"Pay by card\",") && csv.contains("\"" + b.get("fullKey") + "\",\"Pay by cheque\","));
		// The pattern expects a Fail on a case row and, later in the file, the Confirm step with
		// Fail.
		assertTrue(csv, csv.matches("(?s).*\"TMGT-4\\d+\",\"Fail\",.*\"Confirm\",.*\"Fail\".*"));
		assertEquals("testRunTable", mvc.perform(request("/testRun.html", "projectId", pid)).andReturn().getModelAndView().getViewName());
		assertEquals("testRunSummaryTable", mvc.perform(request("/testRunSummary.html", "projectId", pid)).andReturn().getModelAndView().getViewName());
	}

	@Test
	public void importFromTheTemplates() throws Exception {
		String template = body(request("/testCaseCSVTemplate.csv"));
		// The template is the header alone; the rows are appended to it.
		assertEquals("External Id,Name,Description\n", template);
		// Existing rows are overridden and new ones appended; three good rows give an empty
		// badRows list.
		Map imported = upload("/apis/importTestCases.json", "uploadedFile", template + "IMP-1,Import one,First\nIMP-2,Import two,\nIMP-3,Import three,Third\n",
				"projectId", pid, "existingRow", "override", "newRow", "append");
		assertEquals(Arrays.asList(), imported.get("badRows"));
		// A file with only the External Id column has nothing to save and is refused.
		assertEquals("No record to save or update, try again with different options or file.",
				upload("/apis/importTestCases.json", "uploadedFile", "External Id\nIMP-4\n", "projectId", pid, "existingRow", "override", "newRow", "append").get("error"));
		// The search Import picks out the three imported cases among the shared project's others.
		List<Map> cases = (List<Map>) api("/getTestCasesByProjectId.json", "projectId", pid, "search", "Import").get("testCaseList");
		assertEquals(Arrays.asList("IMP-1", "IMP-2", "IMP-3"), Arrays.asList(cases.get(0).get("externalId"), cases.get(1).get("externalId"), cases.get(2).get("externalId")));
		Long tr = id(api("/apis/saveOrUpdateTestRun.json", "projectId", pid, "id", 0, "name", "Imported run"), "testRun");
		api("/apis/linkTestRunToTestCases.json", "projectId", pid, "testRunId", tr, "testCaseIds", cases.get(0).get("id"), "testCaseIds", cases.get(1).get("id"));
		// Only IMP-1 and IMP-2 are linked to the run. IMP-3's row is expected as bad row 4, and
		// the lowercase fail still lands as Fail.
		Map run = upload("/apis/importTestRun.json", "uploadedFile", body(request("/testRunCSVTemplate.csv")) + "IMP-1,Pass\nIMP-2,fail\nIMP-3,Pass\n", "testRunId", tr);
		assertEquals(Arrays.asList(4), run.get("badRows"));
		assertEquals(Arrays.asList(status.get("Pass"), status.get("Fail")), runStatuses(tr));
		// An import by a user of no project is refused and leaves the statuses as they were.
		assertEquals("Access Denied.", outsider(() -> upload("/apis/importTestRun.json", "uploadedFile", "External Id,Status\nIMP-1,Fail\n", "testRunId", tr)).get("error"));
		assertEquals(Arrays.asList(status.get("Pass"), status.get("Fail")), runStatuses(tr));

		// A traceability file without an Id column is refused.
		assertEquals("Test Case ID column doesn't exists", upload("/apis/importTestCaseTraceability.json", "uploadedFile", "Key,Depends On\n", "projectId", pid).get("error"));
		// The row makes the Id case depend on the Depends On case, here the second import on the
		// first.
		upload("/apis/importTestCaseTraceability.json", "uploadedFile", "Id,Depends On\n" + cases.get(1).get("fullKey") + "," + cases.get(0).get("fullKey") + "\n", "projectId", pid);
		List<Map> dependsOn = (List<Map>) api("/getTestCasesWithDependency.json", "projectId", pid, "testCaseId", cases.get(1).get("id"), "type", 0, "search", "Import").get("testCaseList");
		assertEquals(1, dependsOn.get(0).get("link"));
		// Links the third imported case to the shared requirement by its key.
		upload("/apis/importTraceability.json", "uploadedFile", "Id,Test Cases\nTMGT-R1 {1}," + cases.get(2).get("fullKey") + "\n", "projectId", pid);
		assertEquals("Import three", ((Map) ((List) api("/getTestCasesByRequirementId.json", "projectId", pid, "requirementId", requirement, "search", "Import").get("testCaseList")).get(0)).get("summary"));
	}

	@Test
	public void importMapsColumnsAndValues() throws Exception {
		// G-1 spans two rows: the second has no title and adds a second step to the same case,
		// while G-2 has a title but no step.
		String cases = "Key,Title,Step,Expected\nG-1,Generic one,Click,Works\nG-1,,Click again,Works again\nG-2,Generic two,,\n";
		String importId = (String) ((Map) upload("/importCSV/step1.json", "csvFile", cases, "projectId", pid, "tableName", "TEST_CASES_TABLE").get("importer")).get("id");
		// Mapping only a step column is refused, since neither Name nor Id nor External Id is
		// mapped.
		assertEquals("Target attribute \"Name\" must be mapped if target attribute \"Id\" or target attribute \"External Id\" is not mapped to any source attribute.",
				importStep(importId, "TEST_CASES_TABLE", "step2", "fieldMapping", "{\"Step\":\"TS_ACTION\"}", "extraConf", "{}").get("error"));
		importStep(importId, "TEST_CASES_TABLE", "step2", "fieldMapping", "{\"Key\":\"TC_EXTERNAL_ID\",\"Title\":\"TC_NAME\",\"Step\":\"TS_ACTION\",\"Expected\":\"TS_EXPECTED_RESULTS\"}", "extraConf", "{}");
		// The steps run in order on one importId: step2 maps columns, step3 maps values, then
		// import writes.
		importStep(importId, "TEST_CASES_TABLE", "step3", "fieldValueMapping", "{}");
		assertEquals(false, importStep(importId, "TEST_CASES_TABLE", "import").get("hasErrors"));
		Map g1 = (Map) ((List) api("/getTestCasesByProjectId.json", "projectId", pid, "search", "Generic one").get("testCaseList")).get(0);
		List<Map> steps = (List<Map>) api("/apis/getTestStepsByTestCaseId.json", "projectId", pid, "testCaseId", g1.get("id")).get("testStepList");
		assertEquals(Arrays.asList("G-1", "Click", "Works again"), Arrays.asList(g1.get("externalId"), steps.get(0).get("action"), steps.get(1).get("expectedResults")));

		Long tr = id(api("/apis/saveOrUpdateTestRun.json", "projectId", pid, "id", 0, "name", "Generic run"), "testRun");
		api("/apis/linkTestRunToTestCases.json", "projectId", pid, "testRunId", tr, "testCaseIds", g1.get("id"));
		// Step ids come from the imported steps' testCaseTestStepId; the second row leaves the
		// case result blank and gives KO for the step.
		String results = "Key,Result,Step,Step result\nG-1,OK," + steps.get(0).get("testCaseTestStepId") + ",OK\nG-1,," + steps.get(1).get("testCaseTestStepId") + ",KO\n";
		// A user of no project is refused at the first step.
		assertEquals("You do not have proper permissions to import test runs",
				outsider(() -> upload("/importCSV/step1.json", "csvFile", results, "projectId", pid, "tableName", "TEST_RUNS_TABLE", "testRunId", tr)).get("error"));
		importId = (String) ((Map) upload("/importCSV/step1.json", "csvFile", results, "projectId", pid, "tableName", "TEST_RUNS_TABLE", "testRunId", tr).get("importer")).get("id");
		// A run import needs Id or External Id mapped, not just the status.
		assertEquals("Please map one of the attributes (\"Id\", \"External Id\") to source attributes.",
				importStep(importId, "TEST_RUNS_TABLE", "step2", "fieldMapping", "{\"Result\":\"TC_STATUS\"}", "extraConf", "{}").get("error"));
		importStep(importId, "TEST_RUNS_TABLE", "step2", "fieldMapping", "{\"Key\":\"TC_EXTERNAL_ID\",\"Result\":\"TC_STATUS\",\"Step\":\"TS_ID\",\"Step result\":\"TS_STATUS\"}", "extraConf", "{}");
		// OK maps to Pass, KO to Fail and a blank case result to ???; the run is then expected to
		// show G-1 as Pass and its steps as Pass then Fail.
		importStep(importId, "TEST_RUNS_TABLE", "step3", "fieldValueMapping", "{\"TC_STATUS\":{\"OK\":\"Pass\",\"<Null or Blank Value>\":\"???\"},\"TS_STATUS\":{\"OK\":\"Pass\",\"KO\":\"Fail\"}}");
		importStep(importId, "TEST_RUNS_TABLE", "import");
		assertEquals(Arrays.asList(status.get("Pass")), runStatuses(tr));
		steps = (List<Map>) api("/apis/getTestStepsByTestCaseId.json", "projectId", pid, "testCaseId", g1.get("id"), "testRunId", tr).get("testStepList");
		assertEquals(Arrays.asList("Pass", "Fail"), Arrays.asList(steps.get(0).get("status"), steps.get(1).get("status")));
	}

	@Test
	public void statusComputeRules() throws Exception {
		// The project's rules go to Util with a list of statuses and a third status id. The four
		// cases pin the results: Pass with Exception beside Pass gives Pass, Fail wins over
		// Blocked and Pass, Blocked wins over ???, and Pass with ??? gives ???.
		List<Map> rules = ((StatusComputeRuleManager) wac.getBean("statusComputeRuleManager")).getAllRuleListMap(pid);
		Long pass = status.get("Pass"), exception = status.get("Pass with Exception"), fail = status.get("Fail"), blocked = status.get("Blocked"), unknown = status.get("???");
		assertEquals(pass, Util.getTargetTestCaseStatusId(Arrays.asList(pass, exception), rules, unknown));
		assertEquals(fail, Util.getTargetTestCaseStatusId(Arrays.asList(blocked, pass, fail), rules, unknown));
		assertEquals(blocked, Util.getTargetTestCaseStatusId(Arrays.asList(pass, blocked, unknown), rules, unknown));
		assertEquals(unknown, Util.getTargetTestCaseStatusId(Arrays.asList(pass, unknown), rules, pass));
	}

	/** a request in the session of a Jira user of no project */
	private Map outsider(Callable<Map> request) throws Exception {
		// The previous session is restored in the finally, so calls after the lambda run as before
		// even when it throws.
		MockHttpSession admin = session;
		// The user is in the jira-users group only, with an empty second list.
		session = signIn("tm-outsider", Arrays.asList("jira-users"), new ArrayList<String>());
		try {
			return request.call();
		} finally {
			session = admin;
		}
	}

	private Map testCase(String name, String externalId) throws Exception {
		return (Map) create(name, externalId).get("testCase");
	}

	private Map create(String name, String externalId) throws Exception {
		// testCaseId 0 asks for a new case; the raw result is returned so callers can read an
		// error.
		return api("/apis/saveOrUpdateTestCase.json", "projectId", pid, "testCaseId", 0, "summary", name, "externalId", externalId, "prevTestCaseId", 0, "nextTestCaseId", 0);
	}

	private Long step(Map testCase, String action, Long prev) throws Exception {
		// Every step expects ok; prev names the step to follow, 0L for the first.
		return id(api("/apis/saveOrUpdateTestStep.json", "projectId", pid, "testCaseId", testCase.get("id"), "testStepId", 0, "action", action, "expectedResults", "ok",
				"prevTestStepId", prev, "nextTestStepId", 0), "testStep");
	}

	private Long id(Map result, String key) {
		// Reads the id of the map under key, such as testRun or testStep, widened to long.
		return ((Number) ((Map) result.get(key)).get("id")).longValue();
	}

	/** the statuses of a test run's test cases, in the table's order */
	private List<Long> runStatuses(Long testRunId) throws Exception {
		List<Long> statuses = new ArrayList<Long>();
		// One entry per case linked to the run, in the table's order.
		for (Map tc : (List<Map>) api("/apis/getTestCasesByTestRunId.json", "projectId", pid, "testRunId", testRunId).get("testCaseList")) {
			statuses.add(((Number) tc.get("testCaseStatusId")).longValue());
		}
		return statuses;
	}

	private Map importStep(String importId, String table, String step, Object... params) throws Exception {
		// Each call names the project, the table and the importId that step1 gave; extra pairs
		// follow.
		List<Object> all = new ArrayList<Object>(Arrays.asList("projectId", pid, "tableName", table, "importId", importId));
		all.addAll(Arrays.asList(params));
		Map result = api("/importCSV/" + step + ".json", all.toArray());
		// Unwraps importer when present; otherwise callers read error or hasErrors from the plain
		// result.
		return result.containsKey("importer") ? (Map) result.get("importer") : result;
	}

	private MockHttpServletRequestBuilder request(String url, Object... params) {
		return params(get(url), params);
	}

	private MockHttpServletRequestBuilder post(String url, Object... params) {
		// Builds a multipart POST through fileUpload, with the same parameters and session as
		// request.
		return params(fileUpload(url), params);
	}

	private MockHttpServletRequestBuilder params(MockHttpServletRequestBuilder request, Object... params) {
		// Parameters come in name/value pairs; each value becomes text through String.valueOf, and
		// an odd count throws.
		for (int i = 0; i < params.length; i += 2) {
			request.param((String) params[i], String.valueOf(params[i + 1]));
		}
		// Every request carries the shared session, which outsider may have swapped.
		return request.session(session);
	}

	private String body(MockHttpServletRequestBuilder request) throws Exception {
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	/** a CSV file posted as the pages' upload forms post it; the handlers answer with JSON text */
	private Map upload(String url, String part, String csv, Object... params) throws Exception {
		// The CSV is sent as data.csv in UTF-8 under the given part name, and the text answer is
		// parsed as JSON with Jackson.
		Map answer = new ObjectMapper().readValue(body(params(fileUpload(url).file(new MockMultipartFile(part, "data.csv", "text/csv", csv.getBytes("UTF-8"))), params)), Map.class);
		// Unwraps result when present, so callers read badRows or error directly.
		return answer.containsKey("result") ? (Map) answer.get("result") : answer;
	}
}
