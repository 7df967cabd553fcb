package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.FieldName;
import com.bravevex.rmsis.helper.regex.EntityRegexProcessor;
import com.bravevex.rmsis.helper.regex.EntityTypeEnum;
import com.bravevex.rmsis.helper.regex.RegexContentWrapper;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.CustomField;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementDependency;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.FieldOptionManager;
import com.bravevex.service.FieldTypeManager;
import com.bravevex.service.ProjectCustomFieldManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementDependencyManager;
import com.bravevex.service.RequirementFieldManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.RequirementUserVoteManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.UserManager;
import com.bravevex.service.WorkflowManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpSession;
import org.aspectj.lang.JoinPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ReportingController extends DefaultController {

    @Autowired
    private BaselineManager baselineManager;

    @Autowired
    private RequirementManager requirementManager;

    @Autowired
    private ProjectReleaseManager releaseManager;

    @Autowired
    private CategoryManager categoryManager;

    @Autowired
    private UserManager userManager;

    @Autowired
    private FieldTypeManager fieldTypeManager;

    @Autowired
    private RequirementFieldManager requirementFieldManager;

    @Autowired
    private FieldOptionManager fieldOptionManager;

    @Autowired
    private ArtifactManager artifactManager;

    @Autowired
    private TestCaseManager testCaseManager;

    @Autowired
    private EntityLinkManager entityLinkManager;

    @Autowired
    private ConfigManager configManager;

    @Autowired
    private ProjectCustomFieldManager projectCustomFieldManager;

    @Autowired
    private WorkflowManager workflowManager;

    @Autowired
    private RequirementUserVoteManager voteManager;

    @Autowired
    private RequirementSourceManager requirementSourceManager;

    @Autowired
    private RequirementDependencyManager requirementDependencyManager;

    /**
     * Builds a field-by-field comparison of two requirement versions identified by their full keys.
     */
    private static final ModelAndView getRequiermentDiff_aroundBody18(ReportingController controller, Long projectId,
                                                                      String requirementOne, String requirementTwo,
                                                                      HttpSession session, JoinPoint point) {
        try {
            Map result = new HashMap();

            Long orgId = (Long) session.getAttribute("organizationId");

            List diffValueObject = new ArrayList();
            result.put("diff", diffValueObject);

            EntityRegexProcessor entityRegexProcessor = new EntityRegexProcessor(EntityTypeEnum.REQUIREMENT);

            if (requirementOne != null && requirementTwo != null) {
                RegexContentWrapper expOneWrapper = entityRegexProcessor.process(requirementOne);
                RegexContentWrapper expTwoWrapper = entityRegexProcessor.process(requirementTwo);

                if (expOneWrapper == null || expTwoWrapper == null) {
                    result.put("hasErrors", true);
                    if (expOneWrapper == null && expTwoWrapper == null) {
                        result.put("error", "Invalid requirement keys provided");
                    } else if (expOneWrapper == null) {
                        result.put("error", "Invalid key for Requirement One");
                    } else {
                        result.put("error", "Invalid key for Requirement Two");
                    }
                    return new ModelAndView().addObject("result", result);
                }

                Requirement one = controller.requirementManager.getByKeyAndVersion(Util.getRequirementKey(expOneWrapper.getProjectKey(), expOneWrapper.getKey()), expOneWrapper.getVersion());
                Requirement two = controller.requirementManager.getByKeyAndVersion(Util.getRequirementKey(expTwoWrapper.getProjectKey(), expTwoWrapper.getKey()), expTwoWrapper.getVersion());

                if (one == null || two == null) {
                    result.put("hasErrors", true);
                    if (one == null && two == null) {
                        result.put("error", "Requirements not found");
                    } else if (one == null) {
                        result.put("error", "Requirement One not found");
                    } else {
                        result.put("error", "Requirement Two not found");
                    }
                    return new ModelAndView().addObject("result", result);
                }

                diffValueObject.add(controller.getRequirementDiffValues("Id", Util.getFullRequirementKey(one), Util.getFullRequirementKey(two)));
                if (controller.configManager.isRequirementSummaryRte()) {
                    diffValueObject.add(controller.getRequirementDiffValues("Requirement Summary", one.getHtmlText(), two.getHtmlText()));
                } else {
                    diffValueObject.add(controller.getRequirementDiffValues("Requirement Summary", one.getText(), two.getText()));
                }
                diffValueObject.add(controller.getRequirementDiffValues("External Id", one.getExternalId(), two.getExternalId()));
                diffValueObject.add(controller.getRequirementDiffValues("Description", one.getDescription(), two.getDescription()));

                // parent requirements have no own attributes, so their values stay empty
                boolean isParentRequirementOne = false;
                boolean isParentRequirementTwo = false;
                if (one.getRequirementHierarchyId() != null) {
                    isParentRequirementOne = !one.getRequirementHierarchy().getIsLeaf();
                }

                if (two.getRequirementHierarchyId() != null) {
                    isParentRequirementTwo = !two.getRequirementHierarchy().getIsLeaf();
                }

                String priorityNameOne = "";
                String priorityNameTwo = "";
                if (!isParentRequirementOne) {
                    priorityNameOne = one.getPriority().getName();
                }

                if (!isParentRequirementTwo) {
                    priorityNameTwo = two.getPriority().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Priority", priorityNameOne, priorityNameTwo));

                String criticalityNameOne = "";
                String criticalityNameTwo = "";
                if (!isParentRequirementOne) {
                    criticalityNameOne = one.getCriticality().getName();
                }

                if (!isParentRequirementTwo) {
                    criticalityNameTwo = two.getCriticality().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Criticality", criticalityNameOne, criticalityNameTwo));

                String feasibilityNameOne = "";
                String feasibilityNameTwo = "";
                if (!isParentRequirementOne) {
                    feasibilityNameOne = one.getFeasibility().getName();
                }

                if (!isParentRequirementTwo) {
                    feasibilityNameTwo = two.getFeasibility().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Feasibility", feasibilityNameOne, feasibilityNameTwo));

                String technicalRiskNameOne = "";
                String technicalRiskNameTwo = "";
                if (!isParentRequirementOne) {
                    technicalRiskNameOne = one.getTechnicalRisk().getName();
                }

                if (!isParentRequirementTwo) {
                    technicalRiskNameTwo = two.getTechnicalRisk().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Technical Risk", technicalRiskNameOne, technicalRiskNameTwo));

                String statusNameOne = "";
                String statusNameTwo = "";
                if (!isParentRequirementOne) {
                    statusNameOne = one.getRequirementStatus().getName();
                }

                if (!isParentRequirementTwo) {
                    statusNameTwo = two.getRequirementStatus().getName();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Status", statusNameOne, statusNameTwo));

                String categoriesNameOne = "";
                String categoriesNameTwo = "";
                List ids = new ArrayList();
                List categoryIdsOne = new ArrayList();
                List categoryIdsTwo = new ArrayList();
                if (!isParentRequirementOne) {
                    categoryIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "CATEGORY");
                    Collections.sort(categoryIdsOne);
                    ids.addAll(categoryIdsOne);
                }
                if (!isParentRequirementTwo) {
                    categoryIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "CATEGORY");
                    Collections.sort(categoryIdsTwo);
                    ids.addAll(categoryIdsTwo);
                }
                Map idNameHash = controller.categoryManager.getIdNameHashByIds(ids);
                if (!isParentRequirementOne) {
                    categoriesNameOne = Util.getValueStringByIdsAndMap(categoryIdsOne, idNameHash);
                }
                if (!isParentRequirementTwo) {
                    categoriesNameTwo = Util.getValueStringByIdsAndMap(categoryIdsTwo, idNameHash);
                }
                diffValueObject.add(controller.getRequirementDiffValues("Categories", categoriesNameOne, categoriesNameTwo));

                StringBuilder baselineNamesOne = new StringBuilder();
                StringBuilder baselineNamesTwo = new StringBuilder();
                Comparator baselineComparator = new Comparator<Baseline>() {
                    @Override
                    public int compare(Baseline o1, Baseline o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                };
                if (!isParentRequirementOne) {
                    List baselines = controller.baselineManager.getByRequirementId(one.getId());
                    Collections.sort(baselines, baselineComparator);
                    for (Iterator it = baselines.iterator(); it.hasNext(); ) {
                        Baseline baseline = (Baseline) it.next();
                        if (baselineNamesOne.length() > 0) {
                            baselineNamesOne.append(", ");
                        }
                        baselineNamesOne.append(baseline.getName());
                    }
                }
                if (!isParentRequirementTwo) {
                    List baselines = controller.baselineManager.getByRequirementId(two.getId());
                    Collections.sort(baselines, baselineComparator);
                    for (Iterator it = baselines.iterator(); it.hasNext(); ) {
                        Baseline baseline = (Baseline) it.next();
                        if (baselineNamesTwo.length() > 0) {
                            baselineNamesTwo.append(", ");
                        }
                        baselineNamesTwo.append(baseline.getName());
                    }
                }
                diffValueObject.add(controller.getRequirementDiffValues("Baselines", baselineNamesOne.toString(), baselineNamesTwo.toString()));

                String releaseNameOne = "";
                String releaseNameTwo = "";
                if (!isParentRequirementOne) {
                    List releaseIds = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "RELEASE");

                    if (!releaseIds.isEmpty()) {
                        ProjectRelease release = (ProjectRelease) controller.releaseManager.get((Long) releaseIds.get(0));
                        if (release != null) {
                            releaseNameOne = release.getName();
                        }
                    }
                }
                if (!isParentRequirementTwo) {
                    List releaseIds = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "RELEASE");

                    if (!releaseIds.isEmpty()) {
                        ProjectRelease release = (ProjectRelease) controller.releaseManager.get((Long) releaseIds.get(0));
                        if (release != null) {
                            releaseNameTwo = release.getName();
                        }
                    }
                }
                diffValueObject.add(controller.getRequirementDiffValues("Release Id", releaseNameOne, releaseNameTwo));

                ids = new ArrayList();
                List internalSourcesIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
                Collections.sort(internalSourcesIdsOne);
                ids.addAll(internalSourcesIdsOne);
                List internalSourcesIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "REQUIREMENT_USER_SOURCE");
                Collections.sort(internalSourcesIdsTwo);
                ids.addAll(internalSourcesIdsTwo);
                idNameHash = controller.userManager.getIdUsernameHashByIds(ids);
                String internalSourcesOne = Util.getValueStringByIdsAndMap(internalSourcesIdsOne, idNameHash);
                String internalSourcesTwo = Util.getValueStringByIdsAndMap(internalSourcesIdsTwo, idNameHash);

                diffValueObject.add(controller.getRequirementDiffValues("Internal Sources", internalSourcesOne, internalSourcesTwo));

                ids = new ArrayList();
                internalSourcesIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "REQUIREMENTSOURCE");
                Collections.sort(internalSourcesIdsOne);
                ids.addAll(internalSourcesIdsOne);
                internalSourcesIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "REQUIREMENTSOURCE");
                Collections.sort(internalSourcesIdsTwo);
                ids.addAll(internalSourcesIdsTwo);
                List requirementSources = controller.requirementSourceManager.getByIds(ids);
                Map sourceNamesMap = new HashMap();
                for (Iterator it = requirementSources.iterator(); it.hasNext(); ) {
                    RequirementSource requirementSource = (RequirementSource) it.next();
                    sourceNamesMap.put(requirementSource.getId(), requirementSource.getName());
                }
                String sourcesOne = Util.getValueStringByIdsAndMap(internalSourcesIdsOne, sourceNamesMap);
                String sourcesTwo = Util.getValueStringByIdsAndMap(internalSourcesIdsTwo, sourceNamesMap);

                diffValueObject.add(controller.getRequirementDiffValues("Internal Sources", sourcesOne, sourcesTwo));

                TimeTracking timeTracking = controller.configManager.getTimeTracking();

                String estimatedEffortOne = "";
                String estimatedEffortTwo = "";
                if (!isParentRequirementOne && one.getEffort() != null) {
                    estimatedEffortOne = timeTracking.formatEffort(one.getEffort());
                }
                if (!isParentRequirementTwo && two.getEffort() != null) {
                    estimatedEffortTwo = timeTracking.formatEffort(two.getEffort());
                }
                diffValueObject.add(controller.getRequirementDiffValues("Estimated Effort", estimatedEffortOne, estimatedEffortTwo));

                String actualEffortOne = "";
                String actualEffortTwo = "";
                if (!isParentRequirementOne && one.getActualEffort() != null) {
                    actualEffortOne = timeTracking.formatEffort(one.getActualEffort());
                }
                if (!isParentRequirementTwo && two.getActualEffort() != null) {
                    actualEffortTwo = timeTracking.formatEffort(two.getActualEffort());
                }
                diffValueObject.add(controller.getRequirementDiffValues("Actual Effort", actualEffortOne, actualEffortTwo));

                String sizeOne = "";
                String sizeTwo = "";
                if (!isParentRequirementOne && one.getSize() != null) {
                    sizeOne = one.getSize().toString();
                }
                if (!isParentRequirementTwo && two.getSize() != null) {
                    sizeTwo = two.getSize().toString();
                }
                diffValueObject.add(controller.getRequirementDiffValues(FieldName.addUnit("Size", controller.configManager.getRequirementSizeUnit()), sizeOne, sizeTwo));

                String votesOne = "";
                String votesTwo = "";
                if (!isParentRequirementOne) {
                    votesOne = controller.voteManager.getNoOfVotesByRequirementId(one.getId()).toString();
                }
                if (!isParentRequirementTwo) {
                    votesTwo = controller.voteManager.getNoOfVotesByRequirementId(two.getId()).toString();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Vote", votesOne, votesTwo));

                String reporterOne = "";
                String reporterTwo = "";
                if (one.getOwner() != null) {
                    reporterOne = one.getOwner().getUsername();
                }
                if (two.getOwner() != null) {
                    reporterTwo = two.getOwner().getUsername();
                }
                diffValueObject.add(controller.getRequirementDiffValues("Reporter", reporterOne, reporterTwo));

                if (!controller.configManager.isBasicWorkflow(controller.workflowManager)) {
                    String assigneeOne = "";
                    String assigneeTwo = "";
                    if (one.getAssignee() != null) {
                        assigneeOne = one.getAssignee().getUsername();
                    }
                    if (two.getAssignee() != null) {
                        assigneeTwo = two.getAssignee().getUsername();
                    }
                    diffValueObject.add(controller.getRequirementDiffValues("Assignee", assigneeOne, assigneeTwo));
                }

                List customFields = controller.projectCustomFieldManager.getEnabledCustomFieldsByProjectId(orgId, projectId, "REQUIREMENT");
                List requirementIds = Arrays.asList(new Long[]{one.getId(), two.getId()});
                Map requirementFieldMap = controller.requirementFieldManager.getMapByEntityIds(requirementIds);
                Map fieldTypesHash = controller.fieldTypeManager.getIdNameHash();
                Map optionsHash = controller.fieldOptionManager.getIdStringOptionHash();

                Map customFieldOne = com.bravevex.Util.getViewableCustomFieldMap(
                        (MultiValueMap) requirementFieldMap.get(one.getId()), customFields,
                        fieldTypesHash, optionsHash, ", ", false,
                        false, true, false);

                Map customFieldTwo = com.bravevex.Util.getViewableCustomFieldMap(
                        (MultiValueMap) requirementFieldMap.get(two.getId()), customFields,
                        fieldTypesHash, optionsHash, ", ", false,
                        false, true, false);

                for (CustomField customField : (List<CustomField>) customFields) {
                    String customValueOne = (String) customFieldOne.get(customField.getId());
                    String customValueTwo = (String) customFieldTwo.get(customField.getId());
                    diffValueObject.add(controller.getRequirementDiffValues(com.bravevex.Util.getCustomFieldNameWithUnit(customField), customValueOne, customValueTwo));
                }

                List dependsOnIdsOne = new ArrayList();
                List dependsOnIdsTwo = new ArrayList();
                Map dependsOnNamesMap = new HashMap();
                List dependents = controller.requirementDependencyManager.getByRequirementId(one.getId());
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependents) {
                    dependsOnIdsOne.add(requirementDependency.getDependencyId());
                    dependsOnNamesMap.put(requirementDependency.getDependencyId(), Util.getFullRequirementKey(requirementDependency.getDependency()));
                }
                Collections.sort(dependsOnIdsOne);
                dependents = controller.requirementDependencyManager.getByRequirementId(two.getId());
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependents) {
                    dependsOnIdsTwo.add(requirementDependency.getDependencyId());
                    dependsOnNamesMap.put(requirementDependency.getDependencyId(), Util.getFullRequirementKey(requirementDependency.getDependency()));
                }
                Collections.sort(dependsOnIdsTwo);
                String dependsOnOne = Util.getValueStringByIdsAndMap(dependsOnIdsOne, dependsOnNamesMap);
                String dependsOnTwo = Util.getValueStringByIdsAndMap(dependsOnIdsTwo, dependsOnNamesMap);
                diffValueObject.add(controller.getRequirementDiffValues("Depends On", dependsOnOne, dependsOnTwo));

                List dependentIdsOne = new ArrayList();
                List dependentIdsTwo = new ArrayList();
                Map dependentsNamesMap = new HashMap();
                List dependencies = controller.requirementDependencyManager.getByDependencyIds(Collections.singletonList(one.getId()));
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependencies) {
                    dependentIdsOne.add(requirementDependency.getRequirementId());
                    dependentsNamesMap.put(requirementDependency.getRequirementId(), Util.getFullRequirementKey(requirementDependency.getRequirement()));
                }
                Collections.sort(dependentIdsOne);
                dependencies = controller.requirementDependencyManager.getByDependencyIds(Collections.singletonList(two.getId()));
                for (RequirementDependency requirementDependency : (List<RequirementDependency>) dependencies) {
                    dependentIdsTwo.add(requirementDependency.getRequirementId());
                    dependentsNamesMap.put(requirementDependency.getRequirementId(), Util.getFullRequirementKey(requirementDependency.getRequirement()));
                }
                Collections.sort(dependentIdsTwo);
                String dependentsOne = Util.getValueStringByIdsAndMap(dependentIdsOne, dependentsNamesMap);
                String dependentsTwo = Util.getValueStringByIdsAndMap(dependentIdsTwo, dependentsNamesMap);
                diffValueObject.add(controller.getRequirementDiffValues("Dependents", dependentsOne, dependentsTwo));

                ids = new ArrayList();
                List testCaseIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "TESTCASE");
                Collections.sort(testCaseIdsOne);
                ids.addAll(testCaseIdsOne);
                List testCaseIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "TESTCASE");
                Collections.sort(testCaseIdsTwo);
                ids.addAll(testCaseIdsTwo);
                List testCases = controller.testCaseManager.getByIds(ids);
                Map testCaseNames = new HashMap();
                for (Iterator it = testCases.iterator(); it.hasNext(); ) {
                    TestCase testCase = (TestCase) it.next();
                    testCaseNames.put(testCase.getId(), Util.getFullTestCaseKey(testCase));
                }
                String testCasesOne = Util.getValueStringByIdsAndMap(testCaseIdsOne, testCaseNames);
                String testCasesTwo = Util.getValueStringByIdsAndMap(testCaseIdsTwo, testCaseNames);

                diffValueObject.add(controller.getRequirementDiffValues("Test Cases", testCasesOne, testCasesTwo));

                ids = new ArrayList();
                List artifactIdsOne = controller.entityLinkManager.getLinkedEntityIds(one.getId(), "REQUIREMENT", "ARTIFACT");
                Collections.sort(artifactIdsOne);
                ids.addAll(artifactIdsOne);
                List artifactIdsTwo = controller.entityLinkManager.getLinkedEntityIds(two.getId(), "REQUIREMENT", "ARTIFACT");
                Collections.sort(artifactIdsTwo);
                ids.addAll(artifactIdsTwo);
                List artifacts = controller.artifactManager.getArtifactsByIds(ids);
                Map artifactNames = new HashMap();
                for (Iterator it = artifacts.iterator(); it.hasNext(); ) {
                    Artifact artifact = (Artifact) it.next();
                    artifactNames.put(artifact.getId(), artifact.getArtifactKey());
                }
                String artifactsOne = Util.getValueStringByIdsAndMap(artifactIdsOne, artifactNames);
                String artifactsTwo = Util.getValueStringByIdsAndMap(artifactIdsTwo, artifactNames);

                diffValueObject.add(controller.getRequirementDiffValues("Artifacts", artifactsOne, artifactsTwo));
            } else {
                result.put("hasErrors", true);
                if (requirementOne == null && requirementTwo == null) {
                    result.put("error", "Invalid requirement keys provided");
                } else if (requirementOne == null) {
                    result.put("error", "Invalid key for Requirement One");
                } else {
                    result.put("error", "Invalid key for Requirement Two");
                }
            }

            return new ModelAndView().addObject("result", result);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
