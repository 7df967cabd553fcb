package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.hierarchy.selecter.SelectProcessor;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.ProjectUserRole;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.Role;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FilterManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.ProjectUserRoleManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RoleManager;
import com.bravevex.service.UserPreferenceManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class ServiceController extends DefaultController {

    @Autowired
    private RequirementManager requirementManager;
    
    @Autowired
    private CategoryManager categoryManager;
    
    @Autowired
    private UserPreferenceManager userPreferenceManager;

    @Autowired
    private ProjectManager projectManager;
    
    @Autowired
    private ProjectUserManager projectUserManager;
    
    @Autowired
    private ProjectUserRoleManager projectUserRoleManager;
    
    @Autowired
    private RoleManager roleManager;
    
    @Autowired
    private FilterManager filterManager;
    
    @Autowired
    private SecurityHelper security;

    @Autowired
    private ServletContext servletContext;

    @Autowired
    private EntityLinkManager entityLinkManager;
    
    @Autowired
    private ConfigManager configManager;
    
    @RequestMapping("/createVersionsFILTERED")
    public ModelAndView createVersionsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "operation", required = true) String operation,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
            @RequestParam(value = "copyDependency", required = false) Boolean copyDependency,
            @RequestParam(value = "copyDependents", required = false) Boolean copyDependents,
            @RequestParam(value = "copyTestCases", required = false) Boolean copyTestCases,
            @RequestParam(value = "copyArtifacts", required = false) Boolean copyArtifacts,
            @RequestParam(value = "removeLinks", required = false) Boolean removeLinks,
            @RequestParam(value = "copySources", required = false) Boolean copySources,
            @RequestParam(value = "copyComments", required = false) Boolean copyComments,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if (operation == null)
            throw new RMsisException(91, null);
        if (!operation.equals("version") && !operation.equals("branch") && !operation.equals("copy"))
            throw new RMsisException(20, operation);

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.createVersions(projectId, selectProcessor.getData(), operation, confirmForLeaf, result, copyDependency, copyDependents, copyTestCases, copyArtifacts, copySources, copyComments, removeLinks);
        result.put("hasErrors",  false);
        result.put("removeLinks",  removeLinks);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value = "/commitVersions")
    public ModelAndView commitVersions(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        requirementManager.commitVersions(projectId, requirementIds, confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value = "/uncommitVersions")
    public ModelAndView uncommitVersions(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if(!security.hasPermission(projectId, "UNCOMMIT_REQUIREMENT"))
            throw new RMsisException(92, "uncommit requirement version");
        requirementManager.uncommitVersions(projectId, requirementIds, confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/commitVersionsFILTERED")
    public ModelAndView commitVersionsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.commitVersions(projectId, selectProcessor.getData(), confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/uncommitVersionsFILTERED")
    public ModelAndView uncommitVersionsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if(!security.hasPermission(projectId, "UNCOMMIT_REQUIREMENT"))
            throw new RMsisException(92, "uncommit requirement version");

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.uncommitVersions(projectId, selectProcessor.getData(), confirmForLeaf, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value = "/moveRequirement")
    public ModelAndView moveRequirement(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "uniqueIdString", required = true) String uniqueIdString,
            @RequestParam(value = "prevRequirementId", required = false) Long prevRequirementId,
            @RequestParam(value = "nextRequirementId", required = false) Long nextRequirementId,
            @RequestParam(value = "level", required = false) Integer level,
            HttpServletRequest request
    ) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Project p = (Project) projectManager.get(projectId);
        Long userId = security.getUserId();
        Long organizationId = (Long)request.getAttribute("organizationId");
        
        requirementManager.moveRequirement(organizationId, p, userId, uniqueIdString, prevRequirementId, nextRequirementId, level, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }
    
    @RequestMapping(value = "/updateRequirementEffort")
    public ModelAndView updateRequirementEffort(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementId", required = true) Long reqId,
            @RequestParam(value = "estimatedEffort", required = false) String plannedEffortStr,
            @RequestParam(value = "actualEffort", required = false) String actualEffortStr,
            @RequestParam(value = "remainingEffort", required = false) String remainingEffortStr,
            @RequestParam(value = "size", required = false) Double size,
            HttpServletRequest request
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<>();
        TimeTracking timeTracking = configManager.getTimeTracking();
        Double plannedEffort = null, actualEffort = null, remainingEffort = null;
        if (plannedEffortStr != null)
            plannedEffort = timeTracking.parseEffort(plannedEffortStr);
        if (actualEffortStr != null)
            actualEffort = timeTracking.parseEffort(actualEffortStr);
        if (remainingEffortStr != null)
            remainingEffort = timeTracking.parseEffort(remainingEffortStr);
        Long organizationId = (Long) request.getAttribute("organizationId");
        
        requirementManager.updateRequirementEffort(organizationId, projectId, reqId, plannedEffort, actualEffort,
                remainingEffort, size, result, null);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/deleteRequirements")
    public ModelAndView deleteRequirements(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "checkWarnings", required = false) Boolean checkWarnings,
            HttpServletRequest request
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();
        if (checkWarnings == null) checkWarnings = true;
        Long organizationId = (Long)request.getAttribute("organizationId");

        requirementManager.deleteRequirements(organizationId, projectId, requirementIds, checkWarnings, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/deleteRequirementsFILTERED")
    public ModelAndView deleteRequirementsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "checkWarnings", required = false) Boolean checkWarnings,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        if (checkWarnings == null) checkWarnings = true;
        Long organizationId = (Long)request.getAttribute("organizationId");

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.deleteRequirements(organizationId, projectId, selectProcessor.getData(), checkWarnings, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value = "/indentRequirements")
    public ModelAndView indentRequirements(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds,
            @RequestParam(value = "showContainerWarning", required = false) Boolean showContainerWarning
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        Long userId = security.getUserId();
        if (showContainerWarning != null && !showContainerWarning) {
            userPreferenceManager.updateIfNotExists(userId, "SHOW_CONTAINER_WARNING", "false");
        }
        requirementManager.indentRequirementsStateless(projectId, requirementIds, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/indentRequirementsFILTERED")
    public ModelAndView indentRequirementsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "showContainerWarning", required = false) Boolean showContainerWarning,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        Long userId = security.getUserId();

        if (showContainerWarning != null && !showContainerWarning) {
            userPreferenceManager.updateIfNotExists(userId, "SHOW_CONTAINER_WARNING", "false");
        }

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.indentRequirementsStateless(projectId, selectProcessor.getData(), result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/outdentRequirements")
    public ModelAndView outdentRequirements(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementIds", required = true) List<Long> requirementIds
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        requirementManager.outdentRequirementsStateless(projectId, requirementIds, result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping("/outdentRequirementsFILTERED")
    public ModelAndView outdentRequirementsFILTERED(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "selected", required = false) Set<Long> selected,
            @RequestParam(value = "unselected", required = false) Set<Long> unselected,
            @RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
            @RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
            HttpServletRequest request
    ) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();

        final SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

        requirementManager.outdentRequirementsStateless(projectId, selectProcessor.getData(), result);
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/saveOrUpdateCategory")
    public ModelAndView saveOrUpdateCategory(
            @RequestParam(value = "categoryId", required = true) Long categoryId,
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "name", required = true) String name
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        Category category = categoryManager.saveOrUpdateCategory(categoryId, name, projectId);

        result.put("hasErrors",  false);
        result.put("category", category.toMap());
        return new ModelAndView().addObject("result", result);
    }
    
    @RequestMapping(value= "/saveCategoryAndUpdateRequirement")
    public ModelAndView saveCategoryAndUpdateRequirement(
            @RequestParam(value = "requirementId", required = true) Long requirementId,
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "name", required = true) String name
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        requirementManager.saveCategoryAndUpdateRequirement(projectId, requirementId, name, result);

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/deleteCategory")
    public ModelAndView deleteCategory(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "categoryId", required = true) Long categoryId
    ) throws RMsisException {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = new HashMap<String, Object>();
        entityLinkManager.removeByLinkedEntityId("CATEGORY", categoryId);

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/addCategoryToRequirement")
    public ModelAndView addCategoryToRequirement(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementId", required = true) Long requirementId,
            @RequestParam(value = "categoryId", required = true) Long categoryId,
            HttpServletRequest request
    ) throws RMsisException {
        Requirement req;
        Map<String, Object> result = new HashMap<String, Object>();
        req = requirementManager.addCategoryToRequirement(projectId, requirementId, categoryId, result);

        result.put("hasErrors",  false);
        Long organizationId = (Long)request.getAttribute("organizationId");
        result.put("requirement", requirementManager.getRequirementHashMap(organizationId, req, security.getUserId()));
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/removeCategoryFromRequirement")
    public ModelAndView removeCategoryFromRequirement(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "requirementId", required = true) Long requirementId,
            @RequestParam(value = "categoryId", required = true) Long categoryId,
            HttpServletRequest request
    ) throws RMsisException {
        Requirement req;
        Map<String, Object> result = new HashMap<String, Object>();
        req = requirementManager.removeCategoryFromRequirement(projectId, requirementId, categoryId, result);

        result.put("hasErrors",  false);
        Long organizationId = (Long)request.getAttribute("organizationId");
        result.put("requirement", requirementManager.getRequirementHashMap(organizationId, req, security.getUserId()));
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/getUserListByProjectId")
    public ModelAndView getUserListByProjectId(
            @RequestParam(value = "projectId", required = true) Long projectId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("userList", projectManager.getUsersByProjectId(projectId));
        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/assignProjectToUser")
    public ModelAndView assignProjectToUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "userId", required = true) Long userId,
            HttpSession session
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        Long organizationId = (Long)session.getAttribute("organizationId");

        if (organizationId != null) {
            if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
                ProjectUser pu = projectUserManager.createIfNotExists(projectId, userId);
                if (pu != null) {
                    ProjectUserRole pur = projectUserManager.assignRoleByName(pu.getId(), "Team Member", organizationId);
                    List<Object> roles = new ArrayList<Object>();
                    roles.add(((Role)roleManager.get(pur.getRoleId())).toMap());
                    result.put("roles", roles);
                }
                result.put("hasErrors",  false);
                return new ModelAndView().addObject("result", result);
            } else {
                throw new RMsisException(92, "manage project users");
            }
        } else {
            throw new RMsisException(73, "Organization Id");
        }
    }

    @RequestMapping(value= "/assignRoleToUser")
    public ModelAndView assignRoleToUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "roleId", required = true) Long roleId,
            @RequestParam(value = "userId", required = true) Long userId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            ProjectUser pu = projectUserManager.get(projectId, userId);
            if (pu == null) throw new RMsisException("An error has occurred");
            projectUserRoleManager.createIfNotExists(pu.getId(),roleId);
        } else {
            throw new RMsisException(92, "manage project users");
        }

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/removeRoleFromUser")
    public ModelAndView removeRoleFromUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "roleId", required = true) Long roleId,
            @RequestParam(value = "userId", required = true) Long userId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            ProjectUser pu = projectUserManager.get(projectId, userId);
            if (pu == null) throw new RMsisException("An error has occurred");
            projectUserRoleManager.remove(pu.getId(),roleId);
        } else {
            throw new RMsisException(92, "manage project users");
        }

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/getProjectUserListByProjectId")
    public ModelAndView getProjectUserListByProjectId(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "roleIds", required = false) List<Long> roleIds,
            @RequestParam(value = "startIndex", required = false) Integer startIndex,
            @RequestParam(value = "results", required = false) Integer maxResults,
            @RequestParam(value = "search", required = false) String search
    ) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            if (projectId == null || projectId <= 0) throw new RMsisException(64, "Project id");
    
            Map<String, Object> permissions = new HashMap<String, Object>();
            Map<String, Object> filter = new HashMap<String, Object>();
            filter.put("search", search);
            filter.put("roleIds", roleIds);
            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);
            filterManager.saveFilter(projectId, DT.MANAGE_PROJECT_USERS_TABLE, filter);
            result.put("totalRecords", projectUserManager.getProjectUsersCountByProjectId(projectId, filter));
    
    
            Boolean jira = false;
            if(servletContext.getInitParameter("jira")!= null) {
                jira = Boolean.valueOf(servletContext.getInitParameter("jira"));
            }
            permissions.put("create", !jira);
            permissions.put("delete", !jira);
            
            result.put("userList", Util.getProjectUserWithRoles(projectUserManager.getByProjectId(projectId,filter)));
    
            result.put("permissions", permissions);
            result.put("hasErrors",  false);
        } else {
            throw new RMsisException(92, "manage project users");
        }
        return new ModelAndView().addObject("result", result);
    }

    @RequestMapping(value= "/deleteProjectUser")
    public ModelAndView deleteProjectUser(
            @RequestParam(value = "projectId", required = true) Long projectId,
            @RequestParam(value = "userId", required = true) Long userId
    ) throws RMsisException {
        Map<String, Object> result = new HashMap<String, Object>();

        if (security.hasPermission(projectId, "MANAGE_PROJECT_USERS")) {
            projectUserManager.remove(projectId,userId);
        } else {
            throw new RMsisException(92, "manage project users");
        }

        result.put("hasErrors",  false);
        return new ModelAndView().addObject("result", result);
    }
}
