/*
 * Validates a submitted requirement before it is saved. It first checks the form's own fields: the
 * text must be present, and both effort values must parse through TimeTracking and not be
 * negative. It then loads the project's enabled requirement custom fields and checks each
 * submitted value against its field type. Problems with form fields go into the Spring Errors
 * object. Problems with custom fields go into customFieldErrorMap, keyed by field name, so the
 * caller must supply both collectors and read both.
 */
package com.bravevex.validator;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.forms.RequirementForm;
import com.bravevex.jira.sync.custom.IssueInterface;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;

public class RequirementValidator {
	
	@Autowired
	FieldTypeManager fieldTypeManager;
	
	@Autowired
	private ProjectCustomFieldManager projectCustomFieldManager;
	
	@Autowired
	IssueInterface issueInterface;
	
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void validate(RequirementForm rf, Errors errors, HttpServletRequest request, Long orgId, Map<String, String> customFieldErrorMap, TimeTracking timeTracking) throws RMsisException {
        //check for required fields
        if (!StringUtils.hasText(rf.text)) {
            // hasText fails on null, on the empty string and on whitespace only, so a text of just
            // spaces is reported with the "required" default message.
            errors.rejectValue("text", "required.requirement.text", "required");
        }
        
		try{
			// A negative parse result and a parse failure raise the same "invalid.effort.format"
			// code; for example, if parseEffort returns -1.0, the "effort" field is rejected.
			Double effort = timeTracking.parseEffort(rf.effort);
			if(effort<0) errors.rejectValue("effort", "invalid.effort.format");
		}catch(RMsisException ignored){
			errors.rejectValue("effort", "invalid.effort.format");
		}
		try{
			// This block catches any Exception, not only RMsisException, so every failure while
			// parsing the actual effort turns into the same field error.
			Double actualEffort = timeTracking.parseEffort(rf.actualEffort);
			if(actualEffort<0) errors.rejectValue("actualEffort", "invalid.effort.format");
		}catch(Exception ignored){
			errors.rejectValue("actualEffort", "invalid.effort.format");
		}
        
        // Only custom fields that are enabled for this project and scoped to "REQUIREMENT" are
        // checked; disabled fields are never validated.
        List<CustomField> customFields = projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, rf.getProjectId(), "REQUIREMENT");
        // Maps each field type id to its type name; the name picks which branch below applies to
        // each custom field.
        Map<Long, String> fTypeHash = fieldTypeManager.getIdNameHash();
        List<String> textTypeFields = Util.getTextTypeFields();
        String value;
        
        for(CustomField cf : customFields) {
        	// A field with no type id has no name to branch on, so its submitted value is not
        	// checked at all.
        	if (cf.getFieldTypeId() == null) continue;
        	
        	String fType = fTypeHash.get(cf.getFieldTypeId());
        	
        	if (textTypeFields.contains(fType)) {
        		value = request.getParameter(cf.getFieldName());
        		// A missing request parameter means the field was not submitted and is skipped;
        		// only present values are trimmed and checked.
        		if (value != null) {
        			value = value.trim();
            	
            	// Length is measured after trimming, so a 260-character value with 10 spaces
            	// around it passes as 250. The continue keeps a length error from being
            	// overwritten by a type error for the same field.
            	if (value.length() > 255) {
            		customFieldErrorMap.put(cf.getFieldName(), "Field length cannot exceeds 255 characters.");
                    continue;
            	}
            	
            	// An empty value after trimming passes, so blank optional numeric fields are
            	// accepted; integer and real parsing runs only on non-empty input.
            	if (!value.isEmpty()) {
            		if (fType.equals(SimpleConstants.INTEGER_FIELD)) {
            			if (!Util.isInteger(value)) customFieldErrorMap.put(cf.getFieldName(), "Field value must be valid integer.");
            		} else if (fType.equals(SimpleConstants.REAL_VALUE_FIELD)) {
            			if (!Util.isReal(value)) customFieldErrorMap.put(cf.getFieldName(), "Field value must be valid real number.");
            		}
            	}
        		}
        	} else if (SimpleConstants.JIRA_SPECIAL_FIELD.equals(fType)) {
        		value = request.getParameter(cf.getFieldName());
        		if (value != null) {
        			value = value.trim();
        			if (!value.isEmpty()) {
        				// Validation is handed to issueInterface. The returned map is expected to
        				// hold an "error" submap with a boolean "exists" and a "message", plus a
        				// "validated" flag.
        				Map map = issueInterface.getValidate(cf.getFieldName(), value);
        				Map<String, Object> error = (Map<String, Object>) map.get("error");
        				// The primitive cast unboxes "exists", so the error submap must carry that
        				// key.
        				boolean hasError = (boolean)error.get("exists");
        				if (hasError) { 
    						customFieldErrorMap.put(cf.getFieldName(), (String)error.get("message"));
        				} else {
        					Boolean validated = (Boolean)map.get("validated");
            				// Anything other than exactly Boolean.TRUE, including null, counts as
            				// a failure and gets the generic message.
            				if(!Boolean.TRUE.equals(validated)) {
            					customFieldErrorMap.put(cf.getFieldName(), "Field value is not valid");
            				}
        				}
        			}
        		}
        	}
        }
	}
}
