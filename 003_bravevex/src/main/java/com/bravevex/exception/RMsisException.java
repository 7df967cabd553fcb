package com.bravevex.exception;

import com.bravevex.Util;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;

import java.util.List;
import java.util.Map;

public class RMsisException extends Exception {
	private int errorCode = 0;

	public RMsisException(String msg) {
		super(msg);
	}

	public RMsisException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public RMsisException(int errorCode, Object data) {
		super(generateMessage(errorCode, data));
		this.errorCode = errorCode;
	}
	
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
	
	public static String generateMessage(int errorCode, Object data){
		String exception = "";
		switch(errorCode){
		case 1 : exception += "An error has occurred"; break;
		case 2 : 
			String entity = (String)data;
			exception += entity+" not found";
			break;
			
		case 3 : exception += "Requirement(s) not found"; break;
		
		case 4 : 
			if(data instanceof List){
				List<RMsisException> exs = (List<RMsisException>)data;
				exception += generateMessage(exs);
			}
			break;
		case 5 : exception += "Access denied to delete requirement(s)"+getRequirementsKey(data); break;
		
		case 6 : exception += "Requirement(s) already committed and cannot be deleted"+getRequirementsKey(data); break;
		
		case 7 : exception += "Requirement(s) have committed children and cannot be deleted"+getRequirementsKey(data); break;
		
		case 8 : exception += "Indent operation can only be performed on planned requirements"; break;
		
		case 9 : exception += "Access denied for indentation of requirement(s)"+getRequirementsKey(data); break;
		
		case 10 : exception += "Requirement(s) cannot be indented"+getRequirementsKey(data); break;
		
		case 11 : exception += "Previous requirement(s) cannot be defined as parent because either they have committed versions or you do not have permissions to edit them"+getRequirementsKey(data); break;
		
		case 12 : exception += "Outdent operation can only be performed on planned requirements"; break;
		
		case 13 : exception += "Access denied to outdent requirement(s)"+getRequirementsKey(data); break;
		
		case 14 : exception += "Requirement(s) already outdented"+getRequirementsKey(data); break;
		
		case 15 : exception += "Requirement(s) cannot be defined as parent because they have committed versions"+getRequirementsKey(data); break;
		
		case 16 : exception += "You are not authorized to delete project release(s)"; break;
		
		case 17 : 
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
			
		case 93 :
		case 18 : exception += "Create version is only allowed at leaf level"+getRequirementsKey(data); break;
		
		case 19 : exception += "Create version is only allowed for committed requirements. The following requirements are not committed"+getRequirementsKey(data); break;
		
		case 20 : 
			String operation = (String)data;
			exception += "Operation "+operation+" not supported";
			break;
			
		case 25 : exception += "You are not authorized to create requirement"; break;
		
		case 26: 
			entity = (String)data;
			exception += entity+" cannot be left blank";
			break;
			
		case 27 : exception += "Requirement must be planned"; break;
		
		case 28 : exception += "This field is non editable for parent requirement"; break;
		
		 case 29 : exception += "This release is already assigned to Requirement(s): "+getRequirementsKey(data) +
		       			 	"\nAre you sure, you want to assign same release to this version of requirement"; break;
		      
		case 30: exception += "Requirement is committed and cannot be modified"; break;
		
		case 31 : exception += "Access Denied"; break;
		
		case 32 : exception += "Invalid arguments"; 
			if(data != null) {
				exception += " "+Util.getString(data);
			}
			break;
		case 33 : exception += "Estimated effort cannot be less than zero"; break;
		
		case 34: exception += "Requirement already indented"; break;
		
		case 35: exception += "Error in configuring dependency for requirement"; break;
		
		case 36: exception += "Already a dependency of parent requirement"; break;
		
		case 37: exception += "Cyclic dependency error"; break;
	
		case 38: exception += "This dependency is inherited from parent requirement. If you want to remove this dependency then please remove this dependency from parent requirement"; break;
		
		case 39 : exception += "No requirement(s) selected"; break;
		
		case 40 : exception += "This operation is allowed only for leaf level requirement(s)"; break;
		
		case 43: exception += "No requirement(s) selected/marked for baseline"; break;
		
		case 44: exception += "Baseline name \""+Util.getString(data)+"\" already exists in this project"; break;
		
		case 47: exception += "This requirement version is committed and document/link cannot be attached to this requirement"; break;
		
		case 48: exception += "This requirement version is committed and document/link cannot be dissociated with this requirement"; break;
		
		case 49: exception += "Uploaded file is empty"; break;
		
		case 51 : exception += "Level cannot be null or less than zero"; break;
		
		case 52 : exception += "Level must be zero, in order to insert at top"; break;
		
		case 53 : exception += "Requirement cannot be inserted at this level ("+Util.getInteger(data)+")"; break;
		
		case 54 : exception += "Requirement cannot be inserted at this position"; break;
		
		case 58 : exception += "Unable to find versions"; break;
		
		case 59 : exception += "Requirement not found with id : "+Util.getLong(data); break;
		
		case 60 : exception += "Previous requirement not found with id : "+Util.getLong(data); break;
		
		case 61 : exception += "Previous requirement must be a planned requirement"; break;
		
		case 62 : exception += "Requirement cannot be moved under its child requirement"; break;
		
		case 63 : exception += "Requirement is already there"; break;
		
		case 64 : exception += Util.getString(data)+" id cannot be null or zero"; break;
		
		case 68 : exception += "Entity name not supported"; break;
		
		case 69 : exception += "Unable to update "+Util.getString(data); break;
		
		case 70 : exception += "Invalid id, no test case found"; break;
		
		case 71 : exception += "Empty map to create data"; break;
		
		case 72 : exception += Util.getString(data)+" already exists"; break;
		
		case 73 : exception += "Invalid "+Util.getString(data); break;
		
		case 74 : exception += "Activating a new user will exceed the number of users in your current license. Please upgrade your license to activate new users"; break;
		
		case 75 : exception += "Cannot disable jira administrator account"; break;
		
		case 76 : 
			Map map = (Map)data;
			exception += "RMsis is already connected to JIRA instance "+map.get("serverIds")+"<br/>It can be connected to only one Jira instance. <br/>It cannot be connected to this JIRA instance \""+map.get("serverId")+"\"";
			break;
			
		case 77 : exception += "Error parsing file, processing stopped on line "+Util.getInteger(data); break;
		
		case 78 : exception += "Empty or invalid file"; break;
		case 79 : exception += "Start index parameter must be greater than equal to zero"; break;
		case 80 : exception += "Max results parameter must be greater than zero"; break;
		case 81 : exception += "User already exists in another organization"; break;
		case 84 : exception += "Both new and existing rows are ignored, nothing to process"; break;
		case 85 : exception += "Repeated row"; break;
		case 86 : exception += "No record to save or update, try again with different options or file"; break;
		case 87 : exception += "An error occurred while linking test case to requirement"; break;
		case 88 : exception += "Error in linking artifact to requirement"; break;
		case 89 : exception += "Error in activating user"; break;
		case 90 : exception += "Error in de-activating user"; break;
		case 91 : exception += "Operation not specified"; break;
		case 92 : exception += "You are not authorized to "+Util.getString(data); break;
		case 94: exception += "Already a dependent of parent requirement"; break;
		case 95 : exception += "The following requirements or their versions are already exported "+ getRequirementsKey(data); break;
		case 96 : exception += "An error occurred while linking test case to artifact"; break;
		case 97 : exception += "No test-cases found"; break;
		case 98 : exception += "No regression found"; break;
		case 99 : exception += "This role \""+data+"\" is system defined and cannot be updated"; break;
		case 100: exception += "This field option is already associated with some "+ data + "(s)"; break;
		case 101: exception += "This custom field is already associated with some " + data ; break;
		case 102 : exception += "This custom field is already associated with some option(s)"; break;
		case 103 :
			if(data != null){
				Map<String, Object> mapData = (Map<String, Object>)data;
				exception += mapData.get("entity")+" length cannot exceed "+mapData.get("limit")+" characters"; break;
			}
			exception += "Field length exceeded"; break;
		case 104 : exception += "License key is not valid"; break;
		case 105 : exception += "The following requirement(s) have some linked issues\n"+ getRequirementsKey(data); break;
		case 106 : exception += "The following requirement(s) have some dependent requirements\n"+ getRequirementsKey(data); break;
		case 107 : exception += "The following requirement(s) depend on other requirements\n"+ getRequirementsKey(data); break;
		case 108: exception += "Workflow transition is not defined"+ getRequirementsKey(data); break;
		case 109 : exception += "You are not authorized for this transition"+ getRequirementsKey(data); break;
		case 110: exception += "Requirement must be assigned to someone"+ getRequirementsKey(data); break;
		case 111: exception += "Requirement(s) cannot be unlinked from parent because You do not permissions to edit them"+ getRequirementsKey(data); break;
		case 112: exception += "Requirement already "+data.toString().toLowerCase()+" and assignee cannot be changed. You can create new version of this requirement to assign requirement to someone else"; break;
		case 113: exception += data.toString()+" must be mapped"; break;
		case 114: exception += "Internal Error: "+data.toString(); break;
		case 115: exception += "You cannot delete all options"; break;
		case 116: exception += "Invalid Configuration"; break;
		case 117: exception += "RMsis upgrade is on progress. Please wait for some time and then try again later"; break;
		case 118: exception += "This user is already deleted in JIRA, and it cannot be activated or de-activated"; break;
		case 119: exception += "Internal Error: Unable to find selected ids"; break;
		case 120: 
			String tableName = (String)data;
			exception += "Table name "+tableName+" not supported"; break;
		case 121: exception += "Requirement(s) already committed. This operation is not allowed for committed requirement(s) : "+ getRequirementsKey(data); break;
		case 122: exception += "Requirement(s) have already exported JIRA issues: "+ getRequirementsKey(data) + "\nAre you sure, you want to create another JIRA issue(s)"; break;
		case 123: exception += "This installation will not accept a trial license now! Please contact support@vendor.example to continue using RMsis"; break;
		case 124: exception += "Size cannot be less than zero"; break;
		case 125: exception += "Invalid format"; break;
		case 126: exception += "Effort unit not supported"; break;
		case 127: 
			String field = (String)data;
			exception += "Bulk operation on field \""+field+"\" not supported"; break;
		case 128: exception += "Access denied for bulk operation on requirement(s)"+getRequirementsKey(data); break;
		case 129 : exception += "Test Run is already committed and cannot be modified"; break;
		case 130 : exception += "This filter is not created by you. You are not authorized to delete this filter"; break;
		case 131 : exception += "RMsis License doesn't support confluence"; break; 
		case 132 : exception +="Confluence API not supported with RMsis - "+data; break;
		case 133:
			String projectName = (String) data;
			exception += "Project \"" + projectName + "\" is disabled by administrator. Please select another project or contact to administrator.";
			break;
		case 134:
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
		case 135 : exception += "The test case is already committed, you cannot add/modify test steps for this test case."; break;
		case 136 : exception += "The test case is already committed, you cannot delete test steps for this test case."; break;
		case 137 : exception += "Summary of following requirements has exceeded the limit of 255 characters for jira issue summary: "+ getRequirementsKey(data); break;
		
	    case 138: exception += "Test Case is already committed and cannot be modified"; break;
	    case 139: exception += "Test Step(s) cannot be deleted, because they are already associated with some test run(s)"; break;
	    case 140: exception += "Please select the value for Test Case Status"; break;
	    case 141: exception += "Please select the value for Test Step Status"; break;
	    case 142: exception += "The following testcase(s) are already committed and cannot be deleted\n"+getTestCasesKey(data); break;
	    case 143: exception += "Testcase already committed and cannot be deleted"; break;
	    case 144: exception += "The following testcase(s) depend on other testcases\n"+ getTestCasesKey(data); break;
	    case 145: exception += "The following testcase(s) have some dependent testcases\n"+ getTestCasesKey(data); break;
	    case 146: exception += "The following testcase(s) have some linked issues\n"+ getTestCasesKey(data); break;
	    case 147: exception += "The following testcase(s) have some linked requirement(s)\n"+ getTestCasesKey(data); break;
		case 148 : exception += "Planned Requirement view has been updated by somebody else. Please reload the view then create the requirement again"; break;
		case 149: exception += "Baseline(s) with name \""+Util.getListOfStrings(data)+"\" already exists in this project"; break;
		case 150 : 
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
		case 151 : exception += "Test case(s) already committed. This operation is not allowed for committed test cases(s) : "+ getTestCasesKey(data); break;
		default : exception += "An error has occurred"; break;
		}
		if(errorCode != 4){
			exception += ".";
		}

		return exception;
	}
		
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

	public int getErrorCode() {
		return errorCode;
	}
}
