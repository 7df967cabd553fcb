/*
 * Admin-only maintenance endpoints, each running one or two ConfigManager migration or correction
 * operations and reporting through the messageTemplate view. Each handler reads the isAdmin
 * request attribute, which defaults to false, and otherwise returns a not-authorized error. The
 * rich-text-in-PDF migration takes three requests. A plain visit selects a pre-migration page.
 * migrate=true runs the migration and lists failed items on a warning page. An update-values
 * submission saves corrected texts, keyed by ids taken from parameter-name prefixes.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.service.ConfigManager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MigrationController extends DefaultController {

    @Autowired
    ConfigManager configManager;
    
    @Autowired
    JiraSync jiraSync;
    
    @RequestMapping("migrate/multipleLinks")
	public ModelAndView migrateMultipleLinks(HttpServletRequest request){
    	Map<String, Object> result = new HashMap<String, Object>();
		// A missing attribute counts as false, so unauthenticated or unflagged requests are
		// denied.
		boolean isAdmin = Util.getBoolean(request.getAttribute("isAdmin"), false);
		if(isAdmin){
			configManager.migrateMultipleLinks();
			
			result.put("hasErrors", false);
			result.put("message", "Migration successfully done.");
		} else {
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page.");
		}
		
    	return new ModelAndView("messageTemplate").addObject("result", result);
    }

    @RequestMapping("migrate/duplicateArtifactLinks")
  	public ModelAndView duplicateArtifactLinks(HttpServletRequest request) throws Exception{
    	Map<String, Object> result = new HashMap<String, Object>();
		boolean isAdmin = Util.getBoolean(request.getAttribute("isAdmin"), false);
		if(isAdmin){
			// The duplicate fix runs before the full resync through jiraSync. Neither call is
			// caught here, so an exception leaves this method, which declares throws Exception.
			configManager.duplicateArtifactBug();
			configManager.reSyncAllArtifacts(jiraSync);
			
			result.put("hasErrors", false);
			result.put("message", "Migration successfully done.");
		} else {
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page.");
		}
		
    	return new ModelAndView("messageTemplate").addObject("result", result);
    }
    
    @RequestMapping("migrate/disableContainerWarning")
  	public ModelAndView disableContainerWarning(HttpServletRequest request){
    	Map<String, Object> result = new HashMap<String, Object>();
		boolean isAdmin = Util.getBoolean(request.getAttribute("isAdmin"), false);
		if(isAdmin){
			configManager.disableContainerWarning();
			
			result.put("hasErrors", false);
			result.put("message", "Container warning successfully disabled.");
		} else {
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page.");
		}
		
    	return new ModelAndView("messageTemplate").addObject("result", result);
    }

    @RequestMapping("dbValidationAndCorrection")
  	public ModelAndView dbConsistencyCheck(HttpServletRequest request){
    	Map<String, Object> result = new HashMap<String, Object>();
		boolean isAdmin = Util.getBoolean(request.getAttribute("isAdmin"), false);
		if(isAdmin){
			// The endpoint is named dbValidationAndCorrection, but all it runs is
			// migrateNonContainerRequirements.
			configManager.migrateNonContainerRequirements();
			
			result.put("hasErrors", false);
			result.put("message", "DB validated and corrected successfully.");
		} else {
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page.");
		}
		
    	return new ModelAndView("messageTemplate").addObject("result", result);
    }
    
    @SuppressWarnings("unchecked")
	@RequestMapping("migrate/richTextInPdf")
    public ModelAndView richTextInPDF(@RequestParam(value="migrate", required=false) Boolean migrate, HttpServletRequest request){
    	Map<String, Object> result = new HashMap<String, Object>();
		boolean isAdmin = Util.getBoolean(request.getAttribute("isAdmin"), false);
		if(isAdmin){
			if(migrate != null && migrate){
				// Four empty maps are passed to the migration and checked afterwards. Any entry
				// left in them marks a requirement description, requirement field, TC field or TS
				// field whose text was not migrated.
				Map<Long, String> unsuccessfulReqIdDescMap = new HashMap<Long, String>();
				Map<Long, String> unsuccessfulReqFieldIdTextMap = new HashMap<Long, String>();
				Map<Long, String> unsuccessfulTCFieldIdTextMap = new HashMap<Long, String>();
				Map<Long, String> unsuccessfulTSFieldIdTextMap = new HashMap<Long, String>();
				configManager.migrateRichTextInPDF(unsuccessfulReqIdDescMap, unsuccessfulReqFieldIdTextMap, unsuccessfulTCFieldIdTextMap, unsuccessfulTSFieldIdTextMap);
				if(unsuccessfulReqIdDescMap.isEmpty() && unsuccessfulReqFieldIdTextMap.isEmpty() && unsuccessfulTCFieldIdTextMap.isEmpty() && unsuccessfulTSFieldIdTextMap.isEmpty()){
					result.put("hasErrors", false);
    				result.put("message", "Migration successfully completed.");
    				// Only a fully successful run returns here; with failures, the maps and page
    				// name are sent to messageTemplate at the end.
    				return new ModelAndView("messageTemplate").addObject("result", result);
				} else {
					result.put("unsuccessfulReqIdDescMap", unsuccessfulReqIdDescMap);
					result.put("unsuccessfulReqFieldIdTextMap", unsuccessfulReqFieldIdTextMap);
					result.put("unsuccessfulTCFieldIdTextMap", unsuccessfulTCFieldIdTextMap);
					result.put("unsuccessfulTSFieldIdTextMap", unsuccessfulTSFieldIdTextMap);
					// The page key names the warning page that the messageTemplate view is given,
					// along with the four failure maps.
					result.put("page", "migrations/migrateRichTextInPDFWarning");
				}
			} else {
				if(request.getParameter("update-values") != null){
					// Submitted parameter names carry the id after a type prefix. For example,
					// "reqId-42" gives substring(6) = "42", which becomes 42L, and that
					// parameter's value is the new description. "rfId-" is 5 characters, so its
					// substring starts at 5. Parameters with other names are ignored.
					Enumeration<String> params = request.getParameterNames();
					Map<Long, String> reqIdDescMap = new HashMap<Long, String>();
					Map<Long, String> rfIdTextMap = new HashMap<Long, String>();
					Map<Long, String> tcfIdTextMap = new HashMap<Long, String>();
					Map<Long, String> tsfIdTextMap = new HashMap<Long, String>();
					while (params.hasMoreElements()) {
						String paramName = params.nextElement();
						if(paramName.startsWith("reqId-")){
							reqIdDescMap.put(Util.getLong(paramName.substring(6)), request.getParameter(paramName));
						} else if(paramName.startsWith("rfId-")){
							rfIdTextMap.put(Util.getLong(paramName.substring(5)), request.getParameter(paramName));
						} else if(paramName.startsWith("tcfId-")){
							tcfIdTextMap.put(Util.getLong(paramName.substring(6)), request.getParameter(paramName));
						} else if(paramName.startsWith("tsfId-")){
							tsfIdTextMap.put(Util.getLong(paramName.substring(6)), request.getParameter(paramName));
						}
					}
					// The corrected texts from all four maps are saved in one call, then success
					// is reported without a second check.
					configManager.updateRichTextContentDueToMigration(reqIdDescMap, rfIdTextMap, tcfIdTextMap, tsfIdTextMap);
					result.put("hasErrors", false);
    				result.put("message", "Migration successfully completed.");
    				return new ModelAndView("messageTemplate").addObject("result", result);
				} else {
					// With neither migrate nor update-values set, only the pre-migration page name
					// is returned.
					result.put("page", "migrations/preMigrateRichTextInPDF");
				}
			}
		} else {
			result.put("hasErrors", true);
			result.put("error", "You are not authorized to access this page.");
		}
		
		return new ModelAndView("messageTemplate").addObject("result", result);
    }
}
