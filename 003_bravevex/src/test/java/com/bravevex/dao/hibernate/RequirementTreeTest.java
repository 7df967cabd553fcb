/*
 * Builds a planned requirement tree in a fresh TREE project through the createRequirement, indent,
 * outdent, commit and version handlers. It then checks the result with the requirement DAO's
 * ordering and with direct SQL on the requirement and requirement_hierarchy tables. create places
 * each requirement after a previous one at a given level. order hands ids to the DAO in scrambled
 * order, so only the DAO decides the sequence.
 */
package com.bravevex.dao.hibernate;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.bravevex.WebTestBase;
import com.bravevex.dao.RequirementDao;
import com.bravevex.rmsis.hierarchy.ParentChild;

/** The planned requirement tree order and the version numbers, through the handlers and the requirement DAO. */
public class RequirementTreeTest extends WebTestBase {

	private JdbcTemplate jdbc;

	@Test
	public void insertIndentOutdentKeepTheTreeOrderAndVersionsAreNumberedPerBranch() throws Exception {
		jdbc = new JdbcTemplate(wac.getBean(DataSource.class));
		Long p = project("14101", "TREE");

		Long a = create(p, null, 0), b = create(p, a, 0), c = create(p, b, 0);
		assertEquals(false, api("/apis/indentRequirements.json", "projectId", p, "requirementIds", b).get("hasErrors"));
		Long d = create(p, b, 1), e = create(p, d, 0), f = create(p, null, 0);
		// Level 2 right after f is refused, with the level named in the message, and no
		// requirement is made.
		assertEquals("Requirement cannot be inserted at this level (2).", api("/apis/createRequirement.json", "projectId", p,
				"prevRequirementId", f, "isPlanned", true, "level", 2).get("error"));
		Long g = create(p, a, 1);
		// g is the seventh requirement made (a to g), so its key is R7; the refused creation used
		// no number.
		assertEquals("TREE-R7", jdbc.queryForObject("select requirement_key from requirement where id = ?", String.class, g));
		assertEquals(Arrays.asList(f, a, g, b, d, e, c), order(f, a, b, d, e, c, g));
		assertEquals(a, parent(d));

		assertEquals(false, api("/apis/outdentRequirements.json", "projectId", p, "requirementIds", b).get("hasErrors"));
		// Outdenting b leaves the flat order as it was but moves b to the top level and puts d
		// under it.
		assertEquals(Arrays.asList(f, a, g, b, d, e, c), order(f, a, b, d, e, c, g));
		assertEquals(null, parent(b));
		assertEquals(b, parent(d));

		// c is still uncommitted, so versioning it fails; this is why version commits first.
		assertEquals(true, ((String) api("/apis/createVersions.json", "projectId", p, "requirementIds", c, "operation", "version")
				.get("error")).startsWith("Create version is only allowed for committed requirements."));
		Long c2 = version(p, c), c3 = version(p, c);
		assertEquals("[1, 1, 1, false]", numbers(c));
		assertEquals("[2, 1, 2, false]", numbers(c2));
		// Columns come in select order; c3, the last one made, is the only latest one, and
		// sequential_version counts 1, 2, 3 in order of creation.
		assertEquals("[1, 2, 3, true]", numbers(c3));
		assertEquals(Arrays.asList(f, a, g, b, d, e, c, c2, c3), order(c3, f, a, b, c2, d, e, c, g));
	}

	private Long create(Long projectId, Long prevRequirementId, int level) throws Exception {
		// An empty prevRequirementId sends no previous requirement.
		Map result = api("/apis/createRequirement.json", "projectId", projectId, "text", "R", "prevRequirementId",
				prevRequirementId == null ? "" : prevRequirementId, "isPlanned", true, "level", level);
		assertEquals(result.toString(), false, result.get("hasErrors"));
		return ((Number) ((Map) result.get("requirement")).get("id")).longValue();
	}

	/** commits the requirement and makes a new version of it */
	private Long version(Long projectId, Long id) throws Exception {
		api("/apis/commitVersions.json", "projectId", projectId, "requirementIds", id);
		Map result = api("/apis/createVersions.json", "projectId", projectId, "requirementIds", id, "operation", "version");
		assertEquals(result.toString(), false, result.get("hasErrors"));
		// oldNewIdMap maps the versioned id to the new version's id.
		return ((Number) ((Map) result.get("oldNewIdMap")).get(id)).longValue();
	}

	private String numbers(Long id) {
		return jdbc.queryForMap("select version_number, branch_number, sequential_version, is_latest from requirement where id = ?", id)
				.values().toString();
	}

	private Long parent(Long id) {
		// Yields null when the hierarchy row has no parent, as for top-level requirements.
		return jdbc.queryForObject("select rh.parent_id from requirement r join requirement_hierarchy rh on rh.id = r.requirement_hierarchy_id"
				+ " where r.id = ?", Long.class, id);
	}

	private List<Long> order(Long... ids) {
		List<Long> order = new ArrayList<Long>();
		for (ParentChild pc : wac.getBean(RequirementDao.class).getOrderedParentChildHierarchy(Arrays.asList(ids))) {
			order.add(pc.getId());
		}
		return order;
	}
}
