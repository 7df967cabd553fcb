/*
 * Adds, edits and removes comments on requirements and on test-cycle test cases. getCommentService
 * turns the entityType string into the DAO that stores comments for that entity. CommentManager
 * does the actual save or delete through that DAO, using the organization id taken from the
 * request attribute and the configured full-name display flag. The form endpoint redirects back to
 * the requirement page, while the /apis endpoints return the result map the manager fills.
 */
package com.bravevex.webapp.controller;

import com.bravevex.dao.CommentService;
import com.bravevex.dao.RequirementDao;
import com.bravevex.dao.TestCycleTestCaseDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.service.CommentManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CommentController extends DefaultController  {
	
	@Autowired
	CommentManager commentManager;
	@Autowired
	ProjectManager projectManager;
	@Autowired
	SecurityHelper security;
	@Autowired
	RequirementDao requirementDao;
	@Autowired
	TestCycleTestCaseDao testCycleTestCaseDao;
	@Autowired
	ConfigManager configManager;
	
	/**
	 * Only "REQUIREMENT" and "TESTRUN_TESTCASE" are supported. Any other value, including null,
	 * throws RMsisException with ENTITY_NAME_NOT_SUPPORTED.
	 */
	private CommentService getCommentService(String entityType) throws RMsisException{
		if("REQUIREMENT".equals(entityType)) return requirementDao;
		if("TESTRUN_TESTCASE".equals(entityType)) return testCycleTestCaseDao;
		throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, entityType);
	}
	
    /**
     * Form-post path for requirement comments. It always passes a null commentId and a null result
     * map, and uses the requirement DAO directly instead of going through getCommentService.
     */
    @RequestMapping (value = "/addRequirementComment")
    public ModelAndView addComment(HttpServletRequest request, @RequestParam("projectId") Long projectId, 
    		@RequestParam("requirementId") Long requirementId, @RequestParam("comment") String comment, 
    		@RequestParam(value="replyToId", required=false) Long replyToId) throws RMsisException {
        // The organization id comes from a request attribute, not a parameter, so something
        // earlier in request handling must have set "organizationId".
        Long orgId = (Long)request.getAttribute("organizationId");

        commentManager.saveOrUpdateComment(orgId, projectId, null, requirementId, "REQUIREMENT", comment, replyToId, null, requirementDao, this.configManager.isDisplayCommentFullName());
        String embedded = "";
        // The embedded flag is carried into the redirect only when the parameter is present; its
        // value is appended as received.
        if(request.getParameter("embedded") != null) embedded += "&embedded=" + request.getParameter("embedded");
        projectManager.get(projectId);
        // For example, requirementId=42 and embedded=true redirect to
        // "/requirement.html?id=42&embedded=true".
        return new ModelAndView("redirect:/requirement.html?id="+requirementId + embedded);
    }
    
    /**
     * Unlike the form endpoint, replyToId is a required parameter here. commentId is optional and
     * is passed through as null when absent.
     */
    @RequestMapping (value = "/apis/saveOrUpdateComment")
    public ModelAndView submitComment(@RequestParam("projectId") Long projectId, 
    		@RequestParam("entityId") Long entityId, @RequestParam("entityType") String entityType, 
    		@RequestParam("replyToId") Long replyToId, @RequestParam("comment") String comment,
    		@RequestParam(value="commentId", required=false) Long commentId,
    		HttpServletRequest request) throws RMsisException {
        Map result = new HashMap();
        Long orgId = (Long)request.getAttribute("organizationId");
        
        // getCommentService is evaluated while the call's arguments are built, so an unsupported
        // entityType throws before saveOrUpdateComment runs.
        commentManager.saveOrUpdateComment(orgId, projectId, commentId, entityId, entityType, comment, replyToId, result, this.getCommentService(entityType), this.configManager.isDisplayCommentFullName());
        result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping (value = "/apis/deleteComment")
    public ModelAndView deleteComment(@RequestParam("projectId") Long projectId, 
    		@RequestParam("entityId") Long entityId, @RequestParam("entityType") String entityType,
    		@RequestParam("commentId") Long commentId, HttpServletRequest request) throws RMsisException {
        
    	Map result = new HashMap();
        Long orgId = (Long)request.getAttribute("organizationId");
        
        // Deletion uses the same entityType-to-DAO resolution, so an unsupported type fails before
        // any comment is removed.
        commentManager.removeComment(orgId, projectId, entityId, entityType, commentId, result, this.getCommentService(entityType), this.configManager.isDisplayCommentFullName());
        result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }
}
