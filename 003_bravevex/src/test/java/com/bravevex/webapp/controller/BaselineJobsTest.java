/*
 * Drives baseline features end to end through the web endpoints: marking requirements; creating,
 * committing, linking, renaming, deleting and restoring baselines; comparing two baselines as JSON
 * and CSV; and attaching baselines to a release. Each test creates its own project and stores the
 * id in p. Every helper reads p, so it must be set before any helper call. Requirements are
 * chained through prevRequirementId. baseline() marks the given requirements and then creates the
 * baseline.
 */
package com.bravevex.webapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.bravevex.WebTestBase;

/** Baselines and their comparison, each test in a project of its own */
public class BaselineJobsTest extends WebTestBase {

	/**
	 * Project id of the running test, set at the start of each test.
	 */
	private Long p;

	@Test
	public void baselineChangeCompare() throws Exception {
		p = project("16101", "BLJ");
		Object r1 = requirement("First", null), r2 = requirement("Second", r1);
		api("/apis/markForBaseline.json", "projectId", p, "requirementIds", r1);
		// Only r1 is marked here; a name made of one space must still count as blank, so no
		// baseline is created.
		assertEquals("Baseline name cannot be left blank.", api("/apis/createBaseline.json", "projectId", p, "name", " ").get("error"));
		Object bl1 = baseline("BL1", r1, r2);
		// createVersions returns versionMap keyed by the old requirement id; the new version's id
		// is the one edited next and placed in BL2.
		Object v2 = ((Map) ((Map) api("/apis/createVersions.json", "projectId", p, "requirementIds", r1, "operation", "version").get("versionMap")).get(r1)).get("id");
		api("/apis/updateRequirementAttribute.json", "projectId", p, "requirementId", v2, "text", "First changed");
		Object bl2 = baseline("BL2", v2, r2);
		// With only changed fields, BL1 holds version 1 of R1 and BL2 holds version 2 with the
		// edited summary, so exactly these two rows differ. R2 sits unchanged in both baselines
		// and does not appear.
		assertEquals("[{requirementKey=BLJ-R1, attribute=Version, firstBl=1, secondBl=2, isChanged=true}, "
				+ "{requirementKey=BLJ-R1, attribute=Summary, firstBl=First, secondBl=First changed, isChanged=true}]",
				api("/getBaselineDiff.json", "projectId", p, "first-bl", bl1, "second-bl", bl2, "onlyChangedFields", true).get("baselineDiffData").toString());
		String csv = mvc.perform(get("/exportBaselineDiffReport.csv").param("projectId", "" + p).param("first-bl", "" + bl1).param("second-bl", "" + bl2)
				.param("onlyChangedFields", "true").session(session)).andReturn().getResponse().getContentAsString();
		// The CSV export ends with the same two rows, quoted, without the isChanged column.
		assertTrue(csv, csv.endsWith("\"BLJ-R1\",\"Version\",\"1\",\"2\"\n\"BLJ-R1\",\"Summary\",\"First\",\"First changed\"\n"));
		assertEquals("baselineDiff", mvc.perform(get("/baselineDifference.html").param("projectId", "" + p).session(session)).andReturn().getModelAndView().getViewName());

		// A first commit succeeds and a second is refused; uncommit then reverses the first.
		assertEquals(false, api("/apis/commitBaseline.json", "baselineId", bl1).get("hasErrors"));
		assertEquals("Baseline already committed", api("/apis/commitBaseline.json", "baselineId", bl1).get("error"));
		assertEquals(false, api("/apis/uncommitBaseline.json", "baselineId", bl1).get("hasErrors"));
		// Baseline id 0 is rejected before anything is unlinked.
		assertEquals("Invalid baseline ID", api("/apis/unlinkFromBaseline.json", "projectId", p, "requirementIds", r2, "baselineId", 0).get("error"));
		assertEquals(false, api("/apis/unlinkFromBaseline.json", "projectId", p, "requirementIds", r2, "baselineId", bl2).get("hasErrors"));
		// After r2 is unlinked from BL2, the full diff has one row where Second exists in BL1
		// only.
		assertEquals(1, diff(bl1, bl2, false).stream().filter(row -> "Second".equals(row.get("firstBl")) && row.get("secondBl") == null).count());
		// Linking r2 back to BL2 reports it among commitRequirements.
		assertEquals("[" + r2 + "]", api("/apis/linkToBaselineFILTERED.json", "projectId", p, "selected", r2, "baselineId", bl2).get("commitRequirements").toString());
		assertEquals(false, api("/apis/updateBaseline.json", "projectId", p, "baselineId", bl2, "name", "BL2b").get("hasErrors"));
		// Delete and undelete are seen through the list filtered by the 'deleted' preference,
		// which shows BL2 under its new name BL2b.
		api("/apis/deleteBaselines.json", "projectId", p, "baselineIds", bl2);
		assertEquals("[BL2b]", deletedBaselines());
		api("/apis/undeleteBaselines.json", "projectId", p, "baselineIds", bl2);
		assertEquals("[]", deletedBaselines());
		Object release = ((Map) api("/apis/saveOrUpdateRelease.json", "projectId", p, "releaseId", 0, "name", "1.1").get("projectRelease")).get("id");
		api("/apis/linkOrUnlinkBaselinesWithRelease.json", "projectId", p, "baseReleaseId", release, "baselineIds", bl1, "setLinkTo", 1);
		// Only BL1 is linked to the new release, so one entry shows attached true; the order of
		// the expected string is the listing's own.
		assertEquals("[false, true]", column((List<Map>) api("/apis/getBaselineWithReleaseLink.json", "projectId", p, "releaseId", release).get("baselineList"), "attached"));
	}

	/** the comparison pairs the versions of a requirement by its key; one only in one baseline is a change of every attribute */
	@Test
	public void addedRequirementAndUnchangedFields() throws Exception {
		p = project("16102", "BLD");
		Object r1 = requirement("Kept", null);
		// BL1 holds only r1; r2 is created after it.
		Object bl1 = baseline("Before", r1);
		Object r2 = requirement("Added", r1);
		// r1 is marked again so that BL2 holds both r1 and r2.
		api("/apis/markForBaseline.json", "projectId", p, "requirementIds", r1);
		Object bl2 = baseline("After", r2);
		// The full diff is checked: every row for BLD-R1 is unchanged, since r1 was not edited
		// between the baselines.
		assertTrue(diff(bl1, bl2, false).stream().filter(row -> row.get("requirementKey").equals("BLD-R1")).noneMatch(row -> (Boolean) row.get("isChanged")));
		List<Map> changed = diff(bl1, bl2, true);
		// With only changes, the first two rows for the new requirement are its version 1 and its
		// summary. firstBl is null on every row because it was absent from BL1.
		assertEquals("[1, Added]", column(changed.subList(0, 2), "secondBl"));
		assertTrue(changed.stream().allMatch(row -> row.get("requirementKey").equals("BLD-R2") && row.get("firstBl") == null));
		// The preview of BL1, with everything selected, lists only Kept.
		assertEquals("[Kept]", column((List<Map>) api("/apis/getBaselinePreviewRequirements.json", "projectId", p, "isAllSelected", true, "baselineId", bl1).get("requirementList"), "text"));
		// Asking this export for pdf is refused with an error that names the format.
		assertEquals("Format \"pdf\" not supported.", api("/exportBaselineDiffReport.csv", "projectId", p, "first-bl", bl1, "second-bl", bl2, "format", "pdf").get("error"));
	}

	/**
	 * Creates a planned top-level requirement, placed after previous when one is given, and
	 * returns its id.
	 */
	private Object requirement(String text, Object previous) throws Exception {
		Map result = previous == null ? api("/apis/createRequirement.json", "projectId", p, "text", text, "isPlanned", true, "level", 0)
				: api("/apis/createRequirement.json", "projectId", p, "text", text, "isPlanned", true, "level", 0, "prevRequirementId", previous);
		return ((Map) result.get("requirement")).get("id");
	}

	/**
	 * Marks each requirement in turn, then creates the baseline from what is marked, and returns
	 * the new id.
	 */
	private Object baseline(String name, Object... requirements) throws Exception {
		for (Object id : requirements) {
			api("/apis/markForBaseline.json", "projectId", p, "requirementIds", id);
		}
		return ((Map) api("/apis/createBaseline.json", "projectId", p, "name", name).get("baseline")).get("id");
	}

	/**
	 * Raw diff rows; the tests rely on onlyChanged true keeping only rows whose isChanged is true.
	 */
	private List<Map> diff(Object first, Object second, boolean onlyChanged) throws Exception {
		return (List<Map>) api("/getBaselineDiff.json", "projectId", p, "first-bl", first, "second-bl", second, "onlyChangedFields", onlyChanged).get("baselineDiffData");
	}

	/**
	 * Names of this project's deleted baselines, as a bracketed list.
	 */
	private String deletedBaselines() throws Exception {
		return column((List<Map>) api("/apis/getBaselineListByProjectId.json", "projectId", p, "preference", "deleted").get("baselineList"), "name");
	}

	/**
	 * Joins one key of each row in List.toString style. For example, rows with names BL1 and BL2
	 * give "[BL1, BL2]", and an empty list gives "[]". ReportingJobsTest also uses it.
	 */
	static String column(List<Map> rows, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map row : rows) {
			sb.append(sb.length() == 0 ? "" : ", ").append(row.get(key));
		}
		return "[" + sb + "]";
	}
}
