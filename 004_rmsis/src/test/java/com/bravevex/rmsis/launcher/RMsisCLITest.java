package com.bravevex.rmsis.launcher;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RMsisCLITest {

	/**
	 * Each flag becomes an option with the value true, as main stores a bare --flag; the password
	 * is passed as given.
	 */
	private static int dbcheck(String database, String password, String... flags) {
		Map<String, String> options = new HashMap<String, String>();
		for (String flag : flags) {
			options.put(flag, "true");
		}
		options.put("driver-class", "org.postgresql.Driver");
		options.put("url", "jdbc:postgresql://127.0.0.1:5432/" + database);
		options.put("user", "postgres");
		options.put("pass", password);
		return RMsisCLI.dbcheck(options);
	}

	@Test
	public void dbcheckAnswersZeroOnlyForAConnection() {
		assertEquals(0, dbcheck("postgres", ""));
		assertEquals(1, dbcheck("no_such_rmsis_database", ""));
		// --jira-db: a database without Jira's tables is not Jira's
		assertEquals(1, dbcheck("postgres", "", "jira-db"));
	}
}
