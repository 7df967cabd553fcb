/*
 * Serves the edit page for one test case. A GET checks that the test case belongs to the given
 * project and that the user may edit it, then puts a TestCaseForm into the model and renders
 * "editTestCase"; @SessionAttributes keeps that form in the session between requests. A POST with
 * "update-testCase" validates the form and the custom-field parameters, then either shows the page
 * again with errors or saves through TestCaseManager and redirects to the detail page. A POST with
 * "cancel-testCase" ends the session form and redirects. Both paths that render the page call
 * addModelAttributes for the data the view needs, and failures are shown with "messageTemplate".
 */
package com.bravevex.webapp.controller;

import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.forms.TestCaseForm;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.utils.CFUtils;
import com.bravevex.utils.DataUtils;
import com.bravevex.validator.TestCaseValidator;
import com.bravevex.webapp.util.ResponseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/editTestCase")
@SessionAttributes(types={TestCaseForm.class})
public class TestCaseFormController{
	private final Log log = LogFactory.getLog(getClass());
	@Autowired
	private SecurityHelper security;
	@Autowired
	private TestCaseManager testCaseManager;
	@Autowired
	EntityLinkManager entityLinkManager;
	@Autowired
	ConfigManager configManager;
	@Autowired
	ProjectManager projectManager;
	@Autowired
	TestCaseCategoryManager testCaseCategoryManager;
	@Autowired
	ProjectCustomFieldManager projectCustomFieldManager;
	@Autowired
	FieldTypeManager fieldTypeManager;
	@Autowired
	FieldOptionManager fieldOptionManager;
	@Autowired
	TestCaseFieldManager testCaseFieldManager;
	@Autowired
	TestCaseValidator testCaseValidator;
	
	@RequestMapping(method = RequestMethod.GET)
	public String editTestCase(HttpSession session, @RequestParam("projectId") Long projectId, @RequestParam("testCaseId") Long tcId, Model model) throws Exception{
		Map<String, Object> result = new HashMap<String, Object>();
		try {
    		// The organization id comes from the HTTP session, not from a request parameter, so a
    		// session without it passes null to the managers.
    		Long orgId = (Long) session.getAttribute("organizationId");
    		TestCase tc = this.testCaseManager.get(tcId);
		    
		    // The test case must be linked to exactly this projectId and the user must hold
		    // EDIT_TEST_CASE in that project; the exception is caught below, so a denied user gets
		    // messageTemplate rather than the form.
		    if(!projectId.equals(entityLinkManager.getEntityIdByLinkedEntityId(tcId, "PROJECT", "TESTCASE")) || !this.security.hasPermission(projectId, "EDIT_TEST_CASE")){
	        	throw new RMsisException(ET.ACCESS_DENIED, null);
	        }
		    
		    Map<String, Object> map = this.testCaseManager.getTestCaseMap(orgId, projectId, tc, null);
		    result.put("testCase", map);
		    
		    // The category ids read from the test case map preselect the categories on the form.
		    List<Long> categoryIds = DataUtils.getListOfLongs(map.get("categories"));
			TestCaseForm tf = TestCaseForm.getTestCaseForm(tc, categoryIds);
			// With no name given, the form is stored under its class-derived attribute name, and
			// @SessionAttributes keeps it so the POST handlers bind onto the same object.
			model.addAttribute(tf);
			
			addModelAttributes(orgId, projectId, tcId, model);
	        return "editTestCase";
	    } catch (Exception e) {
	    	log.error(e.getMessage(), e);
			// handleException fills the result map that messageTemplate displays.
			ResponseUtils.handleException(e, result, log);
			model.addAttribute("result", result);
			return "messageTemplate";
	    }
	}
	
	@RequestMapping(params = "cancel-testCase", method = RequestMethod.POST)
    public String cancelUpdateTestCase(@RequestParam("testCaseId") Long tcId, @ModelAttribute TestCaseForm tf, HttpServletRequest request, SessionStatus status){
		// Clears the session-held form, so a later GET starts from fresh data.
		status.setComplete();
		String embedded = "";
		if(request.getParameter("embedded") != null){
			// Keeps embedded mode across the redirect; for tcId 42 and embedded=true the target is
			// "redirect:/testCaseDetail.html?id=42&embedded=true".
			embedded += "&embedded="+request.getParameter("embedded");
		}
		return "redirect:/testCaseDetail.html?id="+tcId+""+embedded;
    }
	
	// Builds a map from field name to submitted value for the enabled TESTCASE custom fields.
	// Single-value types take one parameter, or null if it is absent, and multi-value types take
	// the whole array. Fields whose type is in neither list are left out.
	private Map<String, Object> getUpdatedCFValuesMap(Long orgId, Long projectId, HttpServletRequest request) throws RMsisException{
		List<CustomField> cFields = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "TESTCASE");
		Map<Long, String> fTypeHash = fieldTypeManager.getIdNameHash();
		List<String> singleValueFields = CFUtils.getSingleValueFields();
		List<String> multiValueFields = CFUtils.getMultiValueFields();
		
		Map<String, Object> updatedCFvalues = new HashMap<String, Object>();
		for(CustomField cf: cFields){
    		String fType = fTypeHash.get(cf.getFieldTypeId());
    		String fName = cf.getFieldName(); 
    		if(singleValueFields.contains(fType)){
    			updatedCFvalues.put(fName, request.getParameter(fName));
    		}else if(multiValueFields.contains(fType)){
    			String[] values = request.getParameterValues(fName);
    			updatedCFvalues.put(fName, values);
    		}	    		
    	}
		return updatedCFvalues; 
	}
	 
	@RequestMapping(params = "update-testCase", method = RequestMethod.POST)
    public String processSubmit(@ModelAttribute TestCaseForm tf, BindingResult result, Model model, @RequestParam("projectId") Long projectId, 
    		@RequestParam("testCaseId") Long tcId, @RequestParam(value="attachment", required=false) MultipartFile document, 
    		SessionStatus status, HttpServletRequest request, HttpSession session) throws RMsisException{
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Long orgId = (Long)session.getAttribute("organizationId");
			Map<String, String> customFieldErrorMap = new HashMap<String, String>();
			// The validator writes form errors into the BindingResult and custom-field errors into
			// customFieldErrorMap, keyed by string.
			testCaseValidator.validate(tf, result, request, projectId, orgId, customFieldErrorMap);
			
			// On any error the same view is shown again. The session form is not completed here,
			// so the user's input stays bound.
			if( result.hasErrors() || !customFieldErrorMap.isEmpty()){
				model.addAttribute("customFieldErrors", customFieldErrorMap);
				// The lists and stored values are loaded again because the view needs them on
				// every render.
				addModelAttributes(orgId, projectId, tcId, model);
				return "editTestCase";
			}
		    
			// Custom-field values are read from the raw request parameters, not from the bound
			// form.
			Map<String, Object> cfValuesMap = getUpdatedCFValuesMap(orgId, projectId, request);
			testCaseManager.submitTestCaseForm(orgId, cfValuesMap, tf, document);
			// The session form is cleared only after a save succeeds; a failure goes to the catch
			// with the form still in the session.
			status.setComplete();
			
			String embedded = "";
			if(request.getParameter("embedded") != null){
				embedded += "&embedded="+request.getParameter("embedded");
			}
			return "redirect:/testCaseDetail.html?id="+tcId+""+embedded;
		} catch (Exception e) {
			ResponseUtils.handleException(e, map, log);
			model.addAttribute("result", map);
			return "messageTemplate";
		}
	}
	
	// Fills the model with the category list, the enabled custom fields, option trees for
	// hierarchical fields, the RTE equation setting and the stored custom-field values. The test
	// case is fetched again here so that its locked state can be checked.
	private void addModelAttributes(Long orgId, Long projectId, Long tcId, Model model) throws RMsisException{
		TestCase testCase = testCaseManager.get(tcId);
		model.addAttribute("categoryList", testCaseCategoryManager.getTestCaseCategoryListByProjectId(projectId));
		
	    List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "TESTCASE");
		model.addAttribute("customFieldList", customFieldList);
		
		//creating hashmap for hierarchicalViewOptions
		Map<Long, List<Map<String, Object>>> hierarchicalViewOptionsMap = new HashMap<Long, List<Map<String,Object>>>();
		for(CustomField customField: customFieldList){
			// Fields are matched by the name of their field type, and only these get an option
			// tree.
			if(SimpleConstants.HIERARCHICAL_VIEW_FIELD.equals(customField.getFieldType().getName())){
				hierarchicalViewOptionsMap.put(customField.getId(), getOptionsHash(customField.getFieldOptions()));
			}
		}
		model.addAttribute("heirarchicalViewOptionsMap", hierarchicalViewOptionsMap);
		
		Map<Long, String> fTypeHash = fieldTypeManager.getIdNameHash();
		
		//get the stored custom field values of the test case
	    MultiValueMap<Long, String> oldReqFieldMap = testCaseFieldManager.getMapByEntityId(tcId);
	    // With no stored values for this test case the method returns here, so neither
	    // isRTEAllowEquations nor customFieldMap is added to the model.
	    if(oldReqFieldMap == null){
	    	return;
	    }
	    Map<Long, Object> customFieldMap = new HashMap<Long, Object>();
	    
	    List<String> singleValueFields = CFUtils.getSingleValueFields();
	    
	    //get viewable entries if test case is locked
	    Map<String, String> optionHash = fieldOptionManager.getIdStringOptionHash();
	 
	    for(CustomField cf: customFieldList){
	    	// A locked test case whose field is not editable once committed, or a field with no
	    	// type id, gets a read-only display value built with the option hash.
	    	if((testCase.getIsLocked() && !cf.getIsEditableForCommitted()) || cf.getFieldTypeId() == null){
	    		customFieldMap.put(cf.getId(), CFUtils.getViewableCustomFieldMap(oldReqFieldMap, cf, fTypeHash, optionHash));
	   		}else{
		    	String fType = fTypeHash.get(cf.getFieldTypeId());   	
		    	if(oldReqFieldMap != null){
		    		List<String> values = oldReqFieldMap.get(cf.getId());
		    		if(values != null){	    		
		    			// Single-value types hold only the first stored string, and an empty list
		    			// adds nothing. Every other type holds the whole list.
		    			if(singleValueFields.contains(fType)){
		    				if(!values.isEmpty()){
		    					customFieldMap.put(cf.getId(), values.get(0));
		    				}
		    			}else{
		    				customFieldMap.put(cf.getId(), values);
		    			}
		    		}
		    	}
	    	}
	    }	
	    model.addAttribute("isRTEAllowEquations", configManager.isRTEAllowEquations());
	    model.addAttribute("customFieldMap", customFieldMap);
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getOptionsHash(List<FieldOption> options){
		List<Map<String, Object>> fieldOptions = new ArrayList<Map<String, Object>>();
		Map<Long, Map<String, Object>> idOptionHash = new HashMap<Long, Map<String, Object>>();
		for(FieldOption fo: options){
			Map<String, Object> optionMap = fo.toMap();
			fieldOptions.add(optionMap);
			// Each option map goes both into the flat list and under its id in the index, so the
			// two structures refer to the same map objects.
			idOptionHash.put(fo.getId(), optionMap);
		}
		fieldOptions = CFUtils.makeFieldOptionHierarchy(fieldOptions, idOptionHash);
		return fieldOptions;
	}
	
}
