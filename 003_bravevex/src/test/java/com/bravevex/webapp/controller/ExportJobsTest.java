/*
 * Exports requirement lists and other report pages in several file formats and reads the bytes
 * back as text, to check that the expected rows appear. Static fields hold a shared project that
 * project() builds once: one synced issue, two planned requirements and one unplanned requirement.
 * request adds projectId, the session and alternating name/value pairs. export runs a request, pdf
 * puts format=pdf in front, and text picks a reader that suits each format.
 */
package com.bravevex.webapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.bravevex.FakeJira;
import com.bravevex.WebTestBase;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** The Jasper exports, in each format OpJasperReportsMultiFormatView offers */
public class ExportJobsTest extends WebTestBase {

	/**
	 * Static so the project built once survives across test instances, since JUnit creates a new
	 * instance for each test.
	 */
	private static Long p;
	/**
	 * Id of the second planned requirement, used to edit it and to export it on its own.
	 */
	private static Object two;

	@Test
	public void plannedRequirementsInEveryFormat() throws Exception {
		project();
		// Each format is checked for an attachment filename made of the project key, today's date
		// as dd-MMM-yyyy and the format as extension, and for text that contains both planned
		// requirements.
		for (String format : new String[] {"pdf", "docx", "xlsx", "xls", "csv", "html", "rtf", "xml"}) {
			MockHttpServletResponse file = export("/apis/getPlannedRequirementListByProjectIdExport.html", "format", format);
			assertEquals(format, "attachment; filename=EXJ-planned-requirements-" + new java.text.SimpleDateFormat("dd-MMM-yyyy").format(new java.util.Date()) + "." + format,
					file.getHeader("Content-Disposition"));
			String text = text(format, file.getContentAsByteArray());
			assertTrue(format + ": " + text, text.contains("Planned one") && text.contains("Planned two"));
		}
		// The description is stored as HTML with an escaped tag; the CSV must hold it as plain
		// text with the entities decoded, "a <b> c".
		api("/apis/updateRequirementAttribute.json", "projectId", p, "requirementId", two, "description", "<p>a &lt;b&gt; c</p>");
		String csv = export("/apis/getPlannedRequirementListByProjectId.csv").getContentAsString();
		assertTrue(csv, csv.contains("a <b> c"));
		// A storedVarName that was never stored makes the view put an error into the model's
		// result map instead of rendering a file.
		assertEquals("Internal Error: Unable to find selected ids.", ((Map) mvc.perform(request("/apis/getPlannedRequirementListByProjectIdExport.html",
				"format", "pdf", "storedVarName", "selection")).andReturn().getModelAndView().getModel().get("result")).get("error"));
		// the rows selected on the page, by requirement id
		String selected = pdf("/apis/getPlannedRequirementListByProjectIdExport.html", "storedVarName", api("/apis/storeSelectedIds.json", "ids", two).get("id"));
		// Only the stored id is exported, so Planned one is absent.
		assertTrue(selected, selected.contains("Planned two") && !selected.contains("Planned one"));
	}

	/** the other six report views, each a PDF showing its rows */
	@Test
	public void everyReportView() throws Exception {
		project();
		// A release, a test run and a test case are created and linked so the release, test case
		// and test run views each have a row to show.
		Object release = ((Map) api("/apis/saveOrUpdateRelease.json", "projectId", p, "releaseId", 0, "name", "Exported release").get("projectRelease")).get("id");
		Object run = ((Map) api("/apis/configureTestRun.json", "projectId", p, "operation", 1, "name", "Exported run", "linkedReleaseId", release).get("testRun")).get("id");
		Object testCase = ((Map) api("/apis/saveOrUpdateTestCase.json", "projectId", p, "testCaseId", 0, "summary", "Exported case", "prevTestCaseId", 0, "nextTestCaseId", 0)
				.get("testCase")).get("id");
		api("/apis/linkTestRunToTestCases.json", "projectId", p, "testCaseIds", testCase, "testRunId", run);
		assertTrue(pdf("/apis/getUnPlannedRequirementListByProjectIdExport.html").contains("Idea one"));
		assertTrue(pdf("/apis/exportUnPlannedRequirements.html").contains("Idea one"));
		assertTrue(pdf("/apis/getReleaseListByProjectIdExport.html").contains("Exported release"));
		assertTrue(pdf("/getArtifactsByProjectIdExport.html").contains("Exported issue"));
		assertTrue(pdf("/getTraceabilityByProjectIdExport.html").contains("Planned two"));
		assertTrue(pdf("/getTestCasesByProjectIdExport.html", "view", 0).contains("Exported case"));
		String testRun = pdf("/getTestCasesByTestRunIdExport.html", "testRunId", run);
		assertTrue(testRun, testRun.contains("Exported run") && testRun.contains("Exported case"));
	}

	private void project() throws Exception {
		// One-time setup: whichever test runs first builds the project, and the other reuses it.
		if (p == null) {
			p = project("16108", "EXJ");
			// Gives the fake project an issue type and adds one matching issue, so the sync that
			// follows has an artifact to bring in.
			jira.projects.stream().filter(project -> project.get("key").equals("EXJ")).forEach(project -> ((List) project.get("issueTypes")).add(FakeJira.map("externalId", "1", "name", "Bug")));
			jira.issues.add(FakeJira.map("id", "36108", "issuekey", "EXJ-1", "summary", "Exported issue", "projectid", "16108", "issuetypeid", "1", "priorityid", "3",
					"statusid", "1", "reporter", "admin", "assignee", "admin", "fixversionids", new ArrayList<Object>()));
			syncArtifacts(p, 1);
			Object one = ((Map) api("/apis/createRequirement.json", "projectId", p, "text", "Planned one", "isPlanned", true, "level", 0).get("requirement")).get("id");
			two = ((Map) api("/apis/createRequirement.json", "projectId", p, "text", "Planned two", "isPlanned", true, "level", 0, "prevRequirementId", one).get("requirement")).get("id");
			// The unplanned requirement has no level or predecessor and feeds the unplanned
			// exports.
			api("/apis/createRequirement.json", "projectId", p, "text", "Idea one", "isPlanned", false);
		}
	}

	private MockHttpServletRequestBuilder request(String url, Object... params) {
		MockHttpServletRequestBuilder request = get(url).param("projectId", "" + p).session(session);
		// params alternate name and value, and each value goes through String.valueOf; an odd
		// count ends with an ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.param((String) params[i], String.valueOf(params[i + 1]));
		}
		return request;
	}

	private MockHttpServletResponse export(String url, Object... params) throws Exception {
		return mvc.perform(request(url, params)).andReturn().getResponse();
	}

	private String pdf(String url, Object... params) throws Exception {
		// Puts format=pdf in front of the caller's pairs. For example, ("view", 0) becomes
		// ("format", "pdf", "view", 0).
		Object[] all = new Object[params.length + 2];
		all[0] = "format";
		all[1] = "pdf";
		System.arraycopy(params, 0, all, 2, params.length);
		return text("pdf", export(url, all).getContentAsByteArray());
	}

	/** the text of an exported file, read the way its format is read */
	private static String text(String format, byte[] file) throws Exception {
		StringBuilder text = new StringBuilder();
		if (format.equals("pdf")) {
			PdfReader reader = new PdfReader(file);
			// The reader numbers pages from 1, so the loop runs from 1 through the page count.
			for (int page = 1; page <= reader.getNumberOfPages(); page++) {
				text.append(new PdfTextExtractor(reader).getTextFromPage(page));
			}
		} else if (format.equals("xls")) {
			// The binary workbook format is read with POI's HSSF extractor.
			text.append(new ExcelExtractor(new HSSFWorkbook(new ByteArrayInputStream(file))).getText());
		} else if (format.endsWith("x")) {
			// docx and xlsx are zip packages. Each entry is read to its end as UTF-8 and appended,
			// and the content-types part's "<Types " element shows that a real package was read.
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				text.append(IOUtils.toString(zip, "UTF-8"));
			}
			assertTrue(text.toString(), text.indexOf("<Types ") >= 0);
		} else {
			// csv, html, rtf and xml are taken directly as UTF-8 text.
			text.append(new String(file, "UTF-8"));
		}
		return text.toString();
	}
}
