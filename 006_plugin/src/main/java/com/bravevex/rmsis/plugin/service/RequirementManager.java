/*
 * Declares the requirement operations: creating a requirement linked to a page, listing
 * requirements for a set of page ids, unlinking a requirement from a page, and listing projects.
 * Each returns the server's answer as a raw Map and may throw.
 */
package com.bravevex.rmsis.plugin.service;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface RequirementManager {

    public Map createRequirement(HttpServletRequest request, ServletContext servletContext, String projectKey, String summary, String description, Long pageId) throws Exception;

    public Map getRequirementListByPageIds(HttpServletRequest request, ServletContext servletContext, List<Long> pageIDs) throws Exception;

    public Map unlinkRequirementFromPage(HttpServletRequest request, ServletContext servletContext, Long reqId, Long pageId) throws Exception;

    public Map getProjectList(HttpServletRequest request, ServletContext servletContext) throws Exception;

}
