/*
 * Drives the RMsis web endpoints through MockMvc against one project synced from the fake Jira. A
 * one-time setup adds that project and two issues, syncs them, and creates two requirements and
 * one test case, keeping their ids in static fields. Each test then links, lists, exports,
 * comments, attaches or mails through those shared entities. It reads results from the JSON maps
 * that api returns, or from raw responses through file, so links one test makes are still present
 * for the tests that run after it.
 */
package com.bravevex.webapp.controller;

import static com.bravevex.FakeJira.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

import com.bravevex.TestDatabase;
import com.bravevex.WebTestBase;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.service.ArtifactManager;
import com.bravevex.rmsis.util.MailUtility;

/** Jira artifacts, traceability, comments and attachments, on two issues a sync brings from Jira. */
public class TraceabilityJobsTest extends WebTestBase {

	/**
	 * Ids of the synced project, the two requirements, the test case and the two artifacts. They
	 * are static so they outlive the instance JUnit creates for each test, and a non-null pid
	 * marks the setup as done.
	 */
	private static Long pid, r1, r2, t1, a1, a2;

	@Before
	public void syncedProject() throws Exception {
		// This runs before every test but seeds and syncs only once; later tests reuse the same
		// project and any links earlier tests left.
		if (pid != null) {
			return;
		}
		// Jira project 10313 with key TRC and a single issue type; adding its id to admin's
		// projects list ties it to the user who signs in below.
		jira.projects.add(map("id", "10313", "name", "Trace", "key", "TRC", "lead", "admin", "description", "",
				"issueTypes", Arrays.asList(map("externalId", "1", "name", "Bug", "description", "")), "versions", new ArrayList<Object>(),
				"users", Arrays.asList("admin")));
		((List) jira.users.get("admin").get("projects")).add("10313");
		// Two issues, ids 31301 and 31302 with keys TRC-1 and TRC-2, both in project 10313 and
		// with no fix versions.
		for (String n : new String[] { "1", "2" }) {
			jira.issues.add(map("id", "3130" + n, "issuekey", "TRC-" + n, "summary", "Issue " + n, "projectid", "10313", "issuetypeid", "1",
					"priorityid", "3", "statusid", "1", "reporter", "admin", "assignee", "admin", "fixversionids", new ArrayList<Object>()));
		}
		session = signIn("admin-key");
		// RMsis assigns its own project id, so the project is looked up by the key TRC among the
		// projects the signed-in user gets.
		for (Map p : (List<Map>) api("/apis/getProjects.json").get("projectList")) {
			if ("TRC".equals(p.get("key"))) {
				pid = id(p);
			}
		}
		syncArtifacts(pid, 2);
		r1 = id((Map) api("/apis/createRequirement.json", "projectId", pid, "text", "Log in", "isPlanned", true, "level", 0).get("requirement"));
		// prevRequirementId places Export after Log in; the tests later see the two as TRC-R1 and
		// TRC-R2, and the test case below as TRC-T1.
		r2 = id((Map) api("/apis/createRequirement.json", "projectId", pid, "text", "Export", "isPlanned", true, "level", 0, "prevRequirementId", r1).get("requirement"));
		t1 = id((Map) api("/apis/saveOrUpdateTestCase.json", "projectId", pid, "testCaseId", 0, "summary", "Log in works", "prevTestCaseId", 0, "nextTestCaseId", 0).get("testCase"));
		// With exactly the two synced issues listed, anything that is not TRC-1 is TRC-2.
		for (Map a : (List<Map>) api("/getArtifactsByProjectId.json", "projectId", pid).get("artifactList")) {
			if ("TRC-1".equals(a.get("artifactKey"))) {
				a1 = id(a);
			} else {
				a2 = id(a);
			}
		}
	}

	/**
	 * JSON numbers may come back as Integer or Long; longValue gives a Long that compares equal to
	 * the stored ids.
	 */
	private static Long id(Map map) {
		return ((Number) map.get("id")).longValue();
	}

	/**
	 * Raw response for downloads and exports, sent in the signed-in session and always carrying
	 * the project id.
	 */
	private MockHttpServletResponse file(String url, Object... params) throws Exception {
		return mvc.perform(get(url).session(session).param("projectId", pid.toString()).params(form(params))).andReturn().getResponse();
	}

	/**
	 * Pairs up alternating names and values, e.g. ("format", "pdf") becomes format=pdf.
	 * String.valueOf turns Long ids into text, and an odd count of arguments ends in
	 * ArrayIndexOutOfBoundsException.
	 */
	private static org.springframework.util.MultiValueMap<String, String> form(Object... params) {
		org.springframework.util.LinkedMultiValueMap<String, String> map = new org.springframework.util.LinkedMultiValueMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.add((String) params[i], String.valueOf(params[i + 1]));
		}
		return map;
	}

	/**
	 * Renders a page and checks its view name, that the model has no error and that the model
	 * carries this project's id.
	 */
	private void assertPage(String view, String url) throws Exception {
		org.springframework.web.servlet.ModelAndView page = mvc.perform(get(url).param("projectId", pid.toString()).session(session)).andReturn().getModelAndView();
		assertEquals(view, page.getViewName());
		assertEquals(null, page.getModel().get("error"));
		assertEquals(pid, page.getModel().get("projectId"));
	}

	@Test
	public void artifactsFromJiraAreListedLinkedAndExported() throws Exception {
		Map list = api("/getArtifactsByProjectId.json", "projectId", pid);
		assertEquals(2, list.get("totalRecords"));
		assertTrue(list.toString(), list.toString().contains("summary=Issue 2"));

		// Each quick link answers with the ids it linked; the requirement key and the test case
		// key each resolve to exactly one entity.
		assertEquals(Arrays.asList(r1), api("/quickLinkToArtifact.json", "projectId", pid, "artifactId", a1, "type", "requirement", "value", "TRC-R1 {1}").get("ids"));
		assertEquals(Arrays.asList(t1), api("/quickLinkToArtifact.json", "projectId", pid, "artifactId", a1, "type", "testcase", "value", "TRC-T1 {1}").get("ids"));
		// A comma-separated list links both artifacts to r1, and the ids come back in the order of
		// the keys.
		assertEquals(Arrays.asList(a1, a2), api("/quickLinkToRequirement.json", "projectId", pid, "id", r1, "type", "artifact", "value", "TRC-1, TRC-2").get("ids"));
		Map artifact = (Map) api("/getArtifactWithRequirementsAndTestCases.json", "projectId", pid, "artifactId", a1).get("artifact");
		assertTrue(artifact.toString(), artifact.get("requirements").toString().contains("TRC-R1") && artifact.get("testcases").toString().contains("TRC-T1"));

		// 31301 is the Jira id of TRC-1; the page for that issue lists r1, linked to a1 above.
		MvcResult page = mvc.perform(get("/linkRequirements.html").param("issueId", "31301").session(session)).andReturn();
		assertEquals("linkEntities", page.getModelAndView().getViewName());
		assertEquals(Arrays.asList(r1), page.getModelAndView().getModel().get("requirementIds"));
		assertPage("artifactTable", "/artifacts.html");
		// A PDF export is recognised by its leading %PDF header.
		assertTrue(file("/getArtifactsByProjectIdExport.html", "format", "pdf").getContentAsString().startsWith("%PDF"));

		assertEquals("Invalid values provided for linking", api("/quickLinkToArtifact.json", "projectId", pid, "artifactId", a1, "type", "requirement", "value", " ").get("error"));
	}

	@Test
	public void aDuplicateIssueIsFoundAndRemoved() throws Exception {
		// A second artifact with the same external id and key as TRC-2, saved through the manager
		// instead of arriving by sync.
		Artifact copy = new Artifact();
		copy.setExternalId("31302");
		copy.setArtifactKey("TRC-2");
		copy.setSummary("Issue 2");
		copy.setUniqueKey(1L); // as an older schema, without the unique key, let the sync leave it
		((ArtifactManager) wac.getBean("artifactManager")).save(copy);
		// The duplicate search reports external id 31302 until the removal runs, and no longer
		// does after it.
		assertTrue(api("/apis/issue/findDuplicate.json").toString().contains("externalId=31302"));
		api("/apis/issue/removeDuplicate.json");
		assertFalse(api("/apis/issue/findDuplicate.json").toString().contains("externalId=31302"));
		// The synced artifact a2 itself is still served, without an isDeleted entry.
		assertEquals(false, api("/getArtifact.json", "projectId", pid, "artifactId", a2).containsKey("isDeleted"));
	}

	@Test
	public void traceabilityTableShowsTheLinksAndExportsThem() throws Exception {
		// Links a2 to r2 so that both keys appear in the table, the CSV and PDF exports and the
		// tree below.
		assertEquals(false, api("/linkArtifactToRequirement.json", "projectId", pid, "artifactId", a2, "requirementId", r2).get("hasErrors"));
		assertPage("traceabilityTable", "/traceability.html");
		String table = api("/getTraceabilityByProjectId.json", "projectId", pid, "offset", 0, "rowPerPage", 10).toString();
		assertTrue(table, table.contains("TRC-R2") && table.contains("TRC-2"));
		String csv = file("/getTraceabilityByProjectId.csv").getContentAsString();
		assertTrue(csv, csv.contains("TRC-R2") && csv.contains("TRC-2"));
		assertTrue(file("/getTraceabilityByProjectIdExport.html", "format", "pdf").getContentAsString().startsWith("%PDF"));
		// The tree plotted from the artifact key TRC-2 reaches the requirement linked to it.
		assertTrue(api("/plotTreeByKey.json", "key", "TRC-2").toString().contains("TRC-R2"));

		// After unlinking, r2 has no artifacts again, so the other tests find it unlinked.
		assertEquals(false, api("/unlinkArtifactFromRequirement.json", "projectId", pid, "artifactId", a2, "requirementId", r2).get("hasErrors"));
		assertEquals(0, api("/getArtifactsByRequirementId.json", "projectId", pid, "requirementId", r2).get("totalRecords"));
		assertEquals("Invalid key provided to render tree", api("/plotTreeByKey.json", "key", "nothing").get("error"));
	}

	@Test
	public void commentsAndAttachmentsOnARequirement() throws Exception {
		MvcResult added = mvc.perform(get("/addRequirementComment.html").session(session).params(form("projectId", pid, "requirementId", r1, "comment", "First"))).andReturn();
		assertEquals("/requirement.html?id=" + r1, added.getResponse().getRedirectedUrl());
		// The JSON call answers with the newest comment's text and the list of comments, whose
		// first entry is deleted next.
		Map saved = api("/apis/saveOrUpdateComment.json", "projectId", pid, "entityId", r1, "entityType", "REQUIREMENT", "replyToId", 0, "comment", "Second");
		assertEquals("Second", saved.get("latestComment"));
		Long first = id(((List<Map>) saved.get("comments")).get(0));
		Map deleted = api("/apis/deleteComment.json", "projectId", pid, "entityId", r1, "entityType", "REQUIREMENT", "commentId", first);
		assertTrue(deleted.toString(), deleted.toString().contains("This comment has been deleted by admin."));
		assertEquals("Comment text cannot be left blank.", api("/apis/saveOrUpdateComment.json", "projectId", pid, "entityId", r1,
				"entityType", "REQUIREMENT", "replyToId", 0, "comment", " ").get("error"));

		byte[] bytes = "The spec\n".getBytes("UTF-8");
		// Multipart upload of spec.txt; the entity type is lower case here, while the other
		// attachment calls pass REQUIREMENT.
		Map attached = (Map) json(fileUpload("/apis/attachDocument.json").file(new MockMultipartFile("file", "spec.txt", "text/plain", bytes))
				.params(form("projectId", pid, "entityId", r1, "entityType", "requirement")).session(session));
		Long attachmentId = id((Map) attached.get("attachment"));
		// The download returns exactly the uploaded bytes and names the file in
		// Content-Disposition.
		MockHttpServletResponse download = file("/apis/getAttachment.json", "entityType", "requirement", "entityId", r1, "attachmentId", attachmentId);
		assertArrayEquals(bytes, download.getContentAsByteArray());
		assertTrue(download.getHeader("Content-Disposition").contains("spec.txt"));
		assertEquals(false, api("/apis/removeAttachment.json", "projectId", pid, "entityId", r1, "entityType", "REQUIREMENT", "attachmentId", attachmentId).get("hasErrors"));
		// Once removed, the same attachment id is reported as not found.
		assertEquals("Attachment not found.", api("/apis/getAttachment.json", "projectId", pid, "entityType", "REQUIREMENT", "entityId", r1, "attachmentId", attachmentId).get("error"));
	}

	@Test
	public void aCommentIsMailedToTheProjectManager() throws Exception {
		// Turns on mail for requirement change events; the finally block turns it off again,
		// because the setting outlives this test.
		api("/apis/setConfiguration.json", "config", "req-attr-change-events", "value", true);
		try {
			MailUtility mailer = MailUtility.get(wac.getServletContext());
			// the mailer's thread has checked the mail server and waits for change items
			for (int i = 0; i < 100 && mailer.getState() != Thread.State.TIMED_WAITING; i++) {
				Thread.sleep(100);
			}
			api("/apis/saveOrUpdateComment.json", "projectId", pid, "entityId", r2, "entityType", "REQUIREMENT", "replyToId", 0, "comment", "Mail me");
			// what the mailer's thread does with its queue every five minutes
			Field queue = MailUtility.class.getDeclaredField("cis");
			queue.setAccessible(true);
			Method process = MailUtility.class.getDeclaredMethod("processChangeItems", List.class);
			process.setAccessible(true);
			process.invoke(mailer, new ArrayList((List) queue.get(mailer)));
			// The newest message in the test mail server is the one just sent to admin's address.
			MimeMessage[] mails = TestDatabase.mail.getReceivedMessages();
			assertEquals("[RMsis] TRC-R2 {1} - Export", mails[mails.length - 1].getSubject());
			assertEquals("admin@example.com", mails[mails.length - 1].getAllRecipients()[0].toString());
			// Body part 1 of the multipart mail holds the HTML text.
			String html = (String) ((MimeMultipart) mails[mails.length - 1].getContent()).getBodyPart(1).getContent();
			assertTrue(html, html.contains("commented on Requirement TRC-R2 {1}") && html.contains("<p>Mail me</p>"));
		} finally {
			api("/apis/setConfiguration.json", "config", "req-attr-change-events", "value", false);
		}
	}

	@Test
	public void linkRules() throws Exception {
		Long unplanned = id((Map) api("/apis/createRequirement.json", "projectId", pid, "text", "Later", "isPlanned", false).get("requirement"));
		assertEquals("Requirement must be planned.", api("/linkArtifactToRequirement.json", "projectId", pid, "artifactId", a1, "requirementId", unplanned).get("error"));
		// Linking the same pair twice must still leave a single link.
		api("/linkArtifactToRequirement.json", "projectId", pid, "artifactId", a2, "requirementId", r1);
		api("/linkArtifactToRequirement.json", "projectId", pid, "artifactId", a2, "requirementId", r1);
		// Counts occurrences by splitting: n occurrences give n + 1 pieces, so one link splits the
		// text in two and 2 - 1 = 1.
		assertEquals(1, api("/apis/getRequirementLinks.json", "projectId", pid, "view", "ARTIFACT").toString().split("linkedKey=TRC-2,").length - 1);
		assertEquals("Nothing linked", api("/quickLinkToRequirement.json", "projectId", pid, "id", r1, "type", "testcase", "value", "TRC-T1").get("error"));
		// Attachments accept only some entity types; release is refused.
		assertEquals("Entity name not supported.", json(fileUpload("/apis/attachDocument.json").file(new MockMultipartFile("file", "a.txt", "text/plain", new byte[] { 1 }))
				.params(form("projectId", pid, "entityId", r1, "entityType", "release")).session(session)).get("error"));
	}
}
