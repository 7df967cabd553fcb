/*
 * Turns numeric error codes plus an optional data object into user-facing message text, and
 * carries that code inside a checked exception. The three-argument constructor hands its code and
 * data to the static generateMessage, which picks a message template in one large switch and fills
 * it from the data object. The data object's type depends on the case: a String, a Map, a List of
 * model objects, or a list of other exceptions. Requirement and test-case lists are rendered by
 * two private helpers that append a bracketed key list, and a final step appends a period to the
 * finished text.
 */
package com.bravevex.exception;

import com.bravevex.Util;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;

import java.util.List;
import java.util.Map;

/**
 * Checked exception whose message is either passed in directly or generated from an error code;
 * callers that need to branch on the failure read getErrorCode.
 */
public class RMsisException extends Exception {
	/**
	 * Stays 0 when either message-only constructor is used, so a code of 0 means the message was
	 * supplied directly rather than generated.
	 */
	private int errorCode = 0;

	public RMsisException(String msg) {
		super(msg);
	}

	public RMsisException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	/**
	 * The message must be built inside the super call because super must come first;
	 * generateMessage is static, so it can run before the instance exists, and the code is stored
	 * only afterwards.
	 */
	public RMsisException(int errorCode, Object data) {
		super(generateMessage(errorCode, data));
		this.errorCode = errorCode;
	}
	
	/**
	 * Joins each exception's message with a newline between entries and none at the end, so an
	 * empty list yields an empty string and a single exception yields its message unchanged; a
	 * null message is concatenated as the text "null".
	 */
	public static String generateMessage(List<RMsisException> exs) {
		String exception = "";
		
		int count = exs.size();
		for(int i = 0; i < count; i++) {
			if(i != 0) {
				exception += "\n";
			}
			exception += exs.get(i).getMessage();
		}
		
		return exception;
	}
	
	/**
	 * Only the case label decides the template; data is cast per case, so a caller must pass the
	 * type that case expects or a ClassCastException is thrown. Unrecognised codes fall to the
	 * default text, and every result then goes through the trailing-period step at the end.
	 */
	public static String generateMessage(int errorCode, Object data){
		String exception = "";
		switch(errorCode){
		case ET.ERROR : exception += "An error has occurred"; break;
		// Expects a String entity name, for example "Project" gives "Project not found"; the local
		// variable declared here is reused by the ENTITY_REQUIRED case further down.
		case ET.ENTITY_NOT_FOUND : 
			String entity = (String)data;
			exception += entity+" not found";
			break;
			
		case ET.REQS_NOT_FOUND : exception += "Requirement(s) not found"; break;
		
		// Combines several exceptions into one newline-separated message. Nested messages keep
		// their own trailing periods, and the outer period step still runs afterwards. If data is
		// not a List, nothing is added, so the message is just the period (or empty when the code
		// is 4).
		case ET.MULTI_EXCEPTION : 
			if(data instanceof List){
				List<RMsisException> exs = (List<RMsisException>)data;
				exception += generateMessage(exs);
			}
			break;
		// The requirement-list suffix comes from getRequirementsKey, which returns an empty string
		// for null, non-list or empty data, so the sentence then ends without any key list.
		case ET.DEL_REQS_ACCESS_DENIED : exception += "Access denied to delete requirement(s)"+getRequirementsKey(data); break;
		
		case ET.DEL_REQS_ALREADY_LOCKED : exception += "Requirement(s) already committed and cannot be deleted"+getRequirementsKey(data); break;
		
		case ET.DEL_REQS_HAS_LOCKED_CHILDREN : exception += "Requirement(s) have committed children and cannot be deleted"+getRequirementsKey(data); break;
		
		case ET.INDENT_REQS_NOT_PLANNED : exception += "Indent operation can only be performed on planned requirements"; break;
		
		case ET.INDENT_REQS_ACCESS_DENIED : exception += "Access denied for indentation of requirement(s)"+getRequirementsKey(data); break;
		
		case ET.INDENT_REQS_ALREADY_INDENTED : exception += "Requirement(s) cannot be indented"+getRequirementsKey(data); break;
		
		case ET.INDENT_REQS_CANNOT_MAKE_PARENT : exception += "Previous requirement(s) cannot be defined as parent because either they have committed versions or you do not have permissions to edit them"+getRequirementsKey(data); break;
		
		case ET.OUTDENT_REQS_NOT_PLANNED : exception += "Outdent operation can only be performed on planned requirements"; break;
		
		case ET.OUTDENT_REQS_ACCESS_DENIED : exception += "Access denied to outdent requirement(s)"+getRequirementsKey(data); break;
		
		case ET.OUTDENT_REQS_ALREADY_OUTDENTED : exception += "Requirement(s) already outdented"+getRequirementsKey(data); break;
		
		case ET.OUTDENT_REQS_CANNOT_MAKE_PARENT : exception += "Requirement(s) cannot be defined as parent because they have committed versions"+getRequirementsKey(data); break;
		
		case ET.DEL_RELEASE_ACCESS_DENIED : exception += "You are not authorized to delete project release(s)"; break;
		
		// Release names are joined with " ," and wrapped in double quotes, so releases named R1
		// and R2 give Release(s) "R1 ,R2" …; non-list data leaves the message empty apart from the
		// period.
		case ET.DEL_RELEASES_HAS_REQS : 
			if(data instanceof List){
				List<ProjectRelease> releases = (List<ProjectRelease>)data;
				String releaseString = "";
				int count = releases.size();
				for(int i = 0; i < count; i++) {
					if(i != 0) {
						releaseString += " ,";
					}
					releaseString += releases.get(i).getName();
				}
				exception += "Release(s) \""+releaseString+"\" cannot be deleted, because they are associated with requirements";
			}
			break;
			
		case ET.SAME_NAME_RELEASE_SYNC :
		case ET.CREATE_VERSION_ONLY_AT_LEAF : exception += "Create version is only allowed at leaf level"+getRequirementsKey(data); break;
		
		case ET.CREATE_VERSION_NOT_LOCKED : exception += "Create version is only allowed for committed requirements. The following requirements are not committed"+getRequirementsKey(data); break;
		
		case ET.OPERATION_NOT_SUPPORTED : 
			String operation = (String)data;
			exception += "Operation "+operation+" not supported";
			break;
			
		case ET.CREATE_REQ_ACCESS_DENIED : exception += "You are not authorized to create requirement"; break;
		
		// Assigns the entity variable declared in the ENTITY_NOT_FOUND case; a switch body forms
		// one scope, so the name is visible here but must be given a value again before use.
		case ET.ENTITY_REQUIRED: 
			entity = (String)data;
			exception += entity+" cannot be left blank";
			break;
			
		case ET.REQ_NOT_PLANNED : exception += "Requirement must be planned"; break;
		
		case ET.REQ_FIELD_NON_EDITABLE_FOR_PARENT : exception += "This field is non editable for parent requirement"; break;
		
		 // Embeds a newline and a confirmation question after the key list, so this text reads as
		 // a prompt and not only as an error.
		 case ET.SAME_RELEASE_MULTI_VERSION : exception += "This release is already assigned to Requirement(s): "+getRequirementsKey(data) +
		       			 	"\nAre you sure, you want to assign same release to this version of requirement"; break;
		      
		case ET.REQ_COMMITTED_NOT_MODIFIED: exception += "Requirement is committed and cannot be modified"; break;
		
		case ET.ACCESS_DENIED : exception += "Access Denied"; break;
		
		// The data detail is appended, after a space, only when data is non-null; otherwise the
		// text is just "Invalid arguments".
		case ET.INVALID_ARGS : exception += "Invalid arguments"; 
			if(data != null) {
				exception += " "+Util.getString(data);
			}
			break;
		case ET.EFFORT_NOT_LESS_THAN_ZERO : exception += "Estimated effort cannot be less than zero"; break;
		
		case ET.INDENT_REQ_ALREADY_INDENTED: exception += "Requirement already indented"; break;
		
		case ET.ERROR_IN_CONFIGURING_DEPENDENCY: exception += "Error in configuring dependency for requirement"; break;
		
		case ET.ALREADY_A_DEPENDENCY_OF_PARENT: exception += "Already a dependency of parent requirement"; break;
		
		case ET.CYCLIC_DEPENDENCY_ERROR: exception += "Cyclic dependency error"; break;
	
		case ET.DISABLED_DEPENDENCY_REMOVE_FROM_PARENT: exception += "This dependency is inherited from parent requirement. If you want to remove this dependency then please remove this dependency from parent requirement"; break;
		
		case ET.NO_REQS_SELECTED : exception += "No requirement(s) selected"; break;
		
		case ET.OPR_ALLOWED_ONLY_FOR_LEAF_LEVEL : exception += "This operation is allowed only for leaf level requirement(s)"; break;
		
		case ET.NO_REQS_SELECTED_OR_MARKED: exception += "No requirement(s) selected/marked for baseline"; break;
		
		case ET.BASELINE_NAME_ALREADY_EXISTS: exception += "Baseline name \""+Util.getString(data)+"\" already exists in this project"; break;
		
		case ET.REQ_COMMITTED_ATTACH_DOCUMENT: exception += "This requirement version is committed and document/link cannot be attached to this requirement"; break;
		
		case ET.REQ_COMMITTED_REMOVE_DOCUMENT: exception += "This requirement version is committed and document/link cannot be dissociated with this requirement"; break;
		
		case ET.EMPTY_UPLOAD: exception += "Uploaded file is empty"; break;
		
		case ET.LEVEL_CANNOT_BE_NULL_OR_LESS_THAN_ZERO : exception += "Level cannot be null or less than zero"; break;
		
		case ET.LEVEL_MUST_BE_ZERO_TO_INSERT_AT_TOP : exception += "Level must be zero, in order to insert at top"; break;
		
		// The level is converted with Util.getInteger before concatenation, so data need not
		// already be an Integer.
		case ET.REQ_CANNOT_BE_INSERTED_AT_THIS_LEVEL : exception += "Requirement cannot be inserted at this level ("+Util.getInteger(data)+")"; break;
		
		case ET.REQ_CANNOT_BE_INSERTED_AT_THIS_POSITION : exception += "Requirement cannot be inserted at this position"; break;
		
		case ET.UNABLE_TO_FIND_VERSIONS : exception += "Unable to find versions"; break;
		
		// Ids are converted with Util.getLong before being shown.
		case ET.REQ_NOT_FOUND_WITH_ID : exception += "Requirement not found with id : "+Util.getLong(data); break;
		
		case ET.PREV_REQ_NOT_FOUND_WITH_ID : exception += "Previous requirement not found with id : "+Util.getLong(data); break;
		
		case ET.PREV_REQ_MUST_BE_PLANNED : exception += "Previous requirement must be a planned requirement"; break;
		
		case ET.REQ_CANNOT_MOVED_INTO_CHILD : exception += "Requirement cannot be moved under its child requirement"; break;
		
		case ET.REQ_ALREADY_THERE : exception += "Requirement is already there"; break;
		
		case ET.ID_CANNOT_BE_NULL_OR_ZERO : exception += Util.getString(data)+" id cannot be null or zero"; break;
		
		case ET.ENTITY_NAME_NOT_SUPPORTED : exception += "Entity name not supported"; break;
		
		case ET.UNABLE_TO_UPDATE_ENTITY : exception += "Unable to update "+Util.getString(data); break;
		
		case ET.INVALID_UNIQUE_ID_NO_TEST_CASE_FOUND : exception += "Invalid id, no test case found"; break;
		
		case ET.EMPTY_MAP_TO_CREATE_DATA : exception += "Empty map to create data"; break;
		
		case ET.ENTITY_ALREADY_EXISTS : exception += Util.getString(data)+" already exists"; break;
		
		case ET.INVALID_ENTITY : exception += "Invalid "+Util.getString(data); break;
		
		// This label is a literal rather than an ET constant; Java rejects duplicate case labels,
		// so it cannot equal any other label in this switch.
		case 74 : exception += "Activating a new user will exceed the number of users in your current license. Please upgrade your license to activate new users"; break;
		
		case ET.CANNOT_DEACTIVATE_ADMIN_ACCOUNT : exception += "Cannot disable jira administrator account"; break;
		
		// Expects a Map with the keys "serverIds" and "serverId"; the text contains <br/> tags, so
		// it is meant for HTML display, and null data throws NullPointerException at map.get.
		case ET.INVALID_JIRA_SERVER_ID_TO_CONNECT : 
			Map map = (Map)data;
			exception += "RMsis is already connected to JIRA instance "+map.get("serverIds")+"<br/>It can be connected to only one Jira instance. <br/>It cannot be connected to this JIRA instance \""+map.get("serverId")+"\"";
			break;
			
		case ET.ERROR_PARSING_FILE : exception += "Error parsing file, processing stopped on line "+Util.getInteger(data); break;
		
		case ET.EMPTY_OR_INVALID_FILE : exception += "Empty or invalid file"; break;
		case ET.START_INDEX_GREATER_THAN_EQUAL_TO_ZERO : exception += "Start index parameter must be greater than equal to zero"; break;
		case ET.MAX_RESULTS_GREATER_THAN_ZERO : exception += "Max results parameter must be greater than zero"; break;
		case ET.USER_ALREADY_IN_ANOTHER_ORG : exception += "User already exists in another organization"; break;
		case ET.BOTH_NEW_AND_EXISTING_ROWS_ARE_IGNORED_NOTHING_TO_PROCESS : exception += "Both new and existing rows are ignored, nothing to process"; break;
		case ET.REPEATED_ROW : exception += "Repeated row"; break;
		case ET.NO_RECORDS_TRY_WITH_DIFFERENT_OPTIONS : exception += "No record to save or update, try again with different options or file"; break;
		case ET.AN_ERROR_WHILE_LINKING_TEST_CASE_TO_REQ : exception += "An error occurred while linking test case to requirement"; break;
		case ET.ERROR_IN_LINKING_ARTIFACT_TO_REQ : exception += "Error in linking artifact to requirement"; break;
		case ET.ERROR_IN_ACTIVATING_USER : exception += "Error in activating user"; break;
		case ET.ERROR_IN_DEACTIVATING_USER : exception += "Error in de-activating user"; break;
		case ET.OPR_NOT_SPECIFIED : exception += "Operation not specified"; break;
		case ET.ACCESS_DENIED_PERMISSION : exception += "You are not authorized to "+Util.getString(data); break;
		case ET.ALREADY_A_DEPENDENT_OF_PARENT: exception += "Already a dependent of parent requirement"; break;
		case ET.VERSIONS_ALREADY_EXPORTED : exception += "The following requirements or their versions are already exported "+ getRequirementsKey(data); break;
		case ET.AN_ERROR_WHILE_LINKING_TEST_CASE_TO_ARTIFACT : exception += "An error occurred while linking test case to artifact"; break;
		case ET.NO_TCS_FOUND : exception += "No test-cases found"; break;
		case ET.NO_REGRESSION_FOUND : exception += "No regression found"; break;
		// Data is concatenated directly, so null shows up as the text "null" instead of failing.
		case ET.SYSTEM_DEFINED_ROLE_NON_EDITABLE : exception += "This role \""+data+"\" is system defined and cannot be updated"; break;
		case ET.FIELD_OPTION_ALREADY_ASSOCIATED: exception += "This field option is already associated with some "+ data + "(s)"; break;
		case ET.CUSTOM_FIELD_ALREADY_ASSOCIATED: exception += "This custom field is already associated with some " + data ; break;
		case ET.CUSTOM_FIELD_ASSOCIATED_WITH_OPTIONS : exception += "This custom field is already associated with some option(s)"; break;
		// When a Map is given, it reads "entity" and "limit", for example entity "Name" and limit
		// 50 give "Name length cannot exceed 50 characters"; the break inside the if skips the
		// generic fallback text used for null data.
		case ET.ENTITY_LENGTH_EXCEEDED :
			if(data != null){
				Map<String, Object> mapData = (Map<String, Object>)data;
				exception += mapData.get("entity")+" length cannot exceed "+mapData.get("limit")+" characters"; break;
			}
			exception += "Field length exceeded"; break;
		case 104 : exception += "License key is not valid"; break;
		case ET.DEL_REQS_HAS_LINKED_ISSUES : exception += "The following requirement(s) have some linked issues\n"+ getRequirementsKey(data); break;
		case ET.DEL_REQS_HAS_DEPENDENTS : exception += "The following requirement(s) have some dependent requirements\n"+ getRequirementsKey(data); break;
		case ET.DEL_REQS_HAS_DEPENDS_ON_REQS : exception += "The following requirement(s) depend on other requirements\n"+ getRequirementsKey(data); break;
		case ET.WORKFLOW_TRANSITION_NOT_DEFINED: exception += "Workflow transition is not defined"+ getRequirementsKey(data); break;
		case ET.WORKFLOW_TRANSITION_ACCESS_DENIED : exception += "You are not authorized for this transition"+ getRequirementsKey(data); break;
		case ET.REQUIREMENT_MUST_BE_ASSIGNED: exception += "Requirement must be assigned to someone"+ getRequirementsKey(data); break;
		case ET.OUTDENT_REQS_CANNOT_UNLINK_PARENT: exception += "Requirement(s) cannot be unlinked from parent because You do not permissions to edit them"+ getRequirementsKey(data); break;
		// Calls toString on data with no null check, so this case and the next two require
		// non-null data; the status text is lower-cased to fit into the sentence.
		case ET.REQ_ALREADY_STATUS_CANNOT_CHANGE_ASSIGNEE: exception += "Requirement already "+data.toString().toLowerCase()+" and assignee cannot be changed. You can create new version of this requirement to assign requirement to someone else"; break;
		case ET.ENTITY_MUST_BE_MAPPED: exception += data.toString()+" must be mapped"; break;
		case ET.INTERNAL_ERROR: exception += "Internal Error: "+data.toString(); break;
		case ET.CANNOT_DELTEE_ALL_OPTIONS: exception += "You cannot delete all options"; break;
		case ET.INVALID_CONFIG: exception += "Invalid Configuration"; break;
		case ET.UPGRADE_ON_PROGRESS: exception += "RMsis upgrade is on progress. Please wait for some time and then try again later"; break;
		case ET.MARK_DELETED_CANNOT_BE_ACTIVATED: exception += "This user is already deleted in JIRA, and it cannot be activated or de-activated"; break;
		case ET.STORED_IDS_NOT_FOUND: exception += "Internal Error: Unable to find selected ids"; break;
		// Expects the table name as a String; a non-String value throws ClassCastException.
		case ET.TABLE_NAME_NOT_SUPPORTED: 
			String tableName = (String)data;
			exception += "Table name "+tableName+" not supported"; break;
		case ET.OPR_NOT_ALLOWED_FOR_LOCKED_REQS: exception += "Requirement(s) already committed. This operation is not allowed for committed requirement(s) : "+ getRequirementsKey(data); break;
		case ET.REQS_HAS_ALREADY_EXPORTED_ARTIFACTS: exception += "Requirement(s) have already exported JIRA issues: "+ getRequirementsKey(data) + "\nAre you sure, you want to create another JIRA issue(s)"; break;
		case 123: exception += "This installation will not accept a trial license now! Please contact support@vendor.example to continue using RMsis"; break;
		case ET.SIZE_NOT_LESS_THAN_ZERO: exception += "Size cannot be less than zero"; break;
		case ET.EFFORT_FORMAT_NOT_VALID: exception += "Invalid format"; break;
		case ET.EFFORT_UNIT_NOT_SUPPORTED: exception += "Effort unit not supported"; break;
		case ET.BULK_OPR_ON_THIS_FIELD_NOT_SUPPORTED: 
			String field = (String)data;
			exception += "Bulk operation on field \""+field+"\" not supported"; break;
		case ET.BULK_OPR_ACCESS_DENIED: exception += "Access denied for bulk operation on requirement(s)"+getRequirementsKey(data); break;
		case ET.TR_COMMITTED_NOT_MODIFIED : exception += "Test Run is already committed and cannot be modified"; break;
		case ET.ONLY_SELF_FILTERS_CAN_BE_DELETED : exception += "This filter is not created by you. You are not authorized to delete this filter"; break;
		case 131 : exception += "RMsis License doesn't support confluence"; break; 
		// Data is appended as-is after the dash; a null value prints as "null".
		case ET.CONFLUENCE_API_NOT_SUPPORTED : exception +="Confluence API not supported with RMsis - "+data; break;
		// Expects the project name as a String, quoted inside the message.
		case ET.DISABLED_PROJECT_ACCESSED:
			String projectName = (String) data;
			exception += "Project \"" + projectName + "\" is disabled by administrator. Please select another project or contact to administrator.";
			break;
		case ET.SAME_NAME_CUSTOM_FIELD_ALREADY_ENABLED:
			// A null map leaves only the period; otherwise the isGlobal entry, read through
			// Util.getBoolean, selects between the words "global" and "local".
			Map m = (Map) data;
			if (m != null) {
				boolean isGlobal = Util.getBoolean(m.get("isGlobal"));
				String scope = "";
				if(isGlobal){
					scope = "global";
				}else{
					scope = "local";
				}
				exception += "A custom field with this name is already enabled in "+scope +" scope";
			}
			break;
		case ET.TC_COMMITTED_CANNOT_ADD_MODIFY_TEST_STEP : exception += "The test case is already committed, you cannot add/modify test steps for this test case."; break;
		case ET.TC_COMMITTED_CANNOT_DELETE_TEST_STEP : exception += "The test case is already committed, you cannot delete test steps for this test case."; break;
		case ET.CREATE_JIRA_ISSUES_LENGTH_EXCEEDED : exception += "Summary of following requirements has exceeded the limit of 255 characters for jira issue summary: "+ getRequirementsKey(data); break;
		
	    case ET.TC_COMMITTED_NOT_MODIFIED: exception += "Test Case is already committed and cannot be modified"; break;
	    case ET.DELETE_TEST_STEPS_ALREADY_ASSOCIATED_WITH_TEST_RUN: exception += "Test Step(s) cannot be deleted, because they are already associated with some test run(s)"; break;
	    case ET.SCR_ENABLED_TC_STATUS_NOT_DEFINED: exception += "Please select the value for Test Case Status"; break;
	    case ET.SCR_ENABLED_TS_STATUS_NOT_DEFINED: exception += "Please select the value for Test Step Status"; break;
	    // Test-case lists go through getTestCasesKey, which mirrors getRequirementsKey but builds
	    // keys with Util.getFullTestCaseKey.
	    case ET.DEL_TCS_ALREADY_LOCKED: exception += "The following testcase(s) are already committed and cannot be deleted\n"+getTestCasesKey(data); break;
	    case ET.DEL_TC_ALREADY_LOCKED: exception += "Testcase already committed and cannot be deleted"; break;
	    case ET.DEL_TCS_HAS_DEPENDS_ON_TCS: exception += "The following testcase(s) depend on other testcases\n"+ getTestCasesKey(data); break;
	    case ET.DEL_TCS_HAS_DEPENDENTS: exception += "The following testcase(s) have some dependent testcases\n"+ getTestCasesKey(data); break;
	    case ET.DEL_TCS_HAS_LINKED_ISSUES: exception += "The following testcase(s) have some linked issues\n"+ getTestCasesKey(data); break;
	    case ET.DEL_TCS_HAS_LINKED_REQS: exception += "The following testcase(s) have some linked requirement(s)\n"+ getTestCasesKey(data); break;
		case ET.STALE_REQUIREMENT_VIEW_NEED_UPDATION : exception += "Planned Requirement view has been updated by somebody else. Please reload the view then create the requirement again"; break;
		// The names list is formatted by Util.getListOfStrings and placed inside one pair of
		// quotes.
		case ET.BASELINE_NAMES_ALREADY_EXISTS: exception += "Baseline(s) with name \""+Util.getListOfStrings(data)+"\" already exists in this project"; break;
		// Same name-joining as DEL_RELEASES_HAS_REQS, but the text mentions test runs; non-list
		// data again leaves only the period.
		case ET.DEL_RELEASES_HAS_TRS : 
			if(data instanceof List){
				List<ProjectRelease> releases = (List<ProjectRelease>)data;
				String releaseString = "";
				int count = releases.size();
				for(int i = 0; i < count; i++) {
					if(i != 0) {
						releaseString += " ,";
					}
					releaseString += releases.get(i).getName();
				}
				exception += "Release(s) \""+releaseString+"\" cannot be deleted, because they are associated with test-runs";
			}
			break;
		case ET.OPR_NOT_ALLOWED_FOR_LOCKED_TCS : exception += "Test case(s) already committed. This operation is not allowed for committed test cases(s) : "+ getTestCasesKey(data); break;
		// Unknown codes share the generic text used for ET.ERROR, so an unrecognised code never
		// throws here.
		default : exception += "An error has occurred"; break;
		}
		// A period is appended for every code except 4; this is also why an empty data case still
		// yields "." rather than an empty message.
		if(errorCode != 4){
			exception += ".";
		}

		return exception;
	}
		
	/**
	 * Returns " [" + keys + "]", with keys joined by " ," and each built by
	 * Util.getFullRequirementKey. For example, two requirements give " [k1 ,k2]", where k1 and k2
	 * stand for whatever that call returns. Null, non-list or empty data gives "". The list cast
	 * is unchecked, so a list element that is not a Requirement fails with ClassCastException when
	 * it is passed to the key method.
	 */
	private static String getRequirementsKey(Object data){
		String reqString = "";
		if(data != null && data instanceof List){
			List<Requirement> requirements = (List<Requirement>)data;
			if(!requirements.isEmpty()) {
				int count = requirements.size();
				reqString = " ["; 
				for(int i = 0; i < count; i++) {
					if(i != 0) {
						reqString += " ,";
					}
					reqString +=  Util.getFullRequirementKey(requirements.get(i));
				}
				reqString += "]"; 
			}
		}		
		return reqString;
	}
	
	/**
	 * Same format as getRequirementsKey: a leading space, square brackets and " ," separators, or
	 * an empty string for null, non-list or empty data. Each element must be a TestCase, otherwise
	 * the implicit cast at the key call throws.
	 */
	private static String getTestCasesKey(Object data){
		String tcString = "";
		if(data != null && data instanceof List){
			List<TestCase> tcs = (List<TestCase>)data;
			if(!tcs.isEmpty()) {
				int count = tcs.size();
				tcString = " ["; 
				for(int i = 0; i < count; i++) {
					if(i != 0) {
						tcString += " ,";
					}
					tcString +=  Util.getFullTestCaseKey(tcs.get(i));
				}
				tcString += "]"; 
			}
		}		
		return tcString;
	}

	/**
	 * Returns the code passed to the (int, Object) constructor, or 0 for exceptions created from a
	 * plain message.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
