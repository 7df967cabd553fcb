/*
 * Drives a multi-request CSV import wizard. Its state lives in an Importer kept in the HTTP
 * session under the importer's own id. step1 checks the caller's permissions for the target table,
 * then builds a new importer or gives an existing one a new file. step2 stores the column mapping
 * and extra settings, step3 stores value mappings, import runs the import and close drops the
 * importer from the session. Each step after step1 finds the importer only by the importId sent
 * with the request. A session that has lost the attribute gets "Importer not found".
 */
package com.bravevex.webapp.controller;

import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.dao.TestCycleTestCaseDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.importer.Importer;
import com.bravevex.rmsis.importer.RequirementImporter;
import com.bravevex.rmsis.importer.TestCaseImporter;
import com.bravevex.rmsis.importer.TestRunImporter;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.CriticalityManager;
import com.bravevex.service.FeasibilityManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.PriorityManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementStatusManager;
import com.bravevex.service.TechnicalRiskManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.WorkflowManager;
import com.bravevex.service.WorkflowTransitionManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class GenericImportController extends DefaultController {
	protected final Log log = LogFactory.getLog(getClass());
	/**
	 * Used for the permission checks in step1, and also passed into the requirement and test-case
	 * importers.
	 */
	@Autowired
	SecurityHelper security;
	/**
	 * This manager and the ones below are not called in this class; they only feed the importer
	 * constructors in getImporter.
	 */
	@Autowired
	ProjectManager projectManager;
	@Autowired
	RequirementManager requirementManager;
	@Autowired
	ProjectReleaseManager releaseManager;
	@Autowired
	TechnicalRiskManager technicalRiskManager;
	@Autowired
	PriorityManager priorityManager;
	@Autowired
	CriticalityManager criticalityManager;
	@Autowired
	FeasibilityManager feasibilityManager;
	@Autowired
	RequirementStatusManager requirementStatusManager;
	@Autowired
	CategoryManager categoryManager;
	@Autowired 
	FieldTypeManager fieldTypeManager;
	@Autowired 
	FieldOptionManager fieldOptionManager;
	@Autowired
	WorkflowManager workflowManager;
	@Autowired
	ConfigManager configManager;
	@Autowired
	UserManager userManager;
	@Autowired
	WorkflowTransitionManager workflowTransitionManager;
	@Autowired
	TestCaseManager testCaseManager;
	@Autowired
	TestCaseCategoryManager testCaseCategoryManager;
	@Autowired
	TestCaseStatusManager testCaseStatusManager;
	@Autowired
	TestCycleManager testCycleManager;
	@Autowired
	ProjectCustomFieldManager projectCustomFieldManager;

	/**
	 * Both DAOs are handed only to TestRunImporter.
	 */
	@Autowired
	TestCycleTestCaseDao testCycleTestCaseDao;
	
	@Autowired
	TestCaseTestStepDao testCaseTestStepDao;
	
	
	
	/**
	 * Opens or continues an import. Without importId it creates and stores a new importer; with
	 * one it swaps in a newly uploaded file on the stored importer. The reply is written straight
	 * to the response as JSON shaped as {"result": {...}}.
	 */
	@RequestMapping("/importCSV/step1")
	public ModelAndView importCSVStep1(HttpServletResponse response, HttpSession session,
			@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="testRunId", required=false) Long testRunId,
			@RequestParam(value="tableName", required=false) String tableName,
			@RequestParam(value="csvFile", required=false) MultipartFile csvFile,
			@RequestParam(value="importId", required=false) String importId) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		response.setContentType("text/plain");
		// Set at sign-in by JiraSyncController.loginBravevex. It is null if the session never
		// signed in that way, and only the requirement and test-case importers receive it.
		Long orgId = (Long)session.getAttribute("organizationId");

		// The file check runs before the argument check, so a request missing both reports the
		// missing file.
		if(csvFile == null || csvFile.getOriginalFilename() == null || csvFile.getOriginalFilename().trim().equals("")){
			throw new RMsisException("Please upload the csv file");
		}

		if(projectId == null || tableName == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}
		
		// Requirement and test-case tables need both the create and the edit permission, while
		// test runs need only the status-update permission. A table name matching none of these
		// passes unchecked here and is then rejected by getImporter with INTERNAL_ERROR.
		if(tableName.equals(DT.PLANNED_TABLE)){
			if(!security.hasPermission(projectId, "CREATE_PLANNED_REQUIREMENT") || !security.hasPermission(projectId, "EDIT_OTHERS_PLANNED_REQUIREMENT")){
				throw new RMsisException("You do not have proper permissions to import requirements");
			}
		}else if(tableName.equals(DT.UNPLANNED_TABLE)){
			if(!security.hasPermission(projectId, "CREATE_UNPLANNED_REQUIREMENT") || !security.hasPermission(projectId, "EDIT_OTHERS_UNPLANNED_REQUIREMENT")){
				throw new RMsisException("You do not have proper permissions to import requirements");
			}
		}else if(tableName.equals(DT.TEST_CASES_TABLE)){
			if(!security.hasPermission(projectId, "CREATE_TEST_CASE") || !security.hasPermission(projectId, "EDIT_TEST_CASE")){
				throw new RMsisException("You do not have proper permissions to import test cases");
			}
		}else if(tableName.equals(DT.TEST_RUNS_TABLE)){
			if(!security.hasPermission(projectId, "UPDATE_STATUS_TEST_RUN")){
				throw new RMsisException("You do not have proper permissions to import test runs");
			}
		}
		
		Importer importer;
		
		// The permission checks above run on every call, including a re-upload for an existing
		// importId.
		if(importId == null){
			importer = getImporter(orgId, projectId, testRunId, tableName, csvFile);
			// Stored under the importer's own id; later steps look it up with that value passed as
			// importId.
			session.setAttribute(importer.getId(), importer);
		} else {
			importer = (Importer)session.getAttribute(importId);
			if(importer == null){
				throw new RMsisException("CSV Importer not found.");
			}
			
			// The importer already in the session is kept and only its CSV file is replaced.
			importer.updateCSVFile(csvFile);
		}

		result.put("hasErrors", false);
		result.put("importer", importer.toArray());

		Map<String, Object> resultObj = new HashMap<String, Object>();
		resultObj.put("result", result);
		ObjectMapper mapper = new ObjectMapper();
		// The map is serialized by hand because this handler writes the body itself with a
		// text/plain content type instead of using a view.
		String resultString = mapper.writeValueAsString(resultObj);
		response.getWriter().write(resultString);
		response.flushBuffer();
		// Returning null tells Spring MVC that the response has already been written, so no view
		// is rendered.
		return null;
	}

	@RequestMapping("/importCSV/step2")
	public ModelAndView importCSVStep2(HttpSession session,
			@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="tableName", required=false) String tableName,
			@RequestParam(value="importId", required=false) String importId,
			@RequestParam(value="fieldMapping", required=false) String fieldMapping,
			@RequestParam(value="extraConf", required=false) String extraConf
			) throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();

		// extraConf is not among the required values, yet it is parsed below just like
		// fieldMapping.
		if(projectId == null || tableName == null || importId == null || fieldMapping == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}

		Importer importer = (Importer)session.getAttribute(importId);
		if(importer == null){
			throw new RMsisException("Importer not found.");
		}

		ObjectMapper mapper = new ObjectMapper();

		// Jackson reads a JSON object into a plain Map; the cast to String values is unchecked, so
		// non-string JSON values pass through as other types.
		@SuppressWarnings("unchecked")
		Map<String, String> fMapping = mapper.readValue(fieldMapping, Map.class);
		@SuppressWarnings("unchecked")
		Map<String, String> ec = mapper.readValue(extraConf, Map.class);

		importer.setExtraConfiguration(ec);
		importer.setFieldMapping(fMapping);

		result.put("hasErrors", false);
		result.put("importer", importer.toArray());

		// No view name is set, so Spring derives one from the request path, and the result map is
		// rendered by that view.
		return new ModelAndView().addObject("result", result);	
	}

	@RequestMapping("/importCSV/step3")
	public ModelAndView importCSVStep3(HttpSession session,
			@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="tableName", required=false) String tableName,
			@RequestParam(value="importId", required=false) String importId,
			@RequestParam(value="fieldValueMapping", required=false) String fieldValueMapping
			) throws Exception {

		Map<String, Object> result = new HashMap<String, Object>();

		if(projectId == null || tableName == null || importId == null || fieldValueMapping == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}

		Importer importer = (Importer)session.getAttribute(importId);
		if(importer == null){
			throw new RMsisException("Importer not found.");
		}

		ObjectMapper mapper = new ObjectMapper();

		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> fValueMapping = mapper.readValue(fieldValueMapping, Map.class);

		importer.setSourceTargetValueMap(fValueMapping);

		result.put("hasErrors", false);
		result.put("importer", importer.toArray());

		return new ModelAndView().addObject("result", result);	
	}

	@RequestMapping("/importCSV/import")
	public ModelAndView importCSV(HttpSession session,
			@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="tableName", required=false) String tableName,
			@RequestParam(value="importId", required=false) String importId
			) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();

		if(projectId == null || tableName == null || importId == null){
			throw new RMsisException(ET.INVALID_ARGS, null);
		}

		Importer importer = (Importer)session.getAttribute(importId);
		if(importer == null){
			throw new RMsisException("Importer not found.");
		}

		// The import runs within this request. The importer stays in the session afterwards, and
		// only the close step removes it.
		importer.importData();

		result.put("hasErrors", false);
		result.put("importer", importer.toArray());

		return new ModelAndView().addObject("result", result);
	}

	@RequestMapping("/importCSV/close")
	public ModelAndView importCSVClose(HttpSession session,
			@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="tableName", required=false) String tableName,
			@RequestParam(value="importId", required=false) String importId
			) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();

		// With any argument missing, close reports an error and leaves the importer in the
		// session.
		if(projectId == null || tableName == null || importId == null){
			result.put("hasErrors", true);

		} else {

			session.removeAttribute(importId);
			result.put("hasErrors", false);
		}

		return new ModelAndView().addObject("result", result);	
	}

	/**
	 * Chooses the importer from the table name. Planned and unplanned tables share
	 * RequirementImporter, and the test-run importer takes testRunId but no organization id. init
	 * is called before the importer is returned, so callers always get an initialized instance.
	 */
	private Importer getImporter(Long orgId, Long projectId, Long testRunId, String tableName, MultipartFile mFile) throws RMsisException {
		Importer importer = null; 
		if(tableName.equals(DT.PLANNED_TABLE) || tableName.equals(DT.UNPLANNED_TABLE)){
			importer = new RequirementImporter(orgId, projectId, tableName, mFile, projectManager, requirementManager, releaseManager, technicalRiskManager, priorityManager, criticalityManager, feasibilityManager, requirementStatusManager, categoryManager, projectCustomFieldManager, fieldTypeManager, fieldOptionManager, workflowManager, configManager, userManager, workflowTransitionManager, security);
		}else if(tableName.equals(DT.TEST_CASES_TABLE)){
			importer = new TestCaseImporter(orgId, projectId, tableName, mFile, projectManager, testCaseManager, testCaseCategoryManager, projectCustomFieldManager, fieldTypeManager, fieldOptionManager, security, configManager);
		}else if(tableName.equals(DT.TEST_RUNS_TABLE)){
			importer = new TestRunImporter(projectId, testRunId, tableName, mFile, projectManager, testCaseManager, testCycleManager, testCaseStatusManager, testCycleTestCaseDao, testCaseTestStepDao, configManager);
		}
		
		if(importer != null){
			importer.init();
			return importer;
		} 
		
		// Reached only when tableName matches none of the three cases above.
		throw new RMsisException(ET.INTERNAL_ERROR, "Table importer not found");		
	}
}
