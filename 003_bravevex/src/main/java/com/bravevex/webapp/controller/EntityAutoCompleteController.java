/*
 * Answers autocomplete requests for project, artifact, requirement and test case keys.
 * entityAutoComplete maps the entity parameter to a type, validates the project unless the search
 * spans projects, and routes by the query's shape. A query without a hyphen gets project keys. A
 * hyphenated artifact query gets artifact keys. A hyphenated query with "{" gets every version of
 * one requirement or test case, found by parsing the project key and number out of the query. Any
 * other hyphenated query gets requirement or test case keys matching the text. Matches are capped
 * at MAX_RESULT, and the list is returned under "data".
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.helper.regex.EntityTypeEnum;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class EntityAutoCompleteController extends DefaultController implements ApplicationContextAware {

	/**
	 * Caps the getKeysLike and getProjectKeyLike lists; the all-versions lists are not limited by
	 * it.
	 */
	private static final Integer MAX_RESULT = 20;
	
	@Autowired 
	ProjectManager projectManager;
    
    @Autowired
    ArtifactManager artifactManager;
    
    @Autowired
	RequirementManager requirementManager;
    
    @Autowired
	TestCaseManager testCaseManager;
    
    @Autowired
	private SecurityHelper security;
    
    private ApplicationContext ctx;
    
    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }   

	@RequestMapping("/entityAutoComplete")	
	public ModelAndView entityAutoComplete(@RequestParam(value="entity", required=false) String entity,
			@RequestParam(value="isMultiProject", required=false) Boolean isMultiProject,
			@RequestParam(value="projectId", required=false) Long projectId,
			@RequestParam(value="query", required=false) String query
			) throws RMsisException {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hasError", false);
		EntityTypeEnum type;
		// Any entity other than "ARTIFACT" or "TESTCASE", including null, is treated as
		// REQUIREMENT.
		if("ARTIFACT".equals(entity)){
			type=EntityTypeEnum.ARTIFACT;
		}else if("TESTCASE".equals(entity)){
			type=EntityTypeEnum.TESTCASE;
		}else{
			type=EntityTypeEnum.REQUIREMENT;
		}
		if(isMultiProject==null){
			isMultiProject=false;
		}
		
		// A single-project request needs a positive projectId. A multi-project request may omit
		// it, because its project key suggestions come from all projects.
		if (!isMultiProject && (projectId == null || projectId <=0)) {
			throw new RMsisException(ET.INVALID_ARGS, "ProjectId");
		}
		
		Project project = null;
		// The project is loaded only for single-project requests; in multi-project mode it stays
		// null, which getProjectKeyAutoComplete never dereferences there.
		if (projectId != null && !isMultiProject) {
			project = projectManager.get(projectId);
			
			if (project == null) {
				throw new RMsisException("Project not found");
			}
		}
		
		// A missing query becomes "", which has no hyphen and so falls to the project-key branch.
		if(query==null){
			query="";
		}
		
		List<String> data;
		// Until the user types a hyphen only a project key can be suggested. For example "AB"
		// lists project keys, while "AB-1" searches entity keys.
		if(!query.contains("-")){
			data=getProjectKeyAutoComplete(project,isMultiProject,query);
		}else if(EntityTypeEnum.ARTIFACT.equals(type)){
			data=getArtifactAutoComplete(query);
		}else{
			if(query.contains("{")){
				if(EntityTypeEnum.REQUIREMENT.equals(type)){
					data=getRequirementFullKeyAutoComplete(query);
				}else{
					data=getTestCaseFullKeyAutoComplete(query);
				}
			}else{
				if(EntityTypeEnum.REQUIREMENT.equals(type)){
					data=getRequirementKeyAutoComplete(query);
				}else{
					data=getTestCaseKeyAutoComplete(query);
				}
			}
		}
		result.put("data", data);
		return new ModelAndView().addObject("result",result);
	}
	
	/**
	 * Lists every version of one test case. If the project key or the number cannot be resolved,
	 * it returns an empty list instead of failing.
	 */
	private List<String> getTestCaseFullKeyAutoComplete(String query) {
		List<String> data = new ArrayList<String>();
		Long projectId = getProjectFromQuery(query);
		Long uniqueId = getUniqueIdFromQuery(query);
		if(projectId==null || uniqueId==null){
			return data;
		}
		
		List<TestCase> testCases =testCaseManager.getAllVersionsByUniqueId(projectId,uniqueId);
		for(TestCase testCase:testCases){
			data.add(Util.getFullTestCaseKey(testCase));
		}
		return data;
	}

	private List<String> getRequirementFullKeyAutoComplete(String query) {
		List<String> data = new ArrayList<String>();
		Long projectId = getProjectFromQuery(query);
		Long uniqueId = getUniqueIdFromQuery(query);
		if(projectId==null || uniqueId==null){
			return data;
		}
		
		List<Requirement> requirements = requirementManager.getAllVersionsByUniqueId(projectId,uniqueId);
		for(Requirement requirement:requirements){
			data.add(Util.getFullRequirementKey(requirement));
		}
		return data;
	}

	private List<String> getTestCaseKeyAutoComplete(String query) {
		return testCaseManager.getKeysLike(query, MAX_RESULT);
	}
	
	private List<String> getRequirementKeyAutoComplete(String query) {
		return requirementManager.getKeysLike(query, MAX_RESULT);
	}

	private List<String> getArtifactAutoComplete(String query) {
		return artifactManager.getKeysLike(query,MAX_RESULT);
	}

	/**
	 * In single-project mode the query is ignored and the only suggestion is that project's key.
	 * In multi-project mode keys matching the query come from all projects.
	 */
	private List<String> getProjectKeyAutoComplete(Project project,Boolean isMultiProject,String query) {
		List<String> result=new ArrayList<String>();
		if(!isMultiProject){
    		result.add(project.getProjectKey());
    	}else{
    		result.addAll(projectManager.getProjectKeyLike(query,MAX_RESULT));
    	}
		return result;
	}
	
	/**
	 * Takes the text before the first hyphen as a project key and resolves it to an id. For "-"
	 * split yields an empty array, so the length check returns null.
	 */
	private Long getProjectFromQuery(String query) {
		query = query.trim();
		String[] split = query.split("-");
		if(split.length>=1){
			String projectKey=split[0];
			return projectManager.getIdByProjectKey(projectKey);
		}
		return null;
	}
	
	/**
	 * Reads the number in the segment between the first and second hyphens. For "ABC-{12}" the
	 * content is "{12}": the brace is skipped, "12" is collected and the closing brace stops the
	 * loop. With no digits an empty string is passed to Util.getLong.
	 */
	private Long getUniqueIdFromQuery(String query) {
		query = query.trim();
		String[] split = query.split("-");
		if(split.length>=2){
			String content = split[1].trim();
			boolean isFirst=true;
			StringBuilder number=new StringBuilder();
			// skip the leading character, then collect digits up to the first non-digit
			for(char c:content.toCharArray()){
				if(isFirst==false){
					if(Character.isDigit(c)){
						number.append(c);
					}else{
						break;
					}
				}
				isFirst=false;
			}
			return Util.getLong(number.toString());
		}
		return null;
	}
	
}
