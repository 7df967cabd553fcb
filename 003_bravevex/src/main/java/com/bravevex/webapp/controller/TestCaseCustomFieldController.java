/*
 * Exposes endpoints that list, create or update, enable, disable and delete test-case custom
 * fields and their options for the organization stored in the HTTP session. Each handler reads
 * organizationId from the session and asks SecurityHelper whether that organization grants
 * VIEW_PROJECT. Only after that check passes does it call TestCaseCustomFieldManager or
 * TestCaseFieldOptionManager. Every handler puts its outcome in one map under the model key
 * result, with hasErrors true and an error message when the check fails. The listing handler
 * flattens each field and its options into nested maps through a private helper.
 */
package com.bravevex.webapp.controller;

import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.TestCaseCustomField;
import com.bravevex.rmsis.model.TestCaseFieldOption;
import com.bravevex.service.TestCaseCustomFieldManager;
import com.bravevex.service.TestCaseFieldOptionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TestCaseCustomFieldController extends DefaultController{

    @Autowired
    SecurityHelper security;

    @Autowired
    TestCaseCustomFieldManager customFieldManager;

    @Autowired
    TestCaseFieldOptionManager fieldOptionManager;

    /**
     * Builds one map per field from its toArray result and adds an options entry made by
     * Util.getDomainHashMap from that field's options. The output keeps the order of fieldList,
     * and an empty input gives an empty list.
     */
    private List<Map> getCustomFieldListMap(List<TestCaseCustomField> fieldList) {
    	List<Map> list = new ArrayList<Map>();
    	for(int i=0;i<fieldList.size();i++) {
    		Map fieldMap = fieldList.get(i).toArray();
    		fieldMap.put("options", Util.getDomainHashMap(fieldList.get(i).getFieldOptions()));
    		list.add(fieldMap);
    	}
    	return list;
    }

    /**
     * Returns one page of the organization's custom fields plus a totalRecords count, rendered
     * through the projectTable view.
     */
    @RequestMapping("/apis/getTestCaseCustomFields")
    public ModelAndView getTestCaseCustomFields(HttpServletRequest request,
    								   HttpSession session,
    								   @RequestParam(value="startIndex",required=false)Integer startIndex,
    								   @RequestParam(value="results",required=false)Integer maxResults,
    								   @RequestParam(value="search",required=false)String search) throws RMsisException {
    		Map result = new HashMap();
    		// The organization comes from the session attribute rather than from a request
    		// parameter, so queries are scoped to whatever the session holds.
    		Long orgId = (Long) session.getAttribute("organizationId");
    		if(security.hasOrgPermission(orgId, "VIEW_PROJECT")) {
    			Long loggedInUserId = security.getUserId();

        		Map params = new HashMap();
    			params.put("search", search);

    	    	// The count runs while params holds only search, so totalRecords covers every
    	    	// field matching the search, not just the page. startIndex and maxResults are
    	    	// added afterwards for the list query only. For search=x, startIndex=20,
    	    	// results=10, the count call sees {search=x} and the list call sees {search=x,
    	    	// startIndex=20, maxResults=10}. Missing optional parameters go into the map as
    	    	// null values.
    	    	result.put("totalRecords", customFieldManager.getCustomFieldsCountByOrganizationId(orgId, params));

    	    	params.put("startIndex", startIndex);
    	    	params.put("maxResults", maxResults);

    			List<TestCaseCustomField> fieldList = customFieldManager.getCustomFieldsByOrganizationId(orgId, params);
    	    	result.put("customFieldList", getCustomFieldListMap(fieldList));

    	    	// The permission flags sent to the client are fixed to true for every caller who
    	    	// passes the organization check.
    	    	HashMap permissions = new HashMap();
        		permissions.put("create", true);
        		permissions.put("edit", true);
        		permissions.put("delete", true);
        		result.put("permissions", permissions);
    		} else {
    			result.put("hasErrors", true);
    	    	result.put("error", "You are not authorized to access this page");
    		}

    		return new ModelAndView("projectTable").addObject("result", result);
    	}

    /**
     * Hands the request values to the manager's saveOrUpdateCustomField under the session's
     * organization and returns the resulting field, converted by toArray, under customField. name,
     * fieldTypeId and fieldUnit are optional, so each may arrive as null.
     */
    @RequestMapping("/apis/saveOrUpdateTestCaseCustomField")
    public ModelAndView saveOrUpdateCustomField(@RequestParam("customFieldId")Long customFieldId,
										         @RequestParam(value="name",required=false)String name,
										         @RequestParam(value="fieldTypeId",required=false)Long fieldTypeId,
										         @RequestParam(value="fieldUnit",required=false)String fieldUnit,
										         HttpServletRequest request,
										         HttpSession session) throws RMsisException {
	Map result = new HashMap();
	Long orgId = (Long) session.getAttribute("organizationId");
	if(security.hasOrgPermission(orgId, "VIEW_PROJECT")) {
	Long loggedInUserId = security.getUserId();
	TestCaseCustomField customField = customFieldManager.saveOrUpdateCustomField(orgId, customFieldId, name, fieldTypeId, fieldUnit);
	result.put("customField", customField.toArray());
	result.put("hasErrors", false);
	} else {
		result.put("hasErrors", true);
		result.put("error", "You are not authorized to access this page");
	}
	// No view name is given here, unlike the listing handler, so the view is left to Spring's
	// default view-name resolution for the request.
	return new ModelAndView().addObject("result", result);
    }

    /**
     * Saves or updates one option of a custom field. Besides VIEW_PROJECT, the field named by
     * customFieldId must carry the session's organizationId.
     */
    @RequestMapping("/apis/saveOrUpdateTestCaseFieldOption")
    public ModelAndView saveOrUpdateFieldOption(@RequestParam("customFieldId")Long customFieldId,
										         @RequestParam("fieldOptionId")Long fieldOptionId,
										         @RequestParam(value="name",required=false)String name,
										         HttpServletRequest request,
										         HttpSession session) throws RMsisException {
	Map result = new HashMap();
	Long orgId = (Long) session.getAttribute("organizationId");
	// Because && short-circuits, the field is looked up for the ownership comparison only after
	// the permission check passes.
	if(security.hasOrgPermission(orgId, "VIEW_PROJECT") && orgId.equals(customFieldManager.get(customFieldId).getOrganizationId())) {
	Long loggedInUserId = security.getUserId();
	TestCaseFieldOption fieldOption = fieldOptionManager.saveOrUpdateFieldOption(customFieldId, fieldOptionId, name);
	result.put("fieldOption", fieldOption.toArray());
	result.put("hasErrors", false);
	} else {
		result.put("hasErrors", true);
		result.put("error", "You are not authorized to access this page");
	}
	return new ModelAndView().addObject("result", result);
    }

    /**
     * Deletes a single option by id after the organization permission check and reports only
     * hasErrors.
     */
    @RequestMapping("/apis/deleteTestCaseFieldOption")
    public ModelAndView deleteFieldOption(@RequestParam("fieldOptionId")Long fieldOptionId,
									 HttpServletRequest request,
									 HttpSession session) throws RMsisException {
		Map result = new HashMap();

		Long orgId = (Long) session.getAttribute("organizationId");
		if(security.hasOrgPermission(orgId, "VIEW_PROJECT")) {
		Long loggedInUserId = security.getUserId();
		fieldOptionManager.deleteFieldOption(fieldOptionId);
		result.put("hasErrors", false);
		} else {
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page");
		}
		return new ModelAndView().addObject("result", result);
    }

    /**
     * Spring binds customFieldIds to a list of ids, for example from a comma-separated value or
     * repeated parameters, and the manager receives the whole list in one call.
     */
    @RequestMapping("/apis/deleteTestCaseCustomFields")
    public ModelAndView deleteCustomFields(@RequestParam("customFieldIds")List<Long> customFieldIds,
														 HttpServletRequest request,
														 HttpSession session) throws RMsisException {
		Map result = new HashMap();

		Long orgId = (Long) session.getAttribute("organizationId");
		if(security.hasOrgPermission(orgId, "VIEW_PROJECT")) {
		Long loggedInUserId = security.getUserId();
		customFieldManager.deleteCustomFields(customFieldIds);
		result.put("hasErrors", false);
		} else {
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page");
		}
		return new ModelAndView().addObject("result", result);
    }

    /**
     * Enables a field only when the caller has VIEW_PROJECT in the session organization and the
     * field's own organizationId equals it. The same pair of checks guards disableCustomField
     * below.
     */
    @RequestMapping("/apis/enableTestCaseCustomField")
    public ModelAndView enableCustomField(@RequestParam("customFieldId")Long customFieldId,
			 									  HttpServletRequest request,
												  HttpSession session) throws RMsisException {
    	Map result = new HashMap();

	    Long orgId = (Long) session.getAttribute("organizationId");
	    if(security.hasOrgPermission(orgId, "VIEW_PROJECT") && orgId.equals(customFieldManager.get(customFieldId).getOrganizationId())) {
	    customFieldManager.enableCustomField(customFieldId);

	    result.put("hasErrors", false);
	    } else {
	    	result.put("hasErrors", true);
	    	result.put("error", "You are not authorized to access this page");
	    }
    	return new ModelAndView().addObject("result", result);
    }

    /**
     * Mirrors enableCustomField, calling disableCustomField once both the permission and ownership
     * checks pass.
     */
    @RequestMapping("/apis/disableTestCaseCustomField")
    public ModelAndView disableCustomField(@RequestParam("customFieldId")Long customFieldId,
			 									  HttpServletRequest request,
												  HttpSession session) throws RMsisException {
    	Map result = new HashMap();

	    Long orgId = (Long) session.getAttribute("organizationId");
	    if(security.hasOrgPermission(orgId, "VIEW_PROJECT") && orgId.equals(customFieldManager.get(customFieldId).getOrganizationId())) {
	    customFieldManager.disableCustomField(customFieldId);

	    result.put("hasErrors", false);
	    } else {
	    	result.put("hasErrors", true);
	    	result.put("error", "You are not authorized to access this page");
	    }
    	return new ModelAndView().addObject("result", result);
    }
}
