/*
 * Serves traceability trees for requirements, test cases and artifacts as nested maps placed under
 * "result" in the model. plotTreeByKey starts from an entity key. plotTreeById expands a node the
 * client already shows, and passes that node's parent so the link back to it is left out. Both
 * methods check MANAGE_TRACEABILITY on the entity's project, then the get*Tree methods validate
 * the entity and call get*Basic with withLinks true, which builds the node plus one level of
 * linked nodes. Each linked node is built with withLinks false and only gets an isMore flag from
 * the *HaveMore probes, so the get*Of* lookups either build nodes (propagation true) or stop at
 * the first qualifying entry (propagation false).
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.helper.regex.EntityRegexProcessor;
import com.bravevex.rmsis.helper.regex.EntityTypeEnum;
import com.bravevex.rmsis.helper.regex.RegexContentWrapper;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseDependencyManager;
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

/**
 * Controller for traceability links visualization operations
 */
@Controller
public class TraceLinksController extends DefaultController implements ApplicationContextAware {
	
	@Autowired
	private ProjectManager projectManager;
	
	@Autowired
	private RequirementManager requirementManager;
	
	@Autowired
	private TestCaseManager testCaseManager;
	
	@Autowired
	private ArtifactManager artifactManager;
	
	@Autowired
	private TestCaseDependencyManager testCaseDependencyManager;
	
	/**
	 * Answers per-project permission checks; every tree request must pass MANAGE_TRACEABILITY on
	 * the entity's project before any node is built.
	 */
	@Autowired
	private SecurityHelper security;
	
	/**
	 * Supplies an artifact's issue links by external id; only getJiraLinks calls it.
	 */
	@Autowired
	private JiraSync jiraSync;
	
	private ApplicationContext ctx;
	
	/**
	 * Called by Spring after the bean is created, as ApplicationContextAware requires; stores the
	 * context in ctx.
	 */
	public void setApplicationContext(ApplicationContext ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Builds the tree rooted at the entity named by key, with no parent excluded, so every link of
	 * the root is listed. The type is chosen by substring, "-R" tested before "-T": "P-R7" picks
	 * REQUIREMENT, "P-T7" picks TESTCASE and "P-7" falls through to ARTIFACT. An invalid key,
	 * unknown project, missing permission or missing entity each ends in an RMsisException, not in
	 * an error result.
	 */
	@RequestMapping("/plotTreeByKey")
	public ModelAndView plotTreeByKey(@RequestParam(value="key", required=false) String key) throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hasError", false);
		
		// A null, empty or hyphen-less key is rejected before the type test, because the type test
		// relies on the "-R" and "-T" substrings.
		if(key == null || key.isEmpty() || !key.contains("-")) {
			throw new RMsisException("Invalid key provided to render tree");
		}
		
		EntityTypeEnum type = null;
		if(key.contains("-R")) {
			type = EntityTypeEnum.REQUIREMENT;
		} else if(key.contains("-T")) {
			type = EntityTypeEnum.TESTCASE;
		} else {
			type = EntityTypeEnum.ARTIFACT;
		}
		
		// The processor is built for the chosen type, so the same key can parse differently per
		// type; a null wrapper is treated as an invalid key.
		EntityRegexProcessor processor = new EntityRegexProcessor(type);
		RegexContentWrapper wrapper = processor.process(key);
		if(wrapper == null) {
			throw new RMsisException("Invalid key provided to render tree");
		}
		
		String projectKey = wrapper.getProjectKey();
		// Resolving the project id first lets the permission check run before any entity is
		// loaded.
		Long projectId = projectManager.getIdByProjectKey(projectKey);
		if(projectId == null) {
			throw new RMsisException("Project key associated with given value is invalid");
		}
		if(!security.hasPermission(projectId,Permission.MANAGE_TRACEABILITY)){
			throw new RMsisException("You do not have permission to view traceability for given entity");
		}
		
		// Requirements and test cases are fetched by key plus the wrapper's version; artifacts are
		// looked up by project key and entity key joined with a hyphen, with no version.
		if(type.equals(EntityTypeEnum.REQUIREMENT)) {
			Requirement requirement = requirementManager.getByKeyAndVersion(Util.getRequirementKey(wrapper.getProjectKey(), wrapper.getKey()), wrapper.getVersion());
			// Null parent type and id mean no link is excluded at the root; a missing or unplanned
			// requirement throws inside getRequirementTree.
			result.put("nodes", getRequirementTree(requirement, null, null));
		} else if(type.equals(EntityTypeEnum.TESTCASE)) {
			TestCase testCase = testCaseManager.getByKeyAndVersion(Util.getTestCaseKey(wrapper.getProjectKey(), wrapper.getKey()), wrapper.getVersion());
			result.put("nodes", getTestCaseTree(testCase, null, null));
		} else {
			Artifact artifact = artifactManager.getByKey(new StringBuilder(String.valueOf(wrapper.getProjectKey())).append('-').append(wrapper.getKey()).toString());
			result.put("nodes", getArtifactTree(artifact, null, null));
		}
		
		// The caller receives result with hasError false and the root node under "nodes".
		return new ModelAndView().addObject("result", result);
	}

	/**
	 * Expands one node the client already shows: id and type name the node, while parentId and
	 * parentType name the node it was reached from, so that link is left out. All four parameters
	 * are effectively required despite required=false, because missing or non-positive values are
	 * rejected below. Type names are the lowercase strings "requirement", "testcase" and
	 * "artifact", the same values the get*Basic methods write into each node's "type".
	 */
	@RequestMapping("/plotTreeById")
	public ModelAndView plotTreeById(@RequestParam(value="id", required=false) Long id, 
			@RequestParam(value="type", required=false) String type, 
			@RequestParam(value="parentId", required=false) Long parentId, 
			@RequestParam(value="parentType", required=false) String parentType) 
			throws RMsisException {
		Map<String, Object> result = new HashMap<String, Object>();
		
		if(id == null || id <= 0) {
			throw new RMsisException("Invalid argument: id");
		}
		
		if(parentId == null || parentId <= 0) {
			throw new RMsisException("Invalid argument: parentId");
		}

		if(type == null || type.isEmpty()) {
			throw new RMsisException("Invalid argument: type");
		}
		
		if(parentType == null || parentType.isEmpty()) {
			throw new RMsisException("Invalid argument: parentType");
		}
		
		// hasError is set only after all four arguments pass; a failed check throws instead of
		// returning an error result.
		result.put("hasError", false);
		
		// An unknown parentType is rejected before the entity is loaded, so a bad request triggers
		// no lookup.
		EntityTypeEnum parentEntityType = null;
		if("requirement".equals(parentType)) {
			parentEntityType = EntityTypeEnum.REQUIREMENT;
		} else if("testcase".equals(parentType)) {
			parentEntityType = EntityTypeEnum.TESTCASE;
		} else if("artifact".equals(parentType)) {
			parentEntityType = EntityTypeEnum.ARTIFACT;
		} else {
			throw new RMsisException("Give parent type not supported");
		}
		
		// Permission is checked against the loaded entity's own key, so the project comes from
		// stored data rather than the request. When the entity is missing, the check is skipped
		// and the get*Tree call throws "Requested entity not found".
		if("requirement".equals(type)) {
			Requirement requirement = requirementManager.getByRequirementId(id, false);
			if(requirement != null)
				checkTraceabilityPermission(EntityTypeEnum.REQUIREMENT, Util.getFullRequirementKey(requirement));
			result.put("nodes", getRequirementTree(requirement, parentEntityType, parentId));
		} else if("testcase".equals(type)) {
			TestCase testCase = testCaseManager.get(id);
			if(testCase != null)
				checkTraceabilityPermission(EntityTypeEnum.TESTCASE, Util.getFullTestCaseKey(testCase));
			result.put("nodes", getTestCaseTree(testCase, parentEntityType, parentId));
		} else if("artifact".equals(type)) {
			Artifact artifact = artifactManager.get(id);
			if(artifact != null)
				checkTraceabilityPermission(EntityTypeEnum.ARTIFACT, artifact.getArtifactKey());
			result.put("nodes", getArtifactTree(artifact, parentEntityType, parentId));
		} else {
			throw new RMsisException("Give type not supported");
		}
		
		return new ModelAndView().addObject("result", result);
	}
	
	/**
	 * Parses the full key for the given type, resolves its project and throws unless the user
	 * holds MANAGE_TRACEABILITY there. A null key, a key the processor cannot parse and an unknown
	 * project key all end in the same denial, so a request whose project cannot be identified is
	 * always refused.
	 */
	private void checkTraceabilityPermission(EntityTypeEnum type, String key) throws RMsisException {
		RegexContentWrapper wrapper = key == null ? null : new EntityRegexProcessor(type).process(key);
		Long projectId = wrapper == null ? null : projectManager.getIdByProjectKey(wrapper.getProjectKey());
		if(projectId == null || !security.hasPermission(projectId, Permission.MANAGE_TRACEABILITY)) {
			throw new RMsisException("You do not have permission to view traceability for given entity");
		}
	}
	
	/**
	 * Root entry for artifacts: a null artifact becomes "Requested entity not found", otherwise
	 * the node is built with its links.
	 */
	private Map<String, Object> getArtifactTree(Artifact artifact, EntityTypeEnum parentType, Long parentId) throws RMsisException {
		if(artifact == null)
			throw new RMsisException("Requested entity not found");
		
		return getArtifactBasic(artifact, true, parentType, parentId);
	}

	private Map<String, Object> getRequirementTree(Requirement requirement, EntityTypeEnum parentType, Long parentId) throws RMsisException {
		if(requirement == null)
			throw new RMsisException("Requested entity not found");
		
		// getIsPlanned must return Boolean.TRUE, so both false and null are rejected as not
		// planned.
		if(!Boolean.TRUE.equals(requirement.getIsPlanned()))
			throw new RMsisException("Provided requirement is not planned");

		return getRequirementBasic(requirement, true, parentType, parentId);
	}

	private Map<String, Object> getTestCaseTree(TestCase testCase, EntityTypeEnum parentType, Long parentId) throws RMsisException {
		if(testCase == null)
			throw new RMsisException("Requested entity not found");
		
		return getTestCaseBasic(testCase, true, parentType, parentId);
	}
	
	/**
	 * Builds one node map with id, type "artifact", key and summary. parentType decides which of
	 * the three parent slots receives parentId, so only the lookup for that entity kind skips the
	 * parent; with a null parentType nothing is skipped. With withLinks true the node lists linked
	 * requirements and test cases under "links-to", and issue links under one "jira-<link type>"
	 * key per type. With false it only gets the isMore flag.
	 */
	private Map<String, Object> getArtifactBasic(Artifact artifact, boolean withLinks, EntityTypeEnum parentType, Long parentId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", artifact.getId());
		map.put("type", "artifact");
		map.put("key", artifact.getArtifactKey());
		map.put("summary", artifact.getSummary());
		
		Long parentRequirement = null;
		Long parentTestCase = null;
		Long parentArtifact = null;
		
		if(EntityTypeEnum.REQUIREMENT.equals(parentType)) {
			parentRequirement = parentId;
		} else if(EntityTypeEnum.TESTCASE.equals(parentType)) {
			parentTestCase = parentId;
		} else if(EntityTypeEnum.ARTIFACT.equals(parentType)) {
			parentArtifact = parentId;
		}
		
		if(withLinks) {
			List<Map<String, Object>> links = getRequirementsOfArtifact(artifact, true, parentRequirement);
			// Requirement nodes come first, then test case nodes, in one list; the list returned
			// by getRequirementsOfArtifact is a new ArrayList, so appending to it works.
			links.addAll(getTestCasesOfArtifact(artifact, true, parentTestCase));
			if(!links.isEmpty())
				map.put("links-to", links);
			
			// Only parentArtifact applies to issue links, since they join one artifact to another.
			Map<String, List<Map<String, Object>>> jiraLinks = getJiraLinks(artifact, true, parentArtifact);
			for(Map.Entry<String, List<Map<String, Object>>> jiraLinksEntry: jiraLinks.entrySet()) {
				// Example: issue links of types "blocks" and "relates" produce the keys
				// "jira-blocks" and "jira-relates", each holding its own list of artifact nodes.
				map.put(new StringBuilder("jira-").append(jiraLinksEntry.getKey()).toString(), jiraLinksEntry.getValue());
			}
			// isMore is true when any link was found, so no second probe is needed.
			map.put("isMore", !links.isEmpty() || !jiraLinks.isEmpty());
		} else {
			map.put("isMore", artifactHaveMore(artifact, parentRequirement, parentTestCase, parentArtifact));
		}
		
		return map;
	}

	/**
	 * Same node shape as getArtifactBasic, with type "requirement", the full requirement key and
	 * the requirement text as summary. An expanded node groups its links by relation: artifacts
	 * then test cases under "links-to", then "depends-on", "dependent", "parent-of" for children
	 * and "child-of" for the parent. Keys with nothing to show are omitted.
	 */
	private Map<String, Object> getRequirementBasic(Requirement requirement, boolean withLinks, EntityTypeEnum parentType, Long parentId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", requirement.getId());
		map.put("type", "requirement");
		map.put("key", Util.getFullRequirementKey(requirement));
		map.put("summary", requirement.getText());
		
		Long parentRequirement = null;
		Long parentTestCase = null;
		Long parentArtifact = null;
		
		if(EntityTypeEnum.REQUIREMENT.equals(parentType)) {
			parentRequirement = parentId;
		} else if(EntityTypeEnum.TESTCASE.equals(parentType)) {
			parentTestCase = parentId;
		} else if(EntityTypeEnum.ARTIFACT.equals(parentType)) {
			parentArtifact = parentId;
		}
		
		if(withLinks) {
			List<Map<String, Object>> links = getArtifactsOfRequirement(requirement, true, parentArtifact);
			links.addAll(getTestCasesOfRequirement(requirement, true, parentTestCase));
			
			// parentRequirement is excluded from all four requirement-to-requirement relations, so
			// a node reached from another requirement never lists that requirement again under any
			// of them.
			List<Map<String, Object>> dependencies = getDependenciesOfRequirement(requirement, true, parentRequirement);
			List<Map<String, Object>> dependents = getDependentsOfRequirement(requirement, true, parentRequirement);
			List<Map<String, Object>> children = getChildrenOfRequirement(requirement, true, parentRequirement);
			List<Map<String, Object>> parents = getParentsOfRequirement(requirement, true, parentRequirement);
			
			// isMore is computed from the built lists before the empty ones are left out of the
			// map.
			map.put("isMore", !links.isEmpty() || !dependencies.isEmpty() || !dependents.isEmpty() || !children.isEmpty() || !parents.isEmpty());
			
			if(!links.isEmpty())
				map.put("links-to", links);
			if(!dependencies.isEmpty())
				map.put("depends-on", dependencies);
			if(!dependents.isEmpty())
				map.put("dependent", dependents);
			if(!children.isEmpty())
				map.put("parent-of", children);
			if(!parents.isEmpty())
				map.put("child-of", parents);
		} else {
			map.put("isMore", requirementHaveMore(requirement, parentRequirement, parentTestCase, parentArtifact));
		}
		
		return map;
	}
	
	/**
	 * Test case node with type "testcase" and the full test case key. An expanded node carries
	 * "links-to" for artifacts then requirements, plus "depends-on" and "dependent", each omitted
	 * when empty.
	 */
	private Map<String, Object> getTestCaseBasic(TestCase testCase, boolean withLinks, EntityTypeEnum parentType, Long parentId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", testCase.getId());
		map.put("type", "testcase");
		map.put("key", Util.getFullTestCaseKey(testCase));
		map.put("summary", testCase.getSummary());
		
		Long parentRequirement = null;
		Long parentTestCase = null;
		Long parentArtifact = null;
		
		if(EntityTypeEnum.REQUIREMENT.equals(parentType)) {
			parentRequirement = parentId;
		} else if(EntityTypeEnum.TESTCASE.equals(parentType)) {
			parentTestCase = parentId;
		} else if(EntityTypeEnum.ARTIFACT.equals(parentType)) {
			parentArtifact = parentId;
		}
			
		if(withLinks) {
			List<Map<String, Object>> links = getArtifactsOfTestCase(testCase, true, parentArtifact);
			links.addAll(getRequirementsOfTestCase(testCase, true, parentRequirement));
			
			// Both dependency directions exclude parentTestCase, so a test case reached through a
			// dependency does not point back at it.
			List<Map<String, Object>> dependencies = getDependenciesOfTestCase(testCase, true, parentTestCase);
			List<Map<String, Object>> dependents = getDependentsOfTestCase(testCase, true, parentTestCase);
			map.put("isMore", !links.isEmpty() || !dependencies.isEmpty() || !dependents.isEmpty());
			
			if(!links.isEmpty())
				map.put("links-to", links);
			if(!dependencies.isEmpty())
				map.put("depends-on", dependencies);
			if(!dependents.isEmpty())
				map.put("dependent", dependents);
		} else {
			map.put("isMore", testCaseHaveMore(testCase, parentRequirement, parentTestCase, parentArtifact));
		}
		
		return map;
	}
	
	/**
	 * Pattern shared by the relation lookups: entries whose id equals parentId are skipped. With
	 * propagation true, each other entry becomes a node built with withLinks false and this test
	 * case as its parent. With propagation false, the first other entry adds one empty placeholder
	 * and returns at once. Example: dependents 4 and 9 with parentId 4 give a one-node list when
	 * propagating, or one placeholder when probing.
	 */
	private List<Map<String, Object>> getDependentsOfTestCase(TestCase testCase, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<TestCase> dependents = testCaseDependencyManager.getDependents(testCase.getId());
		if(dependents != null) {
			for(TestCase dependent: dependents) {
				// Long.equals is used, so a null parentId matches nothing and every entry is kept.
				if(dependent.getId().equals(parentId))
					continue;
				if(!propagation) {
					list.add(getFauxMapData());
					return list;
				} else {
					// Passing this test case as the child's parent keeps the child's isMore probe
					// from counting the link back to this node.
					list.add(getTestCaseBasic(dependent, false, EntityTypeEnum.TESTCASE, testCase.getId()));
				}
			}
		}
		return list;
	}
	
	/**
	 * Mirrors getDependentsOfTestCase, but over testCaseDependencyManager.getDependencies instead
	 * of getDependents.
	 */
	private List<Map<String, Object>> getDependenciesOfTestCase(TestCase testCase, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<TestCase> dependencies = testCaseDependencyManager.getDependencies(testCase.getId());
		if(dependencies != null) {
			for(TestCase dependency: dependencies) {
				if(dependency.getId().equals(parentId))
					continue;
				if(!propagation) {
					list.add(getFauxMapData());
					return list;
				} else {
					list.add(getTestCaseBasic(dependency, false, EntityTypeEnum.TESTCASE, testCase.getId()));
				}
			}
		}
		return list;
	}
	
	/**
	 * Direct children only, from getFirstLevelChildren. A lookup failure is logged at debug level
	 * and the nodes gathered so far are returned, so the tree shows fewer links instead of
	 * failing.
	 */
	private List<Map<String, Object>> getChildrenOfRequirement(Requirement requirement, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<Requirement> children = requirementManager.getFirstLevelChildren(requirement.getId());
			if(children != null) {
				for(Requirement child: children) {
					if(child.getId().equals(parentId))
						continue;
					if(!propagation) {
						list.add(getFauxMapData());
						return list;
					} else {
						list.add(getRequirementBasic(child, false, EntityTypeEnum.REQUIREMENT, requirement.getId()));
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching children by requirement", exp);
		}
		return list;
	}
	
	/**
	 * There is at most one parent, so there is no loop: the list holds zero or one entry, a
	 * placeholder when probing or a node when propagating.
	 */
	private List<Map<String, Object>> getParentsOfRequirement(Requirement requirement, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			Requirement parent = requirementManager.getParent(requirement.getId());
			if((parent != null) && !parent.getId().equals(parentId)) {
				if(!propagation) {
					list.add(getFauxMapData());
				} else {
					list.add(getRequirementBasic(parent, false, EntityTypeEnum.REQUIREMENT, requirement.getId()));
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching parent by requirement", exp);
		}
		return list;
	}
	
	/**
	 * Same exclusion and probing rules as getDependentsOfTestCase; a failed lookup is logged and
	 * yields the entries built so far.
	 */
	private List<Map<String, Object>> getDependenciesOfRequirement(Requirement requirement, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<Requirement> dependencies = requirementManager.getDependencies(requirement.getId());
			if(dependencies != null) {
				for(Requirement dependency: dependencies) {
					if(dependency.getId().equals(parentId))
						continue;
					if(!propagation) {
						list.add(getFauxMapData());
						return list;
					} else {
						list.add(getRequirementBasic(dependency, false, EntityTypeEnum.REQUIREMENT, requirement.getId()));
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching dependencies by requirement", exp);
		}
		return list;
	}
	
	private List<Map<String, Object>> getDependentsOfRequirement(Requirement requirement, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Requirement> dependents = requirementManager.getDependents(requirement.getId());
		if(dependents != null) {
			for(Requirement dependent: dependents) {
				if(dependent.getId().equals(parentId))
					continue;
				if(!propagation) {
					list.add(getFauxMapData());
					return list;
				} else {
					list.add(getRequirementBasic(dependent, false, EntityTypeEnum.REQUIREMENT, requirement.getId()));
				}
			}
		}
		return list;
	}
	
	/**
	 * The artifact lookup takes a list of test case ids and returns a map keyed by id. A
	 * one-element list is therefore built and this test case's entry read back; a null or empty
	 * map, or no entry, yields an empty list.
	 */
	private List<Map<String, Object>> getArtifactsOfTestCase(TestCase testCase, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			Long id = testCase.getId();
			List<Long> ids = new ArrayList<Long>();
			ids.add(id);
			Map<Long, List<Artifact>> artifactsMap = artifactManager.getTestCaseIdArtifactMapByTestCaseIds(ids);
			if(artifactsMap != null && !artifactsMap.isEmpty()) {
				List<Artifact> artifacts = artifactsMap.get(id);
				if(artifacts != null) {
					for(Artifact artifact: artifacts) {
						if(artifact.getId().equals(parentId))
							continue;
						if(!propagation) {
							list.add(getFauxMapData());
							return list;
						} else {
							// The artifact node records this test case as its parent, so its own
							// probe skips the link back.
							list.add(getArtifactBasic(artifact, false, EntityTypeEnum.TESTCASE, testCase.getId()));
						}
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching artifacts by test case", exp);
		}
		return list;
	}
	
	/**
	 * Resulting requirement nodes get TESTCASE as parent type, so their test case probe ignores
	 * this test case.
	 */
	private List<Map<String, Object>> getRequirementsOfTestCase(TestCase testCase, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<Requirement> requirements = testCaseManager.getRequirementsById(testCase.getId());
			if(requirements != null) {
				for(Requirement requirement: requirements) {
					if(requirement.getId().equals(parentId))
						continue;
					if(!propagation) {
						list.add(getFauxMapData());
						return list;
					} else {
						list.add(getRequirementBasic(requirement, false, EntityTypeEnum.TESTCASE, testCase.getId()));
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching requirements by test case", exp);
		}
		return list;
	}
	
	/**
	 * Artifacts linked to this requirement, each built with this requirement as parent; failures
	 * are logged and the list gathered so far is returned.
	 */
	private List<Map<String, Object>> getArtifactsOfRequirement(Requirement requirement, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<Artifact> artifacts = requirementManager.getArtifactsByRequirementId(requirement.getId(), null);
			if(artifacts != null) {
				for(Artifact artifact: artifacts) {
					if(artifact.getId().equals(parentId))
						continue;
					if(!propagation) {
						list.add(getFauxMapData());
						return list;
					} else {
						list.add(getArtifactBasic(artifact, false, EntityTypeEnum.REQUIREMENT, requirement.getId()));
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching artifacts by requirement", exp);
		}
		return list;
	}
	
	/**
	 * Each test case node has REQUIREMENT as its parent type, so its own requirement probe skips
	 * this requirement.
	 */
	private List<Map<String, Object>> getTestCasesOfRequirement(Requirement requirement, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<TestCase> testCases = testCaseManager.getTestCasesByRequirementId(requirement.getId(), null);
			if(testCases != null) {
				for(TestCase testCase: testCases) {
					if(testCase.getId().equals(parentId))
						continue;
					if(!propagation) {
						list.add(getFauxMapData());
						return list;
					} else {
						list.add(getTestCaseBasic(testCase, false, EntityTypeEnum.REQUIREMENT, requirement.getId()));
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching test cases by requirement", exp);
		}
		return list;
	}
	
	/**
	 * Test cases linked to the artifact, built with this artifact as their parent so their
	 * artifact probe skips it.
	 */
	private List<Map<String, Object>> getTestCasesOfArtifact(Artifact artifact, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<TestCase> testCases = testCaseManager.getTestCasesByArtifactId(artifact.getId());
			if(testCases != null) {
				for(TestCase testCase: testCases) {
					if(testCase.getId().equals(parentId))
						continue;
					if(!propagation) {
						list.add(getFauxMapData());
						return list;
					} else {
						list.add(getTestCaseBasic(testCase, false, EntityTypeEnum.ARTIFACT, artifact.getId()));
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching test cases by artifact", exp);
		}
		return list;
	}
	
	/**
	 * Requirements linked to the artifact; failures are logged and the nodes built so far are
	 * returned.
	 */
	private List<Map<String, Object>> getRequirementsOfArtifact(Artifact artifact, boolean propagation, Long parentId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			List<Requirement> requirements = artifactManager.getRequirementsByArtifactId(artifact.getId());
			if(requirements != null) {
				for(Requirement requirement: requirements) {
					if(requirement.getId().equals(parentId))
						continue;
					if(!propagation) {
						list.add(getFauxMapData());
						return list;
					} else {
						list.add(getRequirementBasic(requirement, false, EntityTypeEnum.ARTIFACT, artifact.getId()));
					}
				}
			}
		} catch(RMsisException exp) {
			log.debug("Exception fetching requirements by artifact", exp);
		}
		return list;
	}
	
	/**
	 * Groups the artifact's issue links by link type into lists of artifact nodes. parentId is an
	 * artifact id; it is resolved to that artifact's external id and passed to jiraSync along with
	 * the artifact's own external id. A link needs non-null "link" and "id" values, and only ids
	 * that match a stored artifact by external id produce nodes. Any exception, including a null
	 * link list, is logged and the map built so far is returned.
	 */
	private Map<String, List<Map<String, Object>>> getJiraLinks(Artifact artifact, boolean propagation, Long parentId) {
		Map<String, List<Map<String, Object>>> linksMap = new HashMap<String, List<Map<String, Object>>>();
		try {
			String parentExternalId = null;
			if(parentId != null) {
				Artifact parent = artifactManager.get(parentId);
				if(parent != null) {
					parentExternalId = parent.getExternalId();
				}
			}
			List<Map<String, Object>> links = jiraSync.getIssueLinks(artifact.getExternalId(), parentExternalId);
			for(Map<String, Object> link: links) {
				String type = Util.getString(link.get("link"));
				String id = Util.getString(link.get("id"));
				if(type == null || id == null)
					continue;
				Artifact linkedArtifact = artifactManager.getByExternalId(id);
				if(linkedArtifact != null) {
					if(!propagation) {
						// In probe mode, a single "FAUX" key with a null list is enough to make
						// the map non-empty for artifactHaveMore.
						linksMap.put("FAUX", null);
						return linksMap;
					} else {
						// The linked artifact gets this artifact as its parent, so this artifact's
						// external id goes to jiraSync when the linked one is probed.
						Map<String, Object> basic = getArtifactBasic(linkedArtifact, false, EntityTypeEnum.ARTIFACT, artifact.getId());
						if(linksMap.containsKey(type)) {
							linksMap.get(type).add(basic);
						} else {
							List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
							list.add(basic);
							linksMap.put(type, list);
						}
					}
				}
			}
		} catch(Exception exp) {
			log.debug("Something went wrong with Jira Links", exp);
		}
		return linksMap;
	}
	
	/**
	 * Probes each relation with propagation false. Because && stops at the first non-empty probe,
	 * later relations are not queried once anything is found. Each probe gets only the parent id
	 * of its own kind, so a node reached from requirement 5 reports isMore false when 5 is its
	 * only link.
	 */
	private boolean requirementHaveMore(Requirement requirement, Long parentRequirement, Long parentTestCase, Long parentArtifact) {
		if(getArtifactsOfRequirement(requirement, false, parentArtifact).isEmpty() && 
				getTestCasesOfRequirement(requirement, false, parentTestCase).isEmpty() && 
				getDependenciesOfRequirement(requirement, false, parentRequirement).isEmpty() &&
				getDependentsOfRequirement(requirement, false, parentRequirement).isEmpty() && 
				getChildrenOfRequirement(requirement, false, parentRequirement).isEmpty() && 
				getParentsOfRequirement(requirement, false, parentRequirement).isEmpty())
			return false;
		return true;
	}
	
	/**
	 * Same probe chain for test cases: artifacts, requirements, then both dependency directions.
	 */
	private boolean testCaseHaveMore(TestCase testCase, Long parentRequirement, Long parentTestCase, Long parentArtifact) {
		if(getArtifactsOfTestCase(testCase, false, parentArtifact).isEmpty() && 
				getRequirementsOfTestCase(testCase, false, parentRequirement).isEmpty() &&
				getDependenciesOfTestCase(testCase, false, parentTestCase).isEmpty() &&
				getDependentsOfTestCase(testCase, false, parentTestCase).isEmpty())
			return false;
		return true;
	}
	
	/**
	 * Issue links are probed last, after linked requirements and test cases.
	 */
	private boolean artifactHaveMore(Artifact artifact, Long parentRequirement, Long parentTestCase, Long parentArtifact) {
		if(getRequirementsOfArtifact(artifact, false, parentRequirement).isEmpty() && 
				getTestCasesOfArtifact(artifact, false, parentTestCase).isEmpty() && 
				getJiraLinks(artifact, false, parentArtifact).isEmpty())
			return false;
		return true;
	}
	
	/**
	 * Placeholder added by the probes; its content is never read, only whether the list holding it
	 * is empty.
	 */
	private Map<String, Object> getFauxMapData() {
		return new HashMap<String, Object>();
	}
	
}
