/*
 * Validates a test case form by rejecting an empty or whitespace-only name on the "name" field of
 * the Spring Errors, then checking "TESTCASE" custom fields into the separate map.
 */
package com.bravevex.validator;

import com.bravevex.exception.RMsisException;
import com.bravevex.forms.TestCaseForm;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;

public class TestCaseValidator {
	@Autowired
	CustomFieldsValidator customFieldsValidator;
	
	public TestCaseValidator() {
		
	}
		
	public void validate(TestCaseForm tf, Errors errors,HttpServletRequest request,Long projectId,  Long orgId, Map<String, String> customFieldErrorMap) throws RMsisException {
		if(!StringUtils.hasText(tf.getName())) {
			errors.rejectValue("name", "required.testCase.text", "required");
		}
				
		// This runs even when the name was rejected, so both kinds of error come back together.
		customFieldsValidator.validate(projectId, orgId, "TESTCASE", request, customFieldErrorMap);
	}
}
