/*
 * Drives one project's release endpoints through a single test. It creates and edits releases,
 * exports them with a changed effort unit, and attaches a requirement. It then links, merges and
 * tries a refused delete, and ends with a sync that picks up a version added to the fake Jira.
 * Each step reads the state the earlier steps left, so the order of the statements matters. The
 * two helpers wrap release creation and the name list, and column, from BaselineJobsTest, turns
 * one field of a list of rows into a bracketed string.
 */
package com.bravevex.webapp.controller;

import static com.bravevex.webapp.controller.BaselineJobsTest.column;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.bravevex.FakeJira;
import com.bravevex.WebTestBase;

/** Releases, merging, the release summary and the sync with the Jira project's versions */
public class ReleaseJobsTest extends WebTestBase {

	@Test
	public void releasesMergeSummarySync() throws Exception {
		Long p = project("16103", "RLJ");
		// A name of only a space is refused as blank before any release exists.
		assertEquals("Release name cannot be blank.", api("/apis/saveOrUpdateRelease.json", "projectId", p, "releaseId", 0, "name", " ").get("error"));
		Object a = release(p, "R-A", "2027-01-10"), b = release(p, "R-B", "2027-02-10");
		Map edited = (Map) api("/apis/saveOrUpdateRelease.json", "projectId", p, "releaseId", a, "actualEffort", 5, "plannedEffort", 8).get("projectRelease");
		assertEquals("5.0 8.0", edited.get("actualEffort") + " " + edited.get("plannedEffort"));
		// The unit is HOUR only around the export; the finally puts it back to DAY even when the
		// assertion fails, so the setting does not outlast this block.
		api("/apis/setConfiguration.json", "config", "requirement-effort-unit", "value", "HOUR");
		try {
			List<Map> exported = (List<Map>) mvc.perform(get("/apis/getReleaseListByProjectIdExport.html").param("projectId", "" + p).param("format", "html").session(session))
					.andReturn().getModelAndView().getModel().get("releaseList");
			// Under HOUR the first exported release's planned effort is expected as a man-hours
			// text.
			assertEquals("0.0 man hours", exported.get(0).get("plannedEffort"));
		} finally {
			api("/apis/setConfiguration.json", "config", "requirement-effort-unit", "value", "DAY");
		}
		Object r = ((Map) api("/apis/createRequirement.json", "projectId", p, "text", "Ship it", "isPlanned", true, "level", 0).get("requirement")).get("id");
		// Planning the requirement into R-B is what lets the merge below carry it over to R-A.
		api("/apis/updateRequirementAttribute.json", "projectId", p, "requirementId", r, "projectReleaseId", b);
		assertEquals("[RLJ-R1 {1}]", column((List<Map>) api("/apis/getReleaseSummary.json", "projectId", p, "releaseId", b).get("data"), "requirementKey"));
		api("/apis/linkOrUnlinkReleasesWithRelease.json", "projectId", p, "baseReleaseId", a, "releaseIds", b, "setLinkTo", 1);
		assertEquals("[true]", column((List<Map>) api("/apis/getReleaseWithReleaseLink.json", "projectId", p, "releaseId", a).get("releaseList"), "attached"));

		// A release cannot be merged into itself; the real merge then folds R-B into R-A, leaving
		// R-A alone and holding the requirement.
		assertEquals("Target release must not be from source release(s).", api("/apis/mergeReleases.json", "projectId", p, "releaseIds", a, "targetReleaseId", a).get("error"));
		assertEquals(false, api("/apis/mergeReleases.json", "projectId", p, "releaseIds", b, "targetReleaseId", a).get("hasErrors"));
		assertEquals("[R-A]", releases(p));
		assertEquals("[Ship it]", column((List<Map>) api("/apis/getReleaseSummary.json", "projectId", p, "releaseId", a).get("data"), "requirementSummary"));
		// The delete is refused because the merged requirement now belongs to R-A.
		assertEquals("Release(s) \"R-A\" cannot be deleted, because they are associated with requirements.", api("/apis/deleteReleases.json", "projectId", p, "releaseIds", a).get("error"));

		// The version added to the fake RLJ project is what the sync below brings in as release
		// 3.0, listed before R-A.
		for (Map<String, Object> project : jira.projects) {
			if (project.get("key").equals("RLJ")) {
				((List) project.get("versions")).add(FakeJira.map("externalId", "26103", "name", "3.0", "description", "", "releaseDate", null, "isReleased", false, "isArchived", false));
			}
		}
		assertEquals(false, api("/apis/syncReleases.json", "projectId", p).get("hasErrors"));
		assertEquals("[3.0, R-A]", releases(p));
		assertEquals("releases", mvc.perform(get("/releases.html").param("projectId", "" + p).session(session)).andReturn().getModelAndView().getViewName());
		assertEquals("releaseSummaryTable", mvc.perform(get("/releaseSummary.html").param("projectId", "" + p).session(session)).andReturn().getModelAndView().getViewName());
	}

	private Object release(Long p, String name, String plannedDate) throws Exception {
		// A releaseId of 0 asks for a new release, as the edit above passes an existing id; the
		// new release's id is returned.
		return ((Map) api("/apis/saveOrUpdateRelease.json", "projectId", p, "releaseId", 0, "name", name, "plannedDate", plannedDate).get("projectRelease")).get("id");
	}

	private String releases(Long p) throws Exception {
		// Returns the release names in the list endpoint's order, e.g. [3.0, R-A] after the sync.
		return column((List<Map>) api("/apis/getReleaseListByProjectId.json", "projectId", p).get("releases"), "name");
	}
}
