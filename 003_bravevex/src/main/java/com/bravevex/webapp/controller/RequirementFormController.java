/*
 * Serves the edit page for one requirement: a GET builds a form from the stored requirement, and
 * POSTs either cancel the edit or validate and save it. The RequirementForm stays in the HTTP
 * session between the GET and the POST, and each successful exit clears it through SessionStatus.
 * setupForm and processSubmit share addModelAttributes to fill the page's lookup lists, workflow
 * state, custom field values and assignees. Failures that block editing, such as lookup or
 * permission errors, render the messageTemplate view with a result map. Failures after validation
 * re-render the edit view instead.
 */
package com.bravevex.webapp.controller;

import com.bravevex.UserStatus;
import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.forms.RequirementForm;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.User;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;
import com.bravevex.validator.RequirementValidator;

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
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.WebUtils;

/**
 * Because of the session attribute, the form bound in a POST is the one put in the model by
 * setupForm, with request parameters applied on top of it.
 */
@Controller
@RequestMapping("/editRequirement")
@SessionAttributes(types=RequirementForm.class)
public class RequirementFormController {
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired private ProjectReleaseManager projectReleaseManager;
	@Autowired private TechnicalRiskManager technicalRiskManager;
	@Autowired	private PriorityManager priorityManager;
	@Autowired private CriticalityManager criticalityManager;
	@Autowired private FeasibilityManager feasibilityManager;
	@Autowired private RequirementStatusManager requirementStatusManager;
	@Autowired private CategoryManager categoryManager;
	@Autowired private RequirementManager requirementManager;
	@Autowired private EntityLinkManager entityLinkManager;
	@Autowired private ProjectManager projectManager;
	@Autowired private FieldTypeManager fieldTypeManager;
	@Autowired private FieldOptionManager fieldOptionManager;
	@Autowired private RequirementFieldManager requirementFieldManager;
	@Autowired private ConfigManager configManager;
	@Autowired private WorkflowManager workflowManager;
	@Autowired private SecurityHelper security;
	@Autowired private RequirementValidator reqValidator;
	@Autowired private ProjectCustomFieldManager projectCustomFieldManager;
	@Autowired private WorkflowTransitionManager workflowTransitionManager;
	@Autowired private UserManager userManager;
	
	
	/**
	 * Blocking "id" keeps a submitted parameter from changing which requirement the session form
	 * points at, so processSubmit always loads the requirement chosen in setupForm.
	 */
	@InitBinder
	public void setAllowedFields(WebDataBinder dataBinder) {
		dataBinder.setDisallowedFields(new String[]{ "id" });
	}
	
	/**
	 * WebUtils.hasSubmitParameter also accepts the image-button forms "cancel-requirement.x" and
	 * "cancel-requirement.y", not just the plain parameter name.
	 */
	protected boolean suppressValidation(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, "cancel-requirement");
	}
	
	@RequestMapping(method = RequestMethod.GET)
    public String setupForm(HttpSession session,
    						@RequestParam("projectId") Long projectId,
    		 				@RequestParam("requirementId") Long reqId,
    		 				Model model) {
    	// Util.handleException fills this map only on failure, and the messageTemplate view shows
    	// it.
    	Map result = new HashMap();
    	try {
	    	Long userId = security.getUserId();
			Long orgId = (Long)session.getAttribute("organizationId");
			Requirement req = requirementManager.get(reqId);
			// The edit check runs before any form data is built, so a user without rights gets the
			// access-denied message instead of the page.
			if(!Util.canEditRequirement(req, userId, security)) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			// Release and categories are stored as entity links, not as requirement fields, so
			// they are fetched separately and passed into the form.
			Long releaseId = entityLinkManager.getLinkedEntityIdByEntityId(req.getId(), "REQUIREMENT", "RELEASE");
			List<Long> categoryIds = entityLinkManager.getLinkedEntityIds(req.getId(), "REQUIREMENT", "CATEGORY");
			TimeTracking timeTracking = configManager.getTimeTracking();
			RequirementForm rf = RequirementForm.getRequirementForm(req, releaseId, categoryIds, timeTracking);
			model.addAttribute(rf);
			// The request is passed as null, so custom field values come from the stored
			// requirement fields, not from request parameters.
			addModelAttributes(orgId, projectId, req, model, null);
	    	return "editRequirement";
    	}
    	catch(Exception e){
    		log.error(e.getMessage(), e);
    		Util.handleException(e, result, log);
    		model.addAttribute("result", result);
			return "messageTemplate";
		}
    }
	
	/**
	 * Mapped by the presence of the "cancel-requirement" parameter, so the form is not validated
	 * on cancel.
	 */
	@RequestMapping(params="cancel-requirement", method=RequestMethod.POST)
	public String cancelUpdateRequirement(@ModelAttribute RequirementForm rf, HttpServletRequest request, SessionStatus status) {
		// Clearing the session form means the next GET builds a fresh form, with none of the
		// abandoned edits.
		status.setComplete();
		
		// Carries the embedded flag through the redirect; for example, id 42 and embedded=true
		// give "redirect:/requirement.html?id=42&embedded=true".
		String embedded = "";
		if(request.getParameter("embedded") != null)
			embedded += "&embedded=" + request.getParameter("embedded");
		
		projectManager.get(rf.projectId);
		return "redirect:/requirement.html?id=" + rf.id + embedded;
	}
	
	@RequestMapping(params="update-requirement", method=RequestMethod.POST)
	public String processSubmit(@ModelAttribute RequirementForm rf,
								BindingResult result,
								Model model,
								@RequestParam(value="attachment",required=false) MultipartFile document,
								SessionStatus status,
								HttpServletRequest request,
								HttpSession session) {

		Map map = new HashMap();
		try {
			Long orgId = (Long)session.getAttribute("organizationId");
			// rf.id cannot come from the request because of the binder rule, so it is the id of
			// the requirement loaded in setupForm.
			Requirement req = requirementManager.get(rf.id);
			if(req == null) {
				throw new RMsisException(ET.ENTITY_NOT_FOUND, "Requirement");
			}
			// Permission is checked again on submit, because the POST can arrive without going
			// through setupForm's check.
			if(!Util.canEditRequirement(req, security.getUserId(), security)) {
				throw new RMsisException(ET.ACCESS_DENIED, null);
			}
			// The inner try separates save-time failures, which redisplay the form with a
			// globalError, from the not-found and access errors above, which go to the
			// messageTemplate view.
			try {
				Map<String, String> customFieldErrorMap = new HashMap<String, String>();
				TimeTracking timeTracking = configManager.getTimeTracking();
				// The validator reports standard field errors through the BindingResult and custom
				// field errors, keyed by field, in the separate map; either kind blocks the save.
				reqValidator.validate(rf, result, request, orgId, customFieldErrorMap, timeTracking);
				if (result.hasErrors() || !customFieldErrorMap.isEmpty()) {
					model.addAttribute("customFieldErrors", customFieldErrorMap);
					// Passing the request makes the redisplayed page show the custom field values
					// the user just typed, not the stored ones.
					addModelAttributes(orgId, rf.getProjectId(), req, model, request);
					return "editRequirement";
				}
				// Saves the form and returns the updated requirement, whose id and project are
				// used for the redirect.
				req = requirementManager.submitRequirementForm(orgId, request, rf, req, document);
				
				// The session form is cleared only on success; on every error path it stays in the
				// session so the redisplayed page keeps the user's input.
				status.setComplete();
				String embedded = "";
				if(request.getParameter("embedded") != null)
					embedded += "&embedded=" + request.getParameter("embedded");
				
				projectManager.get(req.getProjectId());
				return "redirect:/requirement.html?id=" + req.getId() + embedded;
			}
			catch(Exception e) {
				addModelAttributes(orgId, rf.getProjectId(), req, model, request);
				model.addAttribute("globalError", e.getMessage());
				log.error(e.getMessage(), e);
				return "editRequirement";
			}
		}
		catch(Exception re) {
			Util.handleException(re, map, log);
			model.addAttribute("result", map);
			return "messageTemplate";
		}
	}

	@SuppressWarnings("unchecked")
	private void addModelAttributes(Long orgId, Long projectId, Requirement requirement, Model model, HttpServletRequest request) throws RMsisException {
		Project project = projectManager.get(projectId);
		model.addAttribute("isAssigneeFullName", configManager.isDisplayAssigneeFullName());
		
		// A null isPlanned counts as unplanned, so workflow and status data are added only for
		// planned requirements.
		if(requirement.getIsPlanned() != null && requirement.getIsPlanned()) {
			boolean isBasicWorkflow = configManager.isBasicWorkflow(workflowManager);
			model.addAttribute("isBasicWorkflow",isBasicWorkflow);
			// With a basic workflow, only the flag is set; status name and allowed transitions are
			// computed only for a configured workflow.
			if(!isBasicWorkflow) {
				RequirementStatus status = requirementStatusManager.get(requirement.getRequirementStatusId());
				String statusName = null;
				if(status != null) {
					statusName = status.getName();
				}
				model.addAttribute("requirementStatus", statusName);
				Long wfId = Util.getLong(configManager.getValueByName(SimpleConstants.WORKFLOW_ID));
				// Gets the transitions allowed from the requirement's current status in the
				// configured workflow, and Util.getActiveStatusStates reduces them to the states
				// this user may move to.
				MultiValueMap<Long, String> statusTransitionMap = workflowTransitionManager.getWorkflowTransitionPermissionMap(wfId, requirement.getRequirementStatusId(), true);
				model.addAttribute("activeStatusStates", Util.getActiveStatusStates(requirement, statusTransitionMap, security));
			}
		}
		
		List<CustomField> customFieldList = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
		model.addAttribute("customFieldList", customFieldList);
		
		// get hierarchical view options
		Map<Long,List<Map>> hierarchicalViewOptionsMap = new HashMap<Long,List<Map>>();
		// Only hierarchical-view fields get an option tree; other custom field types leave no
		// entry in this map.
		for(CustomField customField : customFieldList) {
			if(customField.getFieldType().getName().equals(SimpleConstants.HIERARCHICAL_VIEW_FIELD)) {
				hierarchicalViewOptionsMap.put(customField.getId(), getOptionsHash(customField.getFieldOptions()));
			}
		}
		model.addAttribute("heirarchicalViewOptionsMap", hierarchicalViewOptionsMap);
		
		MultiValueMap<Long, String> oldReqFieldMap = requirementFieldManager.getMapByEntityId(requirement.getId());
		Map<Long, String> fTypeHash = fieldTypeManager.getIdNameHash();
		
		// When there are no stored values and no request, no customFieldMap attribute is added at
		// all.
		if(oldReqFieldMap != null || request != null) {
			Map<Long, Object> customFieldMap = new HashMap<Long, Object>();
			List<String> singleValueFields = Util.getSingleValueFields();
			Map<String, String> optionHash = fieldOptionManager.getIdStringOptionHash();
			
			for(CustomField cf : customFieldList) {
				// locked fields are shown read-only; submitted values take precedence over stored ones
				if((requirement.getIsLocked() && !cf.getIsEditableForCommitted()) || cf.getFieldTypeId() == null) {
					// Locked requirements show fields not editable after commit in read-only form,
					// and fields without a type are always shown that way, whatever was submitted.
					customFieldMap.put(cf.getId(), Util.getViewableCustomFieldMap(oldReqFieldMap, cf, fTypeHash, optionHash));
				}
				else {
					String fType = fTypeHash.get(cf.getFieldTypeId());
					if(request != null) {
						// Single-value types store one String, and others store the String[] of
						// all submitted values; a field absent from the request maps to null.
						if(singleValueFields.contains(fType)) {
							customFieldMap.put(cf.getId(), request.getParameter(cf.getFieldName()));
						}
						else {
							customFieldMap.put(cf.getId(), request.getParameterValues(cf.getFieldName()));
						}
					}
					else if(oldReqFieldMap != null) {
						// For stored values, a single-value field takes the first entry and skips
						// an empty list, while a multi-value field keeps the whole list.
						List<String> values = oldReqFieldMap.get(cf.getId());
						if(values != null) {
							if(singleValueFields.contains(fType)) {
								if(!values.isEmpty()) {
									customFieldMap.put(cf.getId(), values.get(0));
								}
							}
							else {
								customFieldMap.put(cf.getId(), values);
							}
						}
					}
				}
			}
			model.addAttribute("customFieldMap", customFieldMap);
		}
		
		// The displayed key combines the project's key with the requirement's unique id.
		model.addAttribute("reqKey", Util.getRequirementKey(project.getProjectKey(), requirement.getUniqueId()));
		model.addAttribute("releaseList", projectReleaseManager.getReleaseListByProjectId(projectId, false, null));
		model.addAttribute("technicalRiskList", technicalRiskManager.getAllOptions());
		model.addAttribute("priorityList", priorityManager.getAllOptions());
		model.addAttribute("criticalityList", criticalityManager.getAllOptions());
		model.addAttribute("feasibilityList", feasibilityManager.getAllOptions());
		// The status choices offered depend on whether the requirement is planned.
		model.addAttribute("requirementStatusList", requirementStatusManager.getRequirementStatusList(requirement.getIsPlanned()));
		model.addAttribute("categoryList", categoryManager.getCategoryListByProjectId(projectId));
		
		model.addAttribute("isParent", requirementManager.isParent(requirement.getId()));
		model.addAttribute("effortUnit", configManager.getEffortUnit());
		model.addAttribute("isRequirementSummaryRte", configManager.isRequirementSummaryRte());
		model.addAttribute("isRTEAllowEquations", configManager.isRTEAllowEquations());	
		// add assignees
		List<User> allAssignees = userManager.getUsersByProjectIdAndPermission(projectId, Permission.EDIT_ALLOCATED_PLANNED_REQUIREMENT);
		List<User> processedAssignees = new ArrayList<User>();
		boolean containsAssignee = false;
		User currentAssignee = requirement.getAssignee();
		// Keeps only active users who hold the permission and notes whether the current assignee
		// is among them, using User.equals.
		for(User user : allAssignees) {
			if(user.getStatus().equals(UserStatus.ACTIVE)) {
				if(user.equals(currentAssignee)) {
					containsAssignee = true;
				}
				processedAssignees.add(user);
			}
		}
		// Appends a current assignee who was filtered out, for example a deactivated user, so the
		// selection still shows; with A active, B inactive and B assigned, the list is [A, B].
		if(!containsAssignee && currentAssignee != null)
			processedAssignees.add(currentAssignee);
		
		model.addAttribute("assigneeList", processedAssignees);
	}
	
	/**
	 * Converts each option to a map and indexes it by option id. The same map object goes into
	 * both the flat list and the index, so Util.makeFieldOptionHierarchy can link the maps into a
	 * tree.
	 */
	private List<Map> getOptionsHash(List<FieldOption> options) {
		List<Map> fieldOptions = new ArrayList();
		Map<Long, Map> idOptionHash = new HashMap<Long, Map>();
		Map optionMap;
		for(FieldOption fo : options) {
			optionMap = (Map)fo.toMap();
			fieldOptions.add(optionMap);
			idOptionHash.put(fo.getId(), optionMap);
		}
		
		return Util.makeFieldOptionHierarchy(fieldOptions, idOptionHash);
	}
}
