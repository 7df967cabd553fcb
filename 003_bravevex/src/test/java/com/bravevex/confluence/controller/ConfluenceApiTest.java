/*
 * Exercises the confluence endpoints with the parameters the plugin sends, in the administrator's
 * session from WebTestBase. The first test shows that without a licence the guarded handlers
 * answer the licence error, while the page list just comes back empty. The second test does the
 * guarded work directly: inside signedIn it calls the requirement manager and the controller's
 * private getFilteredContent. It then checks the outcome through the unguarded confluence
 * endpoints and the matching apis handlers.
 */
package com.bravevex.confluence.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.bravevex.Util;
import com.bravevex.WebTestBase;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;

/** confluence/*.json as the plugin's RequirementManagerImpl calls them; with no licence, preCheck answers for the handlers it guards */
public class ConfluenceApiTest extends WebTestBase {

	/**
	 * Adds the administrator's session, the Jira key that FakeJira maps to admin, and the version
	 * range and flags that each plugin call carries.
	 */
	private MockHttpServletRequestBuilder plugin(MockHttpServletRequestBuilder request) {
		return request.session(session).param("key", "admin-key").param("pluginVersion", "1.0").param("rmsisStartVersion", "1.0")
				.param("rmsisEndVersion", "99.0").param("systemCode", "x").param("confluence", "true");
	}

	@Test
	public void withoutALicenceTheGuardedHandlersAnswerTheLicenceError() throws Exception {
		Map created = json(plugin(post("/confluence/createRequirement.json")).param("projectKey", "DEMO").param("summary", "From a page").param("description", "").param("pageId", "7001"));
		assertEquals(true, created.get("hasErrors"));
		assertEquals("License key is not valid.", created.get("error"));
		// The page list is not turned into an error; it answers an empty list.
		assertEquals("[]", json(plugin(get("/confluence/getRequirementListByPageIds.json")).param("pageIds", "7001")).get("requirementList").toString());
		assertEquals("License key is not valid.", json(plugin(get("/confluence/getRequirementByKey.json")).param("requirementKey", "DEMO-R1")).get("error"));
		assertEquals("License key is not valid.",
				json(plugin(get("/confluence/getFilteredData.json")).param("projectKey", "DEMO").param("filterName", "f").param("tableName", "RELEASES_TABLE")).get("error"));
	}

	@Test
	public void behindTheGateAPageGetsRequirementsAndFilteredData() throws Exception {
		// DEMO is the project FakeJira seeds and the sign-in brought over.
		final Long projectId = wac.getBean(ProjectManager.class).getIdByProjectKey("DEMO");
		// Asks for the project's release list, searching 1.0, before the filter is saved; the
		// filtered data checked below must contain release 1.0.
		api("/apis/getReleaseListByProjectId.json", "projectId", projectId, "search", "1.0");
		// The nanoTime suffix keeps the name from matching any filter saved earlier in the same
		// database.
		final String name = "Jira versions " + System.nanoTime();
		// namedFilterId 0 saves a new filter, and its single visible column RELEASE_NAME is what
		// the columns check below reads as [Name].
		api("/apis/saveOrUpdateNamedFilter.json", "projectId", projectId, "namedFilterId", 0, "name", name, "description", "", "tableName", "RELEASES_TABLE", "isPublic", true,
				"visibleColumns", "RELEASE_NAME");
		Map data = signedIn(() -> {
			// createRequirement and getFilteredData after their preCheck
			Long userId = wac.getBean(SecurityHelper.class).getUserId();
			wac.getBean(RequirementManager.class).createRequirementAndLinkToPage(userId, projectId, "From a page", "on page 7002", 7002L);
			NamedFilter nf = (NamedFilter) wac.getBean(NamedFilterManager.class).getByProjectIdAndName(projectId, name, "RELEASES_TABLE");
			// getFilteredContent is private, so it is invoked by reflection on the target behind
			// any Spring proxy, with the organization id the sign-in left in the session.
			return ReflectionTestUtils.invokeMethod(AopTestUtils.getUltimateTargetObject(wac.getBean(ConfluenceServiceController.class)), "getFilteredContent",
					session.getAttribute("organizationId"), wac.getBean(ProjectManager.class).get(projectId), "RELEASES_TABLE", nf, Util.convertToMap(nf.getFilter().getFilterQuery()),
					new MockHttpServletRequest());
		});
		assertEquals("[Name]", data.get("columns").toString());
		assertTrue(data.toString(), data.get("data").toString().contains("Name=1.0") && !data.get("data").toString().contains("GraphQL"));

		// Two page ids are requested; only 7002 has a linked requirement, so exactly one comes
		// back.
		List<Map> linked = (List<Map>) json(plugin(get("/confluence/getRequirementListByPageIds.json")).param("pageIds", "7002").param("pageIds", "7003")).get("requirementList");
		assertEquals(1, linked.size());
		assertEquals("From a page", linked.get(0).get("text"));
		Object key = linked.get(0).get("requirementKey");
		// getRequirementByKey after its preCheck is ServiceController's
		assertEquals("on page 7002", ((Map) api("/apis/getRequirementByKey.json", "requirementKey", key).get("requirement")).get("description"));
		// An unknown key answers an error message instead of a requirement.
		assertEquals("Invalid arguments requirement key.", api("/apis/getRequirementByKey.json", "requirementKey", "DEMO-R999999").get("error"));

		// After the requirement is unlinked from 7002, the page list is empty again.
		assertEquals(false, json(plugin(post("/confluence/unlinkRequirementFromPage.json")).param("requirementId", linked.get(0).get("id").toString()).param("pageId", "7002")).get("hasErrors"));
		assertEquals("[]", json(plugin(get("/confluence/getRequirementListByPageIds.json")).param("pageIds", "7002")).get("requirementList").toString());

		// Projects are listed only for the serverId that FakeJira sends; any other id answers an
		// error.
		assertTrue(json(plugin(post("/confluence/getProjects.json")).param("serverId", jira.serverId)).get("projectList").toString().contains("Demo"));
		assertEquals("Invalid JIRA server id..", json(plugin(post("/confluence/getProjects.json")).param("serverId", "unknown")).get("error"));
	}

	/** runs work as the signed-in administrator's request would: his security context, his session, one transaction */
	private <T> T signedIn(Work<T> work) throws Exception {
		// The request shares the admin session, so the request context resolves as in a real call;
		// the security context is the one Spring Security stored in that session at sign-in.
		MockHttpServletRequest request = new MockHttpServletRequest(wac.getServletContext());
		request.setSession(session);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		SecurityContextHolder.setContext((SecurityContext) session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY));
		try {
			// Checked exceptions are wrapped because the callback cannot throw them; the resulting
			// runtime exception makes TransactionTemplate roll back.
			return new TransactionTemplate(wac.getBean(PlatformTransactionManager.class)).execute(status -> {
				try {
					return work.run();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} finally {
			// Clearing both holders keeps this thread's security context and request from reaching
			// later tests.
			SecurityContextHolder.clearContext();
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/**
	 * Unlike Supplier, run may throw checked exceptions, so the work can call methods that declare
	 * Exception.
	 */
	private interface Work<T> {
		T run() throws Exception;
	}
}
