package com.bravevex.webapp.controller;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.hierarchy.selecter.SelectProcessor;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.util.RequestFilterUtil;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/apis/*")
public class BaselineController extends DefaultController {
	@Autowired
	RequirementManager requirementManager;
	@Autowired
	BaselineManager baselineManager;
	@Autowired
	SecurityHelper security;
	@Autowired
	ConfigManager configManager;
	@Autowired
	ProjectManager projectManager;
	
    /**
     * Paging and search parameters are all optional; missing ones are stored as null in the filter
     * map, and the managers decide what null means.
     */
    @RequestMapping("/getBaselineListByProjectId")
    public ModelAndView getBaselineListByprojectId(@RequestParam("projectId") Long projectId,
    		@RequestParam(value = "search", required = false) String search,
    		@RequestParam(value = "preference", required = false) String preference,
    		@RequestParam(value = "startIndex", required = false) Integer startIndex,
    		@RequestParam(value = "results", required = false) Integer maxResults,
    		@RequestParam(value = "meta", required = false) Boolean meta
    		) throws RMsisException {
        Map result = new HashMap();
        Map filter = new HashMap();
        
        filter.put("search", search);
        filter.put("startIndex", startIndex);
        filter.put("maxResults", maxResults);
		filter.put("preference", preference);
        
        // totalRecords is computed from the same filter map as the page of baselines, so the
        // client can size its pager against the current search.
        result.put("totalRecords", baselineManager.getBaselinesCountByProjectId(projectId, filter));
        
        // Permissions are added only when meta is explicitly true; a null or false meta leaves the
        // "permissions" key out entirely.
        if (meta != null && meta) {
        	Map<String, Boolean> permissions = new HashMap<String, Boolean>();
        	permissions.put("create", security.hasPermission(projectId, Permission.CREATE_BASELINE));
			permissions.put("manage", security.hasPermission(projectId, Permission.MANAGE_BASELINES));
			// deleteConfig reports the global configuration switch, not a per-user permission, so
			// the client needs both this flag and "manage" to offer deletion.
			permissions.put("deleteConfig", configManager.isEnableBaselineDeletion());
			result.put("permissions", permissions);
        }
        
        //pass get max results and start records pref.
		List<Baseline> bls = baselineManager.getBaselinesByProjectId(projectId, filter, true);
		
		// The Baseline entities are turned into maps before they are put into the result, so the
		// response holds plain map data rather than model objects.
		result.put("baselineList", baselineManager.getBaselinesMap(projectId, bls));
		// "hasErrors" is set only after every manager call has returned; an RMsisException
		// propagates out of the handler instead of producing an error result.
		result.put("hasErrors", false);
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Reports which requirements the current selection would put into a baseline, without creating
     * one; the manager writes the preview entries into the result.
     */
    @RequestMapping("/getBaselinePreviewRequirements")
    public ModelAndView getBaselinePreviewRequirements(
    		@RequestParam("projectId") Long projectId,
    		@RequestParam(value = "selected", required = false) Set<Long> selected,
    		@RequestParam(value = "unselected", required = false) Set<Long> unselected,
    		@RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
    		@RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
    		HttpServletRequest request
    		) throws Exception {

		Map result = new HashMap();
		// The selection keeps baselineId in the filter, because this overload passes false for
		// baselineIdIsTarget.
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

		requirementManager.getBaselinePreview(projectId, selectProcessor.getData(), result);
		result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Creates a baseline from the resolved selection; name is a required parameter while
     * description may be null.
     */
    @RequestMapping("/createBaseline")
    public ModelAndView createBaseline(
    		@RequestParam("projectId") Long projectId,
    		@RequestParam("name") String baselineName,
    		@RequestParam(value = "description", required = false) String baselineDescription,
    		@RequestParam(value = "selected", required = false) Set<Long> selected,
    		@RequestParam(value = "unselected", required = false) Set<Long> unselected,
    		@RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
    		@RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
    		HttpServletRequest request
    		) throws Exception {

		Map result = new HashMap();
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

		requirementManager.createBaseline(projectId, selectProcessor.getData(), baselineName, baselineDescription, result);
		result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Both name and description are optional here, so null values reach updateBaseline. The
     * updated entity is rendered with getBaselineMap and a null second argument.
     */
    @RequestMapping("/updateBaseline")
    public ModelAndView updateBaseline(
    		@RequestParam("projectId") Long projectId,
    		@RequestParam("baselineId") Long baselineId,
    		@RequestParam(value = "name", required = false) String baselineName,
    		@RequestParam(value = "description", required = false) String baselineDescription
    		) throws RMsisException {

		Map result = new HashMap();
		
		Baseline bl = baselineManager.updateBaseline(projectId, baselineId, baselineName, baselineDescription);
		result.put("baseline", baselineManager.getBaselineMap(bl, null));
		
		result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Acts on explicit requirement ids. confirmForLeaf is passed through unchanged and may be null
     * when the client omits it.
     */
    @RequestMapping("/markForBaseline")
    public ModelAndView markForBaseline(
    		@RequestParam("projectId") Long projectId,
    		@RequestParam("requirementIds") List<Long> requirementIds,
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf
    		) throws RMsisException {

		Map result = new HashMap();

		requirementManager.markForBaseline(projectId, requirementIds, confirmForLeaf, result);
		result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Same operation as markForBaseline, but the requirement ids come from the select processor
     * instead of a list parameter.
     */
    @RequestMapping("/markForBaselineFILTERED")
    public ModelAndView markForBaselineFILTERED(
    		@RequestParam("projectId") Long projectId, 
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
    		@RequestParam(value = "selected", required = false) Set<Long> selected,
    		@RequestParam(value = "unselected", required = false) Set<Long> unselected,
    		@RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
    		@RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
    		HttpServletRequest request
    		) throws Exception {

		Map result = new HashMap();
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

		requirementManager.markForBaseline(projectId, selectProcessor.getData(), confirmForLeaf, result);
		result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Reverses markForBaseline for explicit ids, with the same optional confirmForLeaf handling.
     */
    @RequestMapping("/unmarkFromBaseline")
    public ModelAndView unmarkFromBaseline(
    		@RequestParam("projectId") Long projectId,
    		@RequestParam("requirementIds") List<Long> requirementIds,
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf
    		) throws RMsisException {

		Map result = new HashMap();

		requirementManager.unmarkFromBaseline(projectId, requirementIds, confirmForLeaf, result);
		result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }

    /**
     * Filtered form of unmarkFromBaseline; the requirement set is resolved from the selection sets
     * and the request filter.
     */
    @RequestMapping("/unmarkFromBaselineFILTERED")
    public ModelAndView unmarkFromBaselineFILTERED(
    		@RequestParam("projectId") Long projectId, 
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
    		@RequestParam(value = "selected", required = false) Set<Long> selected,
    		@RequestParam(value = "unselected", required = false) Set<Long> unselected,
    		@RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
    		@RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
    		HttpServletRequest request
    		) throws Exception {

		Map result = new HashMap();
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request);

		requirementManager.unmarkFromBaseline(projectId, selectProcessor.getData(), confirmForLeaf, result);
		result.put("hasErrors", false);
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * The manager returns the affected baselines, which are rendered into "baselineList" so the
     * client can refresh just those rows.
     */
    @RequestMapping("/deleteBaselines")
    public ModelAndView deleteBaselines(
    		@RequestParam("projectId") Long projectId, 
    		@RequestParam("baselineIds") List<Long> baselineIds
    		) throws RMsisException {
    	
    	Map result = new HashMap();
    	List<Baseline> bls = baselineManager.deleteBaselines(projectId, baselineIds);
    	
    	result.put("baselineList", baselineManager.getBaselinesMap(projectId, bls));
    	result.put("hasErrors", false);
    	return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Mirrors deleteBaselines, returning the restored baselines in the same map shape.
     */
    @RequestMapping("/undeleteBaselines")
    public ModelAndView undeleteBaselines(
    		@RequestParam("projectId") Long projectId, 
    		@RequestParam("baselineIds") List<Long> baselineIds
    		) throws RMsisException {
    	
    	Map result = new HashMap();
    	List<Baseline> bls = baselineManager.unDeleteBaselines(projectId, baselineIds);
    	
    	result.put("baselineList", baselineManager.getBaselinesMap(projectId, bls));
    	result.put("hasErrors", false);
    	return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Defaults baselineIdIsTarget to false, so any baselineId request parameter is treated as part
     * of the table filter.
     */
    private SelectProcessor getSelectProcessor(Long projectId, Set<Long> selected, Set<Long> unselected, 
    		Boolean isAllSelected, Boolean isLeafOperation, HttpServletRequest request) throws Exception {
		return getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request, false);
    }
    
    private SelectProcessor getSelectProcessor(Long projectId, Set<Long> selected, Set<Long> unselected, 
    		Boolean isAllSelected, Boolean isLeafOperation, HttpServletRequest request, boolean baselineIdIsTarget) throws Exception {
		
		// The Project entity is loaded here because requirementManager.getSelectProcessor takes a
		// Project rather than an id.
		Project project = projectManager.get(projectId);
		// The filter map is rebuilt from the request parameters, so the selection matches whatever
		// filters the client's table sent along with the call.
		Map filter = RequestFilterUtil.getRequirementIdsFilter(request);
		if (baselineIdIsTarget) {
			// Without this removal the target id would also narrow the selection, changing which
			// requirements the operation touches.
			filter.remove("baselineId"); // here baselineId names the baseline to link to, not a filter of the table
		}
		
	    return requirementManager.getSelectProcessor(project, filter, isAllSelected, selected, unselected, isLeafOperation);
    }
    
    /**
     * baselineId is optional here, so a missing id yields an error result rather than a binding
     * failure.
     */
    @RequestMapping("/linkToBaseline")
    public ModelAndView linkToBaseline(
    		@RequestParam("projectId") Long projectId,
    		@RequestParam("requirementIds") List<Long> requirementIds,
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
    		@RequestParam(value = "baselineId", required = false) Long baselineId
    		) throws RMsisException {

		Map result = new HashMap();
		Baseline baseline = null;
		
		// For example, baselineId=0 or no baselineId gives hasErrors=true with "Invalid baseline
		// ID", and no requirement is linked.
		if (baselineId != null && baselineId >= 1) {
			baseline = baselineManager.get(baselineId);
		} else {
			result.put("hasErrors", true);
			result.put("error", "Invalid baseline ID");
		}

		// Linking runs only once a Baseline has been loaded; "hasErrors" false is set after the
		// manager call completes.
		if (baseline != null) {
			requirementManager.linkToBaseline(projectId, baseline, requirementIds, confirmForLeaf, result);
			result.put("hasErrors", false);
		}
        
        return new ModelAndView().addObject("result", result);
    }
    
    @RequestMapping("/linkToBaselineFILTERED")
    public ModelAndView linkToBaselineFILTERED(
    		@RequestParam("projectId") Long projectId, 
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
    		@RequestParam(value = "selected", required = false) Set<Long> selected,
    		@RequestParam(value = "unselected", required = false) Set<Long> unselected,
    		@RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
    		@RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
    		@RequestParam(value = "baselineId", required = false) Long baselineId,
    		HttpServletRequest request
    		) throws Exception {

		Map result = new HashMap();
		// Passing true strips baselineId from the filter, because in this call it names the target
		// baseline. The selection is resolved before the id is validated, so errors from
		// getSelectProcessor come first.
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request, true);
		Baseline baseline = null;
		
		if (baselineId != null && baselineId >= 1) {
			baseline = baselineManager.get(baselineId);
		} else {
			result.put("hasErrors", true);
			result.put("error", "Invalid baseline ID");
		}
		
		if (baseline != null) {
			requirementManager.linkToBaseline(projectId, baseline, selectProcessor.getData(), confirmForLeaf, result);
			result.put("hasErrors", false);
		}
        
        return new ModelAndView().addObject("result", result);
    }

    /**
     * The endpoint name says unlink, but the work is done by removeFromBaseline, with the same id
     * validation as linkToBaseline.
     */
    @RequestMapping("/unlinkFromBaseline")
    public ModelAndView unlinkToBaseline(
    		@RequestParam("projectId") Long projectId,
    		@RequestParam("requirementIds") List<Long> requirementIds,
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
    		@RequestParam(value = "baselineId", required = false) Long baselineId
    		) throws RMsisException {

		Map result = new HashMap();
		Baseline baseline = null;
		
		if (baselineId != null && baselineId >= 1) {
			baseline = baselineManager.get(baselineId);
		} else {
			result.put("hasErrors", true);
			result.put("error", "Invalid baseline ID");
		}

		if (baseline != null) {
			requirementManager.removeFromBaseline(projectId, baseline, requirementIds, confirmForLeaf, result);
			result.put("hasErrors", false);
		}
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Filtered form of unlink; like linkToBaselineFILTERED, it strips baselineId from the filter
     * before resolving the selection.
     */
    @RequestMapping("/unlinkFromBaselineFILTERED")
    public ModelAndView unlinkToBaselineFILTERED(
    		@RequestParam("projectId") Long projectId, 
    		@RequestParam(value = "confirmForLeaf", required = false) Boolean confirmForLeaf,
    		@RequestParam(value = "selected", required = false) Set<Long> selected,
    		@RequestParam(value = "unselected", required = false) Set<Long> unselected,
    		@RequestParam(value = "isAllSelected", required = false) Boolean isAllSelected,
    		@RequestParam(value = "isLeafOperation", required = false) Boolean isLeafOperation,
    		@RequestParam(value = "baselineId", required = false) Long baselineId,
    		HttpServletRequest request
    		) throws Exception {

		Map result = new HashMap();
		SelectProcessor selectProcessor = getSelectProcessor(projectId, selected, unselected, isAllSelected, isLeafOperation, request, true);
		Baseline baseline = null;
		
		if (baselineId != null && baselineId >= 1) {
			baseline = baselineManager.get(baselineId);
		} else {
			result.put("hasErrors", true);
			result.put("error", "Invalid baseline ID");
		}
		
		if (baseline != null) {
			requirementManager.removeFromBaseline(projectId, baseline, selectProcessor.getData(), confirmForLeaf, result);
			result.put("hasErrors", false);
		}
        
        return new ModelAndView().addObject("result", result);
    }
    
    /**
     * Only an uncommitted baseline is committed; an id below 1 or an already committed baseline
     * produces an error result instead of an exception.
     */
    @RequestMapping("/commitBaseline")
    public ModelAndView commitBaseline(
    		@RequestParam("baselineId") Long id
    		) throws Exception {
    	
    	Map result = new HashMap();
    	
		Baseline baseline = null;
		
		if (id != null && id >= 1) {
			baseline = baselineManager.get(id);
		} else {
			result.put("hasErrors", true);
			result.put("error", "Invalid baseline ID");
		}
		
		if (baseline != null) {
			// For example, committing baseline 5 twice: the first call commits it, and the second
			// returns "Baseline already committed" without calling the manager.
			if (baseline.getIsCommitted()) {
				result.put("hasErrors", true);
				result.put("error", "Baseline already committed");
			} else {
				baselineManager.commitBaseline(id);
				result.put("hasErrors", false);
			}
		}
		
    	return new ModelAndView().addObject("result", result);
    }
    
    /**
     * The mirror of commitBaseline: only a committed baseline is uncommitted, and calling it on an
     * uncommitted one returns an error message.
     */
    @RequestMapping("/uncommitBaseline")
    public ModelAndView uncommitBaseline(
    		@RequestParam("baselineId") Long id
    		) throws Exception {
    	
    	Map result = new HashMap();
    	
		Baseline baseline = null;
		
		if (id != null && id >= 1) {
			baseline = baselineManager.get(id);
		} else {
			result.put("hasErrors", true);
			result.put("error", "Invalid baseline ID");
		}
		
		if (baseline != null) {
			if (baseline.getIsCommitted()) {
				baselineManager.uncommitBaseline(id);
				result.put("hasErrors", false);
			} else {
				result.put("hasErrors", true);
				result.put("error", "Baseline already in not committed state");
			}
		}
		
    	return new ModelAndView().addObject("result", result);
    }
}
