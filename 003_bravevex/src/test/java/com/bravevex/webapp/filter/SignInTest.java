package com.bravevex.webapp.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.bravevex.WebTestBase;

public class SignInTest extends WebTestBase {

	@Test
	public void jiraUserSeesTheJiraProjects() throws Exception {
		Map result = api("/apis/getProjects.json");
		assertEquals(result.toString(), false, result.get("hasErrors"));
		assertTrue(result.toString(), result.toString().contains("DEMO"));
	}
}
