/*
 * Serves a diagnostics page and two endpoints that find and remove duplicate issues, with the
 * issue work delegated to ArtifactManager. Before the page is rendered, the current request is
 * recorded as the user's last URL through UserPreferenceManager. The two issue endpoints each
 * return a ModelAndView whose "result" map has "hasErrors" set to false.
 */
package com.bravevex.webapp.controller;

import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.UserPreferenceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * DiagnosticController- Controller is responsible for diagnostic.
 */
@Controller
public class DiagnosticController extends DefaultController {

    protected final Log log = LogFactory.getLog(getClass());

    @Autowired
    UserPreferenceManager userPreferenceManager;

    @Autowired
    SecurityHelper security;

    @Autowired
    ArtifactManager artifactManager;

    /**
     * Method is responsible for diagnostics.
     * 
     * @param request HttpServletRequest
     * @return the ModelAndView
     */
    @RequestMapping("/diagnostics")
    public ModelAndView roles(HttpServletRequest request) {
        // The user id comes from the security helper and not from the request. The whole request
        // is handed to updateLastUrl, which records it for that user.
        Long userId = security.getUserId();
        userPreferenceManager.updateLastUrl(userId, request);
        return new ModelAndView("diagnostics");
    }

    /**
     * Method to find all the duplicate issues.
     * 
     * @return the ModelAndView
     */
    @RequestMapping("/apis/issue/findDuplicate")
    public ModelAndView issueFindDuplicate() {
        Map<String, Object> result = new HashMap<>();

        // Each duplicate is already a map from the manager and goes into the response unchanged.
        List<Map<String, Object>> issues = artifactManager.getDuplicateIssues();

        result.put("hasErrors", false);
        result.put("issues", issues);
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Method to remove all the duplicate issues.
     * 
     * @return the ModelAndView
     */
    @RequestMapping("apis/issue/removeDuplicate")
    public ModelAndView issueRemoveDuplicate() {
        Map<String, Object> result = new HashMap<>();

        // Nothing from the removal is inspected. The response reports hasErrors false unless the
        // manager throws.
        artifactManager.removeDuplicateIssues();

        result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }

}
