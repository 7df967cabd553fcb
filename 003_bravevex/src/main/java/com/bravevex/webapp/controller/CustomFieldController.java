/*
 * Serves the custom-field administration endpoints, each returning a "result" map in a
 * ModelAndView. It lists fields with their options and, in project scope, per-project enabled
 * flags; it saves fields and flat or hierarchical options, deletes options (optionally migrating
 * values) and fields, and toggles fields per project. It also writes one custom value on a test
 * step, test case or requirement and returns that entity's refreshed map. The organization id
 * comes from the session, except in the entity update, which reads it from the request. Exceptions
 * propagate to the inherited DefaultController handler.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.dao.EntityFieldDao;
import com.bravevex.dao.RequirementFieldDao;
import com.bravevex.dao.TestCaseFieldDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestStepFieldDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.jira.sync.custom.IssueInterface;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.FieldOption;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CustomFieldManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseFieldManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestStepFieldManager;
import com.bravevex.service.TestStepManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class CustomFieldController extends DefaultController{
    
    @Autowired
    SecurityHelper security;    
    
    @Autowired
    CustomFieldManager customFieldManager;
    
    @Autowired
    FieldOptionManager fieldOptionManager;
    
    @Autowired
    ProjectCustomFieldManager projectCustomFieldManager;
    
    @Autowired
    TestCaseManager testCaseManager;
    
    @Autowired
    TestStepManager testStepManager;
    
    @Autowired
    RequirementManager requirementManager;
    
    @Autowired
    TestStepFieldManager testStepFieldManager;
    
    @Autowired
    TestCaseFieldManager testCaseFieldManager;    
    
    @Autowired
    RequirementFieldManager requirementFieldManager;
    
    /**
     * The three entity field DAOs are only handed to Util.getEntityFieldDaoByEntityType in
     * deleteCustomFields, which picks one by entity type.
     */
    @Autowired
    RequirementFieldDao requirementFieldDao;
    
    @Autowired
    TestCaseFieldDao testCaseFieldDao;
    
    @Autowired
    TestStepFieldDao testStepFieldDao;
            
    /**
     * Used to find which test cases link to a test step, so an updated step can be mapped in the
     * context of one of them.
     */
    @Autowired
    TestCaseTestStepDao testCaseTestStepDao;    
    
    @Autowired
    ProjectManager projectManager;
    
    @Autowired
    ConfigManager configManager;
    
    @Autowired
    JiraSync jiraSync;
    
    @Autowired
    IssueInterface issueInterface;
   
    /**
     * Turns each field into its map and attaches its options under "options", looked up by field
     * id; an id with no entry in the hash gets null, as Map.get returns for a missing key. Output
     * order follows fieldList.
     */
    private List<Map> getCustomFieldListMap(List<CustomField> fieldList, Map<Long, List<Map>> fieldIdOptionsHash){
        List<Map> list = new ArrayList<Map>();
        for(CustomField field: fieldList){
            Map fieldMap = field.toMap();            
            fieldMap.put("options", fieldIdOptionsHash.get(field.getId()));
            list.add(fieldMap);
        }
        return list;
    }
        
    /**
     * Paged, searchable field listing. A positive projectId selects project scope and the project
     * permission; null, zero or negative falls back to the organization permission, e.g.
     * projectId=0 checks MANAGE_GLOBAL_CUSTOM_FIELDS for orgId. Without the chosen permission it
     * throws ACCESS_DENIED.
     */
    @RequestMapping(value = "/apis/getCustomFields")
    public ModelAndView getCustomFields(HttpSession session, 
                                        @RequestParam(value="startIndex", required=false) Integer startIndex,
                                        @RequestParam(value="results", required=false) Integer maxResults,
                                        @RequestParam(value="search", required=false) String search,
                                        @RequestParam(value="entityType", required=false) String entityType,
                                        @RequestParam(value="projectId", required=false) Long projectId) throws RMsisException{
        
        Map<String, Object> result = new HashMap<String, Object>();
        // Cast from the session attribute; if the attribute is absent, null is passed on to the
        // permission check and managers.
        Long orgId = (Long)session.getAttribute("organizationId");
        boolean manageCustomFieldsPermission;
        if(projectId != null && projectId > 0l) {
        	manageCustomFieldsPermission = security.hasPermission(projectId, Permission.MANAGE_PROJECT_CUSTOM_FIELDS);
        }else {
        	manageCustomFieldsPermission = security.hasOrgPermission(orgId, Permission.MANAGE_GLOBAL_CUSTOM_FIELDS);
        }
        if(manageCustomFieldsPermission) {
        	Map<String, Object> filter = new HashMap<String, Object>();
            filter.put("search", search);            
            // The count is taken while the filter holds only "search", before the paging keys are
            // added, so totalRecords covers every match rather than just the requested page.
            result.put("totalRecords", customFieldManager.getCustomFieldsCountByOrganizationId(orgId, projectId, entityType, filter));
            
            filter.put("startIndex", startIndex);
            filter.put("maxResults", maxResults);
            // The options hash is fetched with no field filter and then indexed by id for each
            // listed field.
            Map<Long, List<Map>> fieldIdOptionsMap = fieldOptionManager.getFieldIdOptionsHash();
            List<Map> cfListMap = getCustomFieldListMap(customFieldManager.getCustomFieldsByOrganizationId(orgId, projectId, entityType, filter), fieldIdOptionsMap);
            // Only project-scoped listings get an "isEnabled" key; organization-scoped maps have
            // none. Example: enabled ids [5, 9] give field 9 true and field 7 false.
            if(projectId != null && projectId > 0l) {
            	List<Long> projectEnabledCustomFields = projectCustomFieldManager.getEnabledCustomFieldIdsByProjectId(orgId, projectId, entityType);
            	for(Map cfMap : cfListMap) {
            		// The id is read back from the map through Util.getLong; a null result is
            		// treated as not enabled.
            		Long id = Util.getLong(cfMap.get("id"));
            		if(id != null && projectEnabledCustomFields.contains(id)) {
            			cfMap.put("isEnabled", true);
            		}else {
            			cfMap.put("isEnabled", false);
            		}
            		
            	}
            }
            result.put("customFieldList", cfListMap);
            
            // All three flags equal manageCustomFieldsPermission, which is always true here
            // because the false case threw above.
            HashMap<String, Boolean> permissions = new HashMap<String, Boolean>();
            permissions.put("create", manageCustomFieldsPermission);
            permissions.put("edit", manageCustomFieldsPermission);
            permissions.put("delete", manageCustomFieldsPermission);
            result.put("permissions", permissions);
            
            // Unlike the other endpoints, this one names its view, "projectTable"; the rest return
            // a ModelAndView with no view name.
            return new ModelAndView("projectTable").addObject("result", result);
        }else {
        	// no permission to manage custom fields
        	throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }        

    /**
     * Creates or updates a field through customFieldManager, passing entityType last, unlike the
     * request order. customFieldId is required; the manager decides between create and update from
     * it. "hasErrors" false is set only when the save returns; failures throw to the inherited
     * handler.
     */
    @RequestMapping(value = "/apis/saveOrUpdateCustomField")
    public ModelAndView saveOrUpdateCustomField(@RequestParam(value="projectId", required=false) Long projectId,
                                                @RequestParam("customFieldId") Long customFieldId,
                                                @RequestParam(value="name", required=false) String name,
                                                @RequestParam(value="entityType", required=false) String entityType,
                                                @RequestParam(value="fieldTypeId", required=false) Long fieldTypeId,
                                                @RequestParam(value="fieldUnit", required=false) String fieldUnit,
                                                @RequestParam(value="isEditableForCommitted", required=false) Boolean isEditableForCommitted,
                                                HttpSession session) throws RMsisException{
        
    	Map<String, Object> result = new HashMap<String, Object>();
        Long orgId = (Long)session.getAttribute("organizationId");
        CustomField customField = customFieldManager.saveOrUpdateCustomField(orgId, projectId, customFieldId, name, fieldTypeId, fieldUnit, isEditableForCommitted, entityType);
        
        result.put("customField", customField.toMap());
        result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }        
    
    /**
     * Saves a flat option by passing null as the parent id, then returns the saved option's map.
     */
    @RequestMapping(value = "/apis/saveOrUpdateFieldOption")
    public ModelAndView saveOrUpdateFieldOption(@RequestParam("customFieldId") Long customFieldId, 
                                                @RequestParam("fieldOptionId") Long fieldOptionId,
                                                @RequestParam(value="name", required=false) String name) throws RMsisException{
    	
    	Map<String, Object> result = new HashMap<String, Object>();
        
        FieldOption fieldOption = fieldOptionManager.saveOrUpdateFieldOption(customFieldId, fieldOptionId, name, null);
        
        result.put("fieldOption", fieldOption.toMap());
                
        result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Saves an option under parentFieldOptionId and then returns the field's whole option tree
     * rebuilt from scratch, so the client can replace its tree in one step.
     */
    @RequestMapping(value = "/apis/saveOrUpdateHierarchicalFieldOption")
    public ModelAndView saveOrUpdateHierarchicalFieldOption(@RequestParam("customFieldId") Long customFieldId, 
                                                            @RequestParam("fieldOptionId") Long fieldOptionId,
                                                            @RequestParam(value="name", required=false) String name,
                                                            @RequestParam(value="parentFieldOptionId", required=false) Long parentFieldOptionId) throws RMsisException{
        						 												 													
    	Map<String, Object> result = new HashMap<String, Object>();
    	                
        FieldOption fieldOption = fieldOptionManager.saveOrUpdateFieldOption(customFieldId, fieldOptionId, name, parentFieldOptionId);
        
        result.put("fieldOption", fieldOption.toMap());
        
        // Options are reloaded by the saved option's own field id rather than the request
        // parameter, and converted to maps before building the hierarchy.
        List<Map> fos = Util.getDomainHashMap((Collection) fieldOptionManager.getByFieldId(fieldOption.getFieldId()));            
        
        // A null parent makes Util.makeFieldOptionHierarchy start from the root options.
        result.put("fieldOptionList", Util.makeFieldOptionHierarchy(fos, null));        
        result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
        
    /**
     * Deletes an option and returns the manager's result map as is, without adding "hasErrors".
     * optionMap is an optional JSON object parsed with Jackson; migrate defaults to false.
     */
    @RequestMapping(value = "/apis/deleteFieldOption")
    public ModelAndView deleteFieldOption(@RequestParam("fieldOptionId") Long fieldOptionId,
    									  @RequestParam("entityType") String entityType,
    									  @RequestParam(value="optionMap", required=false) String optionMapStr,
    									  @RequestParam(value="migrate", required=false) Boolean migrate) throws Exception{
    	
        Map optionMap = null;
        
        // A null, empty or whitespace-only string leaves optionMap null; anything else must be
        // valid JSON, and a parse error escapes as an exception to the inherited handler.
        if(optionMapStr != null && !optionMapStr.trim().equals("")){    		
            ObjectMapper mapper = new ObjectMapper();    		
            optionMap = mapper.readValue(optionMapStr, Map.class);        
        }
        
        if(migrate == null) migrate = false;
                
        Map result = fieldOptionManager.deleteFieldOption(fieldOptionId, entityType, optionMap, migrate);
        
        return new ModelAndView().addObject("result", result);
    }    
    
    /**
     * Deletes the listed fields for the organization, optionally within a project. entityType
     * picks the field DAO whose stored values the manager works with, and force defaults to false
     * when omitted.
     */
    @RequestMapping(value = "/apis/deleteCustomFields")
    public ModelAndView deleteCustomFields(@RequestParam("customFieldIds") List<Long> customFieldIds,
                                           @RequestParam("entityType") String entityType,
                                           @RequestParam(value="projectId", required=false) Long projectId,
                                           @RequestParam(value="force", required=false) Boolean force,
                                           HttpSession session) throws RMsisException{
    	
    	Map<String, Object> result = new HashMap<String, Object>();
        Long orgId = (Long)session.getAttribute("organizationId");
        EntityFieldDao entityFieldDao = Util.getEntityFieldDaoByEntityType(entityType, requirementFieldDao, testCaseFieldDao, testStepFieldDao);
        if(force == null) force = false;
        customFieldManager.deleteCustomFields(orgId, projectId, customFieldIds, entityType, entityFieldDao, force);        
        
        result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }        

    /**
     * Enables a field for the organization, or for the given project when projectId is supplied;
     * projectId is passed through unchecked, null included.
     */
    @RequestMapping(value = "/apis/enableCustomField")
    public ModelAndView enableCustomField(@RequestParam("customFieldId") Long customFieldId,
                                          @RequestParam(value="projectId", required=false) Long projectId,
                                          HttpSession session) throws RMsisException{
    	Map<String, Object> result = new HashMap<String, Object>();        
        Long orgId = (Long)session.getAttribute("organizationId");
        customFieldManager.enableCustomField(orgId, projectId, customFieldId);            
        result.put("hasErrors", false);        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Mirror of enableCustomField, calling disableCustomField with the same arguments.
     */
    @RequestMapping(value = "/apis/disableCustomField")
    public ModelAndView disableCustomField(@RequestParam("customFieldId") Long customFieldId,
                                           @RequestParam(value="projectId", required=false) Long projectId,
                                           HttpSession session) throws RMsisException{
    	Map<String, Object> result = new HashMap<String, Object>();
        Long orgId = (Long)session.getAttribute("organizationId");
        customFieldManager.disableCustomField(orgId, projectId, customFieldId);                    
        result.put("hasErrors", false);        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Writes one custom field value on an entity, then reloads that entity and returns its map so
     * the client sees stored data. entityType must match "TESTSTEP", "TESTCASE" or "REQUIREMENT"
     * exactly, case included; any other value throws ENTITY_NAME_NOT_SUPPORTED, and a null one
     * throws INVALID_ARGS.
     */
    @RequestMapping(value = "/apis/updateEntityCustomAttribute")
    public ModelAndView updateEntityCustomAttribute(HttpServletRequest request,
                                                    @RequestParam("projectId") Long projectId,
                                                    @RequestParam("entityType") String entityType,
                                                    @RequestParam("entityId") Long entityId,
                                                    @RequestParam("customFieldId") Long customFieldId,
                                                    @RequestParam("customFieldValue") String customFieldValue,
                                                    @RequestParam(value="addCustomFieldValue", required=false) boolean addCustomFieldValue) throws RMsisException{
                                                    		
    	Map<String, Object> result = new HashMap<String, Object>();
    	// The user id is only used when building a requirement's map.
    	Long userId = security.getUserId();
        if(entityType != null){
        	// Read from the request attributes, not the session as the other endpoints do.
        	Long orgId = (Long)request.getAttribute("organizationId");
        	
        	if(entityType.equals("TESTSTEP")){
                // In every branch the value is written first and the entity fetched afterwards, so
                // the returned map reflects the update.
                testStepFieldManager.updateEntityCustomAttribute(projectId, entityId, customFieldId, customFieldValue, addCustomFieldValue);
                TestStep ts = testStepManager.get(entityId);
                List<TestCaseTestStep> tctss = testCaseTestStepDao.getTestCaseIdsByTestStepId(entityId);
                // the test step must belong to at least one test case
                if(tctss.isEmpty()) throw new RMsisException(ET.ENTITY_NOT_FOUND, "Test Step");
                // The step's map is built against the first test-case link, tctss.get(0); the
                // remaining arguments are passed as nulls and two false flags.
                result.put("entity", testStepManager.getTestStepHashMap(ts, tctss.get(0), null, null, null, null, null, null, null, null, null, null, null, false, false));
            }else if(entityType.equals("TESTCASE")){
                testCaseFieldManager.updateEntityCustomAttribute(projectId, entityId, customFieldId, customFieldValue, addCustomFieldValue);
                TestCase tc = testCaseManager.get(entityId);
                result.put("entity", testCaseManager.getTestCaseMap(orgId, projectId, tc, null));
            }else if(entityType.equals("REQUIREMENT")){
                requirementFieldManager.updateEntityCustomAttribute(projectId, entityId, customFieldId, customFieldValue, addCustomFieldValue);                
                Requirement req = requirementManager.get(entityId);
                result.put("entity", requirementManager.getRequirementHashMap(orgId, req, userId));
            }else{
                // unsupported entity type
                throw new RMsisException(ET.ENTITY_NAME_NOT_SUPPORTED, entityType);
            }        
        
        	// Reached only when one of the three entity branches ran without throwing.
        	result.put("hasErrors", false);
        	return new ModelAndView().addObject("result", result);
        }else{            			
        	// entity type is missing
        	throw new RMsisException(ET.INVALID_ARGS, null);        	 
        }                
    }
}
