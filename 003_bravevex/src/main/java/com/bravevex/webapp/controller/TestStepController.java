/*
 * Serves the request endpoints that list, create, edit, delete and reorder the steps of a test
 * case, and record a step's result within a test run. Each handler checks a project permission
 * through the security helper and hands the work to the step, test-case-step or test-cycle-step
 * manager. It then returns a ModelAndView whose "result" map carries "hasErrors" and the payload.
 * Listing builds one filter map from the optional request parameters, and the step manager turns
 * the stored rows into maps. Saving picks one of three writes by which ids are present, then reads
 * the step's link row back to render the saved step.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.dao.TestCaseDao;
import com.bravevex.dao.TestCaseTestStepDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseTestStep;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseTestStepManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestStepManager;
import com.bravevex.service.TestStepManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class TestStepController extends DefaultController
{
	protected final Log log = LogFactory.getLog(getClass());
	
	@Autowired
	private TestCaseManager testCaseManager;
	
	@Autowired
	private SecurityHelper security;
	
	@Autowired
	private TestCycleManager testCycleManager;
	
	@Autowired
	private TestStepManager testStepManager;
	
	@Autowired
	private TestCaseTestStepManager testCaseTestStepManager;
	
	/**
	 * Used only after a save, to read back the test-case/step link row that the rendered step map
	 * is built from.
	 */
	@Autowired
	private TestCaseTestStepDao testCaseTestStepDao;
	
	@Autowired
	private TestCycleTestStepManager testCycleTestStepManager;
	
	/**
	 * Not queried here; it is handed into the test-case-step manager calls that save, add or
	 * delete steps.
	 */
	@Autowired
	private TestCaseDao testCaseDao;
	
	@Autowired
	private EntityLinkManager entityLinkManager;
	
	/**
	 * Returns one page of a test case's steps together with the total count, the caller's
	 * create/edit/delete permissions and the lock flags of the case and the run. A null or
	 * non-positive testCaseId throws ID_CANNOT_BE_NULL_OR_ZERO before any lookup.
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping("/apis/getTestStepsByTestCaseId")
	public ModelAndView getTestStepsByTestCaseId(@RequestParam(value="projectId") Long projectId,
		@RequestParam(value="testCaseId") Long testCaseId,
		@RequestParam(value="testRunId", required=false) Long testRunId, 
		@RequestParam(value="search",required=false) String search,
		@RequestParam(value="startIndex", required=false) Integer startIndex,
		@RequestParam(value="results", required=false) Integer maxResults,
		@RequestParam(value="testStepStatusIds", required=false) List<Long> testStepStatusIds,
		@RequestParam(value="tableName", required=false) String tableName, HttpServletRequest request) throws RMsisException {

		Map<String,Object> result = new HashMap<String,Object>();
		
		if(testCaseId!=null && 0<testCaseId){
			// The organization id is taken from a request attribute, not from a parameter, and is
			// only passed on to the step manager to build the step maps.
			Long orgId = (Long)request.getAttribute("organizationId");
			
			TestCase tc = testCaseManager.get(testCaseId);
			
			result.put("hasErrors", false);
			Map<String,Object> filter=new HashMap<String,Object>();
			
			// Optional parameters that are absent go into the filter as null. The same filter is
			// given to the count and the page query, so both see the same search, status and
			// custom-field criteria.
			filter.put("testStepStatusIds", testStepStatusIds);
			filter.put("startIndex", startIndex);
			filter.put("maxResults", maxResults);
			filter.put("search",search);
			filter.put("customFieldFilter", Util.getCustomFieldFilter(request));
			
			result.put("totalRecords", testStepManager.getTestStepsCountByTestCaseId(testCaseId, filter));
			List<TestCaseTestStep> tctss = testStepManager.getTestStepsByTestCaseId(testCaseId, filter);
			// getTestStepsHashMap takes a list of test case ids and returns a map keyed by id, so
			// the single id is wrapped here and looked up again by testCaseId below.
			List<Long> tcIds = new ArrayList<Long>();
			tcIds.add(testCaseId);
			Map<Long,List<Map>> tcIdTestStepsMap = testStepManager.getTestStepsHashMap(orgId,projectId,testRunId,tcIds,tctss,false,false);
				
			result.put("testStepList", tcIdTestStepsMap.get(testCaseId));
			
			// These permissions are only reported in the result; this read-only endpoint does not
			// require any of them.
			Map<String, Boolean> permissions=new HashMap<String, Boolean>();
			permissions.put("create", security.hasPermission(projectId, "CREATE_TEST_CASE"));
			permissions.put("edit", security.hasPermission(projectId, "EDIT_TEST_CASE"));
			permissions.put("delete", security.hasPermission(projectId, "DELETE_TEST_CASE"));
			result.put("isTcCommitted", tc.getIsLocked());
			
			// Stays null when no positive testRunId is given or when the run's editable flag is
			// null; otherwise it is the inverse, so isEditable=false gives isTrCommitted=true.
			Boolean isTrCommitted=null;
			if(testRunId!=null && testRunId>0){
				TestCycle tr= testCycleManager.get(testRunId);
				if(tr.getIsEditable()!=null){
					isTrCommitted = !tr.getIsEditable();
				}
			}
			result.put("isTrCommitted", isTrCommitted);
			
			result.put("permissions", permissions);
			
			return new ModelAndView().addObject("result", result);
		}
		else{
			throw new RMsisException(ET.ID_CANNOT_BE_NULL_OR_ZERO,"test case");
		}
	}
	
	/**
	 * Chooses one write by the ids given. A positive testRunId records actualResults and statusId
	 * for the step within that run. Otherwise a positive testStepId edits the step's action,
	 * expected results and external id. Otherwise a new step is inserted between prevTestStepId
	 * and nextTestStepId. For example, testRunId=0 and testStepId=7 takes the edit branch.
	 */
	@RequestMapping("/apis/saveOrUpdateTestStep")
	public ModelAndView saveOrUpdateTestStep(@RequestParam(value="projectId") Long projectId, 
			@RequestParam(value="testCaseId") Long testCaseId, @RequestParam(value="testStepId") Long testStepId, 
			@RequestParam(value="testRunId", required=false) Long testRunId, 
			@RequestParam(value="actualResults", required=false) String actualResults, 
			@RequestParam(value="statusId", required=false) Long statusId, 
			@RequestParam(value="action", required=false) String action,
			@RequestParam(value="expectedResults", required=false) String expectedResults,
			@RequestParam(value="externalId", required=false) String externalId,
			@RequestParam(value="prevTestStepId", required=false) Long prevTestStepId, 
			@RequestParam(value="nextTestStepId", required=false) Long nextTestStepId) throws RMsisException {
		
		Map<String,Object> result = new HashMap<String,Object>();
		
		TestCycleTestStep trts = null;
		TestStep ts = null;
		if(testRunId!=null && testRunId>0) {
			// For run updates the permission is checked on the project that the run is linked to,
			// resolved through entity links, and not on the projectId parameter.
			if(!security.hasPermission(entityLinkManager.getEntityIdByLinkedEntityId(testRunId, "PROJECT", "TESTRUN"), "UPDATE_STATUS_TEST_RUN"))
				throw new RMsisException(ET.ACCESS_DENIED, null);
			trts = testCycleTestStepManager.updateTestStepAttributeByTestRunId(projectId, testRunId, testCaseId, testStepId, actualResults, statusId);
			// The run update returns the run/step row rather than the step, so the step is fetched
			// separately; both are needed to render the result.
			ts = testStepManager.get(testStepId);
		}
		else if(testStepId!=null && testStepId>0) {
			if(!security.hasPermission(projectId, "EDIT_TEST_CASE"))
				throw new RMsisException(ET.ACCESS_DENIED, null);
			ts = testCaseTestStepManager.saveOrUpdateTestStep(testCaseId, testStepId, action, expectedResults, null, externalId,testCaseDao);
		}
		else {
			if(!security.hasPermission(projectId, "CREATE_TEST_CASE"))
				throw new RMsisException(ET.ACCESS_DENIED, null);
			// The result map is passed in so the manager can add its own entries to the response.
			ts = testCaseTestStepManager.addTestStepToTestCase(projectId, testCaseId, action, expectedResults, externalId, prevTestStepId, nextTestStepId, testCaseDao,result);
		}
		// When no step comes back, nothing is rendered but hasErrors is still set to false. trts
		// is non-null only on the run branch.
		if (ts != null) {
			TestCaseTestStep tcts = testCaseTestStepDao.get(testCaseId, ts.getId(), false);
			result.put("testStep", testStepManager.getTestStepHashMap(ts,tcts,null,trts, null, null, testRunId, testCaseId, null, null, null, null, null, false, false));
		}
		result.put("hasErrors", false);
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Requires DELETE_TEST_CASE and removes every listed step from the case; the manager may add
	 * entries to the result map it is given.
	 */
	@RequestMapping("/apis/deleteTestSteps")
	public ModelAndView deleteTestStepsByIds(@RequestParam(value="projectId") Long projectId,
			@RequestParam(value="testCaseId") Long testCaseId, @RequestParam(value="testStepIds") List<Long> testStepIds) throws RMsisException {
		
		Map<String,Object> result = new HashMap<String,Object>();
		
		if(security.hasPermission(projectId, "DELETE_TEST_CASE")) {
			testCaseTestStepManager.deleteTestStepsFromTestCase(testCaseId, testStepIds,true, result,testCaseDao);
			
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}
		else
			throw new RMsisException(ET.ACCESS_DENIED, null);
	}
	
	/**
	 * Requires EDIT_TEST_CASE; the step is placed between the given neighbours, and either
	 * neighbour id may be left out.
	 */
	@RequestMapping("/apis/moveTestStep")
	public ModelAndView moveTestStep(@RequestParam(value="projectId") Long projectId,
			@RequestParam(value="testCaseId") Long testCaseId, @RequestParam(value="testStepId") Long testStepId,
			@RequestParam(value="prevTestStepId", required=false) Long prevTestStepId,
			@RequestParam(value="nextTestStepId", required=false) Long nextTestStepId) throws RMsisException {
		
		Map<String,Object> result = new HashMap<String,Object>();
		
		if(security.hasPermission(projectId, "EDIT_TEST_CASE")) {
			testCaseTestStepManager.moveTestStep(testCaseId, testStepId, prevTestStepId, nextTestStepId, result);
			
			result.put("hasErrors", false);
			return new ModelAndView().addObject("result", result);
		}
		else
			throw new RMsisException(ET.ACCESS_DENIED, null);
	}
}
