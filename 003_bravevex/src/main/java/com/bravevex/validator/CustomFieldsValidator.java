/*
 * Checks the request parameters submitted for a project's enabled custom fields of one entity
 * type, and records one message per failing field name in a map the caller supplies. Field type
 * ids are turned into type names through the field type manager's id-to-name hash. Text-type
 * fields get a length check and, for integer or real types, a format check. JIRA special fields
 * are checked through the issue interface. Fields without a type id, and parameters that are
 * absent or blank, are skipped.
 */
package com.bravevex.validator;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.custom.IssueInterface;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.utils.CFUtils;
import com.bravevex.utils.DataUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomFieldsValidator {
	@Autowired
	private ProjectCustomFieldManager pCFManager;
	
	@Autowired
	private FieldTypeManager fieldTypeManager;

	@Autowired
	private IssueInterface issueInterface;
		
	public CustomFieldsValidator() {
		
	}
		
	/**
	 * The map is only added to and never cleared, so entries the caller already placed there are
	 * kept.
	 */
	public void validate(Long projectId, Long orgId, String entityType, HttpServletRequest request, Map<String, String> customFieldErrorMap) throws RMsisException {
		List<CustomField> customFields = pCFManager.getEnabledCustomFieldsByProjectId(orgId, projectId, entityType);
		Map<Long, String> fTypeHash = fieldTypeManager.getIdNameHash();
		List<String> textTypeFields = CFUtils.getTextTypeFields(); 
		
		for(CustomField cf : customFields) {
			if(cf.getFieldTypeId() != null){
				String fType = fTypeHash.get(cf.getFieldTypeId());
				if(textTypeFields.contains(fType)) {
					String value = request.getParameter(cf.getFieldName());
					if(value==null)continue;
					
					value = value.trim();
					// Length is measured after trimming, so a 260-character value made of 255
					// characters plus 5 trailing spaces passes.
					if(value.length()>255) {
						customFieldErrorMap.put(cf.getFieldName(), "Field length cannot exceeds 255 characters.");						
						continue;
					}
					
					// A blank value is accepted once it passes the length check; the numeric
					// checks run only on non-empty input.
					if(value.isEmpty())continue;
					// Text types other than integer and real get only the length check.
					if(SimpleConstants.INTEGER_FIELD.equals(fType)) {
						if(!DataUtils.isInteger(value)) {
							customFieldErrorMap.put(cf.getFieldName(), "Field value must be valid integer.");
						}						
					} else if(SimpleConstants.REAL_VALUE_FIELD.equals(fType)) {
						if(!DataUtils.isReal(value)) {
							customFieldErrorMap.put(cf.getFieldName(), "Field value must be valid real number.");
						}
					}
				} else if(SimpleConstants.JIRA_SPECIAL_FIELD.equals(fType)) {
					String value = request.getParameter(cf.getFieldName());
					if(value==null)continue;
					
					value = value.trim();
					if(value.isEmpty())continue;
					
					// validation of JIRA special fields is delegated to the issue interface
					Map<String, Object> map = issueInterface.getValidate(cf.getFieldName(), value);
					// The result is read as an "error" map holding "exists" and "message", plus a
					// top-level "validated" flag.
					Map<String, Object> error = (Map<String, Object>)map.get("error");
					Boolean hasError = (Boolean)error.get("exists");
					if(hasError) {
						customFieldErrorMap.put(cf.getFieldName(), (String) error.get("message"));
					} else {
						// A "validated" value that is null or false is reported as invalid.
						Boolean validated = (Boolean)map.get("validated");
						if (!Boolean.TRUE.equals(validated))
							customFieldErrorMap.put(cf.getFieldName(), "Field value is not valid");
					}
				}
			}
		}		
	}
}
