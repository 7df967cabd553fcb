package com.bravevex.jira.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import org.junit.Test;

import com.bravevex.WebTestBase;

/** What the Jira plugin asks RMsis without a session: its start (for the plugin's cookie cache) and a user's status (menu) */
public class JiraServiceTest extends WebTestBase {

	/**
	 * No session is attached, so both endpoints must answer without a sign-in.
	 */
	@Test
	public void pluginLearnsWhenRMsisStartedAndWhetherAUserIsActive() throws Exception {
		assertTrue(json(get("/jira/getRMsisConfiguration.json")).get("APPLICATION_STARTUP_TIME") instanceof Long);
		// admin is the seeded user and must come back active.
		assertEquals("active", json(get("/jira/isRMsisAccessibleToUser.json").param("userkey", "admin")).get("userstatus"));
	}
}
