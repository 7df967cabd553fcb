/*
 * Runs the installer's upgrade, snapshots the row count of every public base table except the
 * changelog tables, then requests the database page and checks that no count changed. It then
 * checks that each seed table holds no duplicates on its natural key columns.
 */
package com.bravevex.webapp.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.bravevex.WebTestBase;

public class PredefinedDataTest extends WebTestBase {

	@Test
	public void predefinedDataIsThereOnceAndASecondRunAddsNothing() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(wac.getBean(DataSource.class));
		wac.getBean(InstallerController.class).upgradeRMsis();
		Map<String, Integer> rows = rows(jdbc);
		assertEquals(false, json(get("/database.html")).get("hasErrors"));
		assertEquals(rows, rows(jdbc));
		// Each entry is "table:columns". Grouping by those columns with count above one lists
		// duplicate keys, so zero groups means each key appears once.
		String[] keys = { "role:name, resource_type_id, organization_id", "role_operation:role_id, operation_id, organization_id",
				"rmsis_config:name", "entity_type:name", "field_type:name", "test_case_status:name", "release_status:name",
				"attachment_type:name", "resource_type:name", "status_compute_rule:sort_number, project_id" };
		for (String key : keys) {
			String[] tc = key.split(":");
			assertEquals(key, 0, jdbc.queryForList("select count(*) from " + tc[0] + " group by " + tc[1] + " having count(*) > 1").size());
		}
	}

	private Map<String, Integer> rows(JdbcTemplate jdbc) {
		Map<String, Integer> rows = new TreeMap<String, Integer>();
		// The TreeMap keeps table names sorted, so a failed comparison prints both snapshots in
		// the same order.
		for (String table : jdbc.queryForList("select table_name from information_schema.tables where table_schema = 'public'"
				+ " and table_type = 'BASE TABLE' and table_name not like 'databasechangelog%'", String.class)) {
			rows.put(table, jdbc.queryForObject("select count(*) from " + table, Integer.class));
		}
		return rows;
	}
}
