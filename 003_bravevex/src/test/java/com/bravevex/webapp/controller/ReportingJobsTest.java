/*
 * Exercises configurable reports and the specific reports through the web endpoints. It covers
 * saving, editing, filtering, sorting, exporting and removing a report, the one-report-at-a-time
 * lock, requirement diff, tracking, and test run regression. Each test makes its own project and
 * stores the id in p, which every helper reads. requirements builds a planned chain, and report
 * wraps configureReport, using operation 1 to create and 0 to update.
 */
package com.bravevex.webapp.controller;

import static com.bravevex.webapp.controller.BaselineJobsTest.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;

import com.bravevex.WebTestBase;
import com.bravevex.locks.LocksManager;

/** Configurable reports and the specific reports */
public class ReportingJobsTest extends WebTestBase {

	/**
	 * Project of the current test, set first in each test.
	 */
	private Long p;

	@Test
	public void configurableReport() throws Exception {
		p = project("16104", "RPJ");
		requirements("Alpha", "Beta");
		// An empty name is refused before any report is saved.
		assertEquals("Report Name cannot be left blank.", report(1, null, "", "[\"R_KEY\"]", "{}", "{}").get("error"));
		Object id = ((Map) report(1, null, "Open ones", "[\"R_KEY\",\"R_SUMMARY\",\"R_STATUS\"]", "{}", "{}").get("report")).get("id");
		assertEquals("[Alpha, Beta]", column(content(id), "R_SUMMARY"));
		// Newly created requirements are in Open status.
		assertEquals("[Open, Open]", column(content(id), "R_STATUS"));
		String csv = mvc.perform(get("/getReportContent.csv").param("projectId", "" + p).param("reportId", "" + id).session(session)).andReturn().getResponse().getContentAsString();
		// The CSV carries header labels for the chosen columns, and each key carries its version
		// in braces, as in "RPJ-R1 {1} ".
		assertTrue(csv, csv.endsWith("\"Requirement ID\",\"Requirement Summary\",\"Requirement Status\"\n\"RPJ-R1 {1} \",\"Alpha\",\"Open\"\n\"RPJ-R2 {1} \",\"Beta\",\"Open\"\n"));
		// Operation 0 with the id rewrites the same report with a new name and a single column.
		assertEquals(false, report(0, id, "Summaries", "[\"R_SUMMARY\"]", "{}", "{}").get("hasErrors"));
		assertEquals("Summaries", ((Map) api("/apis/getReportDetail.json", "projectId", p, "reportId", id).get("report")).get("name"));
		assertEquals(false, api("/apis/saveReportContentFilter.json", "projectId", p, "reportId", id, "results", 20).get("hasErrors"));
		// Report id 0 is rejected as invalid arguments.
		assertEquals("Invalid arguments report id.", api("/apis/getReportContent.json", "projectId", p, "reportId", 0).get("error"));
		assertEquals(false, api("/apis/removeReport.json", "projectId", p, "reportId", id).get("hasErrors"));
		ModelAndView page = mvc.perform(get("/reporting.html").param("projectId", "" + p).session(session)).andReturn().getModelAndView();
		assertEquals("reportingTable", page.getViewName());
		// After removal the reporting page lists no reports for this project.
		assertEquals("[]", page.getModel().get("reportList").toString());
	}

	/** the saved filters pick the rows, the saved sorts order them */
	@Test
	public void filtersAndSorts() throws Exception {
		p = project("16105", "RPF");
		List<Object> ids = requirements("Alpha", "Beta", "Gamma");
		// Alpha and Gamma get priority 1; Beta keeps its starting priority.
		api("/apis/updateRequirementAttribute.json", "projectId", p, "requirementId", ids.get(0), "priorityId", 1);
		api("/apis/updateRequirementAttribute.json", "projectId", p, "requirementId", ids.get(2), "priorityId", 1);
		Object id = ((Map) report(1, null, "Blockers", "[\"R_SUMMARY\"]", "{\"R_PRIORITY\":[1]}", "{\"R_SUMMARY\":\"desc\"}").get("report")).get("id");
		// The priority 1 filter keeps Alpha and Gamma, and the descending summary sort puts Gamma
		// first.
		assertEquals("[Gamma, Alpha]", column(content(id), "R_SUMMARY"));
	}

	/** one report at a time: another one waits for the lock and gives up with the code's message */
	@Test
	public void oneReportAtATime() throws Exception {
		p = project("16106", "RPL");
		requirements("Alpha");
		Object id = ((Map) report(1, null, "All", "[\"R_SUMMARY\"]", "{}", "{}").get("report")).get("id");
		// locked tells the test that the helper thread holds the lock; done lets that thread
		// release it once the request has been tried.
		CountDownLatch locked = new CountDownLatch(1), done = new CountDownLatch(1);
		new Thread(() -> {
			// A separate LocksManager instance is used; the assertion depends on it taking the
			// same lock that the report endpoint checks.
			LocksManager locks = new LocksManager();
			try {
				locks.acquireLock();
				locked.countDown();
				done.await();
			} catch (InterruptedException e) {
			} finally {
				// Released in finally so the lock is freed even if the wait is interrupted;
				// otherwise later report requests would still find it taken.
				locks.releaseLock();
			}
		}).start();
		// The request is sent only after the other thread holds the lock.
		locked.await();
		try {
			assertEquals("Another report request is in progress, please try after some time!", api("/apis/getReportContent.json", "projectId", p, "reportId", id).get("error"));
		} finally {
			// Lets the thread release the lock whether or not the assertion passed.
			done.countDown();
		}
	}

	@Test
	public void specificReports() throws Exception {
		p = project("16107", "RPS");
		requirements("Alpha", "Beta");
		assertEquals("requirementDiffReport", page("/requirementDiffReport.html"));
		// Keys take the form KEY{version}. The diff's second row shows Alpha on the first side,
		// with equals false.
		List<Map> diff = (List<Map>) api("/getRequiermentDiff.json", "projectId", p, "one", "RPS-R1{1}", "two", "RPS-R2{1}").get("diff");
		assertEquals("[Alpha, false]", "[" + diff.get(1).get("one") + ", " + diff.get(1).get("equals") + "]");
		// A key without a project prefix and version is refused for requirement one.
		assertEquals("Invalid key for Requirement One", api("/getRequiermentDiff.json", "projectId", p, "one", "R1", "two", "RPS-R2{1}").get("error"));
		// The specific reports entry page redirects to the requirement diff report for the same
		// project.
		assertEquals("http://localhost/requirementDiffReport.html?projectId=" + p,
				mvc.perform(get("/specificReports.html").param("projectId", "" + p).session(session)).andReturn().getResponse().getRedirectedUrl());

		assertEquals("trackingReport", page("/trackingReport.html"));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The date range runs from today to 86400000 ms (one day) later, so changes made in this
		// test fall inside it.
		Map tracking = api("/getTrackingReport.json", "projectId", p, "domain", "REQUIREMENT", "fields", "REQ_TEXT", "sdate", day.format(new Date()),
				"edate", day.format(new Date(System.currentTimeMillis() + 86400000L)), "startIndex", 0, "results", 10);
		// Rows come back with the later-created R2 first.
		assertEquals("[RPS-R2, RPS-R1]", column((List<Map>) tracking.get("data"), "key"));
		// Without domain, fields or dates, the endpoint asks for the report to be configured.
		assertEquals("Please configure report", api("/getTrackingReport.json", "projectId", p).get("error"));

		assertEquals("testRunRegressionReport", page("/testRunRegressionReport.html"));
		Object release = ((Map) api("/apis/saveOrUpdateRelease.json", "projectId", p, "releaseId", 0, "name", "1.0").get("projectRelease")).get("id");
		Object run = ((Map) api("/apis/configureTestRun.json", "projectId", p, "operation", 1, "name", "Nightly", "linkedReleaseId", release).get("testRun")).get("id");
		Object testCase = ((Map) api("/apis/saveOrUpdateTestCase.json", "projectId", p, "testCaseId", 0, "summary", "Logs in", "prevTestCaseId", 0, "nextTestCaseId", 0).get("testCase")).get("id");
		api("/apis/linkTestRunToTestCases.json", "projectId", p, "testCaseIds", testCase, "testRunId", run);
		// Status id 3 is stored for the case in this run; the regression row maps the run id to 3,
		// and the CSV shows that status as Fail.
		api("/apis/updateTestCaseAttributeByTestRunId.json", "projectId", p, "testCaseId", testCase, "testRunId", run, "testCaseStatusId", 3);
		List<Map> regression = (List<Map>) api("/getTestRunRegressionReportData.json", "projectId", p, "testRunIds", run).get("regressionData");
		assertEquals("[{" + run + "=3}]", column(regression, "statusMap"));
		String csv = mvc.perform(get("/exportTestRunRegressionReportData.csv").param("projectId", "" + p).param("testRunIds", "" + run).session(session))
				.andReturn().getResponse().getContentAsString();
		assertTrue(csv, csv.endsWith("\"Id\",\"Summary\",\"Nightly\"\n\"RPS-T1 {1}\",\"Logs in\",\"Fail\"\n"));
	}

	/**
	 * Creates planned top-level requirements, each after the previous one, and returns their ids
	 * in order.
	 */
	private List<Object> requirements(String... texts) throws Exception {
		List<Object> ids = new java.util.ArrayList<Object>();
		for (String text : texts) {
			Map result = ids.isEmpty() ? api("/apis/createRequirement.json", "projectId", p, "text", text, "isPlanned", true, "level", 0)
					: api("/apis/createRequirement.json", "projectId", p, "text", text, "isPlanned", true, "level", 0, "prevRequirementId", ids.get(ids.size() - 1));
			ids.add(((Map) result.get("requirement")).get("id"));
		}
		return ids;
	}

	private Map report(int operation, Object id, String name, String columns, String filters, String sorts) throws Exception {
		// A null id is sent as an empty reportId for creation; domain REQUIREMENT and isPrivate 0
		// are the same for every report here.
		return api("/apis/configureReport.json", "projectId", p, "operation", operation, "reportId", id == null ? "" : id, "name", name, "domain", "REQUIREMENT",
				"columns", columns, "filters", filters, "sorts", sorts, "isPrivate", 0);
	}

	private List<Map> content(Object id) throws Exception {
		// Reads up to 10 rows of the report's content.
		return (List<Map>) api("/apis/getReportContent.json", "projectId", p, "reportId", id, "results", 10).get("reportContent");
	}

	private String page(String url) throws Exception {
		// Returns the view name that a page renders for the current project.
		return mvc.perform(get(url).param("projectId", "" + p).session(session)).andReturn().getModelAndView().getViewName();
	}
}
