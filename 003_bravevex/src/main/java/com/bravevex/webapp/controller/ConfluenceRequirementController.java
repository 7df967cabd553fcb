/*
 * Exposes HTTP endpoints under /confluence/ to create a requirement linked to a Confluence page,
 * list requirements linked to given pages, remove such a link, and list a server's projects. Each
 * handler checks its required parameters, then authenticates through getUserId, and only then
 * calls the managers. A success reply is a ModelAndView holding one "result" map with "hasErrors"
 * set to false; failures leave as RMsisException rather than as an error map.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.exception.JiraSyncException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/confluence/*")
public class ConfluenceRequirementController extends DefaultController {
    
    @Autowired
    RequirementManager requirementManager;
    
    @Autowired
    EntityLinkManager entityLinkManager;
    
    @Autowired
    ProjectManager projectManager;
    
    @Autowired
    OrganizationManager organizationManager;
    
    @Autowired
    JiraSync jiraSync;
    
    @Autowired
    ConfigManager configManager;
    
    private static final Logger LOG = Logger.getLogger("com.bravevex.webapp.controller");
    
    @RequestMapping(value = {"/createRequirement"}, method= RequestMethod.POST)
    public ModelAndView createRequirement(@RequestParam("serverId") String serverId, @RequestParam("key") String key, @RequestParam("projectId") Long projectId, @RequestParam("summary") String summary, @RequestParam("description") String description, @RequestParam("pageId") Long pageId) throws RMsisException {
        LOG.debug("JIRA request to create requirement ...");
        // Null ids or summary are rejected with INVALID_ARGS before authentication; description is
        // not checked and is passed on as given.
        if(projectId == null || summary == null || pageId == null) {
            throw new RMsisException(ET.INVALID_ARGS, null);
        }
        
        HashMap result = new HashMap();
        
        // Only this handler keeps the resolved id, because it is passed to the manager as the
        // creating user.
        Long userId = getUserId(key);
        
        Requirement req = requirementManager.createRequirementAndLinkToPage(userId, projectId, summary, description, pageId);
        
        // Uses Util's full requirement map, which depends on the time tracking setting, whereas
        // the list endpoint returns only id fields, text and description.
        result.put("requirement", Util.getRequirementHashMap(req, configManager.getTimeTracking()));
        result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    @RequestMapping(value = {"/getRequirementListByPageIds"})
    public ModelAndView unlinkRequirementFromPage(@RequestParam("serverId") String serverId, @RequestParam("key") String key, @RequestParam("pageIds") List<Long> pageIds) throws RMsisException {
        LOG.debug("JIRA request to fetch requirements by pageIds ...");
        // A missing or empty id list is rejected rather than answered with an empty list.
        if(pageIds == null || pageIds.size() == 0) {
            throw new RMsisException(ET.INVALID_ARGS, null);
        }
        
        HashMap result = new HashMap();
        
        // The id is discarded; the call is there so that a missing or unknown key ends the request
        // with an exception.
        getUserId(key);
        
        // Only links from REQUIREMENT to CONFLUENCE_PAGE are matched, so other link kinds on the
        // same pages are not returned.
        List<Long> reqIds = entityLinkManager.getEntityIdsByLinkedEntityIds(pageIds, "REQUIREMENT", "CONFLUENCE_PAGE");
        
        List<Requirement> reqs = requirementManager.get(reqIds);
        
        result.put("requirementList", getRequirementsHashMap(reqs));
        result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    @RequestMapping(value = {"/unlinkRequirementFromPage"}, method= RequestMethod.POST)
    public ModelAndView unlinkRequirementFromPage(@RequestParam("serverId") String serverId, @RequestParam("key") String key, @RequestParam("requirementId") Long requirementId, @RequestParam("pageId") Long pageId) throws RMsisException {
        LOG.debug("JIRA request to unlink requirement from confluence page ...");
        if(requirementId == null || pageId == null) {
            throw new RMsisException(ET.INVALID_ARGS, null);
        }
        
        HashMap result = new HashMap();
        
        getUserId(key);

        // The requirement is loaded for its project id, which scopes the link removal below.
        Requirement req = (Requirement)requirementManager.get(requirementId);
        
        entityLinkManager.remove(req.getProjectId(), requirementId, "REQUIREMENT", pageId, "CONFLUENCE_PAGE", true, null);
        
        result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    @RequestMapping(value = {"/getProjects"})
    public ModelAndView getProjects(@RequestParam("serverId") String serverId, @RequestParam("key") String key) throws RMsisException {
        LOG.debug("JIRA request to fetch projects ...");
        HashMap result = new HashMap();
        
        getUserId(key);
        
        // serverId is an organization's external id; an unknown one fails the request with
        // "Invalid JIRA server id..".
        Long orgId = organizationManager.getInternalIdByExternalId(serverId);
        
        if(orgId != null) {
            result.put("projectList", Util.getDomainHashMap((Collection) projectManager.getProjectsByOrgId(orgId, null)));
            result.put("hasErrors", false);
        }
        else {
            throw new RMsisException("Invalid JIRA server id..");
        }
        
        return new ModelAndView().addObject("result", result);
    }
    
    private Map getRequirementHashMap(Requirement req) {
        Map map = new HashMap();
        Util.addRequirementIdMap(req, map);
        map.put("text", req.getText());
        map.put("description", req.getDescription());
        
        return map;
    }
    
    /**
     * Keeps the manager's order; an empty input gives an empty list.
     */
    private List<Map> getRequirementsHashMap(List<Requirement> reqs) {
        List<Map> listMap = new ArrayList();
        
        int count = reqs.size();
        for(int i=0; i<count; i++) {
            listMap.add(getRequirementHashMap(reqs.get(i)));
        }
        
        return listMap;
    }
    
    /**
     * A null key, a key that JiraSync maps to no user, or a JiraSyncException each become an
     * RMsisException, with the sync error kept as the cause.
     */
    private Long getUserId(String key) throws RMsisException {
        if(key == null) {
            throw new RMsisException("Authentication Key not found ...");
        }
        else {
            try {
                Long userId = jiraSync.getLoggedInUserId(key);
                if ( userId == null ) {
                    throw new RMsisException("Authentication Failed ...");
                } else {
                    return userId;
                }
            }
            catch(JiraSyncException jse) {
                throw new RMsisException(jse.getMessage(), jse);
            }
        }
    }
}
