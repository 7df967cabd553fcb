/*
 * Spring component that turns ids arriving through GraphQL into loaded model objects, or fails
 * with a GraphQLException whose message names the id. Each validate method calls one injected
 * manager, logs and swallows lookup exceptions at debug level, then treats a null result, and for
 * some types a removed or inactive flag, as an error. A few helpers instead return null on
 * failure, and isAttachmentDeleted reports absence as true. The class holds no state besides the
 * injected managers and the logger.
 */
package com.bravevex.rmsis.graphql.helper;

import com.bravevex.UserStatus;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Attachment;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Category;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.rmsis.model.TestCase;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.rmsis.model.TestCaseStatus;
import com.bravevex.rmsis.model.TestCycle;
import com.bravevex.rmsis.model.TestCycleTestStep;
import com.bravevex.rmsis.model.TestStep;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.AttachmentManager;
import com.bravevex.service.BaselineManager;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.NamedFilterManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.RequirementSourceManager;
import com.bravevex.service.TestCaseCategoryManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.service.TestCaseStatusManager;
import com.bravevex.service.TestCycleManager;
import com.bravevex.service.TestCycleTestStepManager;
import com.bravevex.service.TestStepManager;
import com.bravevex.service.UserManager;

import graphql.GraphQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InputValidators {

    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    ProjectManager projectManager;
    @Autowired
    UserManager userManager;
    @Autowired
    NamedFilterManager namedFilterManager;
    @Autowired
    TestCycleManager testCycleManager;
    @Autowired
    ProjectReleaseManager releaseManager;
    /**
     * Supplies the current user's id for the private-filter check in validateNamedFilter.
     */
    @Autowired
    SecurityHelper security;
    @Autowired
    RequirementManager requirementManager;
    @Autowired
    TestCaseManager testCaseManager;
    @Autowired
    TestStepManager testStepManager;
    @Autowired
    BaselineManager baselineManager;
    @Autowired
    ArtifactManager artifactManager;
    @Autowired
    TestCaseStatusManager testCaseStatusManager;
    @Autowired
    RequirementSourceManager requirementSourceManager;
    @Autowired
    CategoryManager requirementCategoryManager;
    @Autowired
    TestCaseCategoryManager testCaseCategoryManager;
    @Autowired
    AttachmentManager attachmentManager;

    /**
     * Used only by getTestRunTestStepId.
     */
    @Autowired
    TestCycleTestStepManager testCycleTestStepManager;

    /**
     * Returns the id of the test-run step record matching all three ids, or null when none matches
     * or the lookup throws; the manager call takes the run id before the case id, unlike this
     * method's parameters.
     */
    public Long getTestRunTestStepId(Long testCaseId, Long testRunId, Long testStepId) {
        try {
            TestCycleTestStep testCycleTestStep = testCycleTestStepManager.getByTestRunIdTestCaseIdAndTestStepId(testRunId, testCaseId, testStepId);
            if(testCycleTestStep == null) {
                return null;
            }
            return testCycleTestStep.getId();
        } catch(Exception e) {
            log.debug("Unable to get getCycleTestStep : " + e);
            return null;
        }
    }

    /**
     * Resolves the project of a requirement; any exception becomes null rather than an error, so
     * callers must check the result for null.
     */
    public Long getProjectId(Long id) {
        try {
            return requirementManager.getProjectIdByRequirementId(id);
        } catch(Exception e) {
            log.debug("Requirement with id: " + id + " not found");
            return null;
        }
    }

    public Project validateProject(Long projectId) {
        Project project = null;
        // A lookup exception is only logged, leaving project null so it surfaces below as the same
        // not-found error as a missing record; most validate methods below repeat this pattern.
        try {
            project = projectManager.get(projectId);
        } catch(Exception e) {
            log.debug("API Error: ", e);
        }
        if (project == null) {
            throw new GraphQLException("Project with id: " + projectId + " not found");
        }
        // Anything other than Boolean.TRUE counts as disabled, so a null flag also fails.
        if (!Boolean.TRUE.equals(project.getIsEnabled())) {
            throw new GraphQLException("Project with id: " + projectId + " is not active");
        }
        return project;
    }

    public User validateUser(Long id) {
        User user = null;
        try {
            user =  userManager.get(id);
        } catch(Exception e) {
            log.debug("API Error: ", e);
        }
        if (user == null) {
            throw new GraphQLException("User with id: " + id + " not found");
        }
        // Rejects users marked removed or whose status is not UserStatus.ACTIVE; a null remove
        // flag is treated as not removed.
        if (Boolean.TRUE.equals(user.getRemove()) || !UserStatus.ACTIVE.equals(user.getStatus())) {
            throw new GraphQLException("User with id: " + id + " is not active");
        }
        return user;
    }

    /**
     * Removed releases fail whatever the flag; passing true for validateNotIsExternal also rejects
     * any release that has an external id, while false lets them through.
     */
    public ProjectRelease validateRelease(Long releaseId, boolean validateNotIsExternal) {
        ProjectRelease release = null;
        try {
            release = releaseManager.get(releaseId);
        } catch(Exception e) {
            log.debug("API Error: ", e);
        }
        if (release == null) {
            throw new GraphQLException("Release with id: " + releaseId + " not found");
        }
        if (Boolean.TRUE.equals(release.getRemove())) {
            throw new GraphQLException("Release with id: " + releaseId + " is removed");
        }
        if(release.getExternalId() != null && validateNotIsExternal) {
            throw new GraphQLException("API does not work on external releases, please use Jira API");
        }
        return release;
    }


    /**
     * Unlike the other validators, a failed id lookup is rethrown at once as not found instead of
     * being swallowed.
     */
    public NamedFilter validateNamedFilter(Long projectId, Long filterId, String tableName) {
        NamedFilter filter;
        try {
            filter = namedFilterManager.get(filterId);
        } catch(Exception e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Filter with id: " + filterId + " not found");
        }
        // Look the filter up again by name so it must belong to the given project and table
        try {
            // Reloading by project, stored name and table means a filter belonging to another
            // project or table is reported as not found rather than returned.
            filter = namedFilterManager.getByProjectIdAndName(projectId, filter.getName(), tableName);
        } catch(RMsisException e) {
            throw new GraphQLException("Filter with id: " + filterId + " not found");
        }
        if (filter == null) {
            throw new GraphQLException("Filter with id: " + filterId + " not found");
        }
        // Only an explicit FALSE for isPublic triggers the owner check, so a null flag is treated
        // as public; a private filter passes only when its stored user id equals the current
        // user's id.
        if (Boolean.FALSE.equals(filter.getIsPublic()) && !security.getUserId().equals(filter.getFilter().getUserId())) {
            throw new GraphQLException("Filter with id: " + filterId + " is not accessible to you");
        }
        return filter;
    }

    /**
     * Only RMsisException is caught here, so other exceptions from the manager propagate; a
     * removed requirement gets the same message as a missing one.
     */
    public Requirement validateRequirement(Long id){
        Requirement requirement = null;
        try {
            requirement = requirementManager.getByRequirementId(id, false);
        } catch (RMsisException e) {
            log.debug("API Error: ", e);
        }

        if(requirement == null || Boolean.TRUE.equals(requirement.getRemove())){
            String errorMessage = new StringBuilder().append("Requirement with ID: ")
                    .append(id)
                    .append(" not found").toString();

            throw new GraphQLException(errorMessage);
        }
        return requirement;
    }

    /**
     * Any exception or null result becomes a not-found error; no removed flag is checked, so any
     * loaded test case passes.
     */
    public TestCase validateTestCase(Long id){
        TestCase testCase = null;
        try {
            testCase = testCaseManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(testCase == null){
            String errorMessage = new StringBuilder().append("Test case by ID: ")
                    .append(id)
                    .append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return testCase;
    }

    /**
     * Test runs are loaded as TestCycle records by the test cycle manager; a null result or
     * exception gives a "Test run" not-found error.
     */
    public TestCycle validateTestRun(Long id) {
        TestCycle testCycle = null;
        try {
            testCycle = testCycleManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(testCycle == null){
            String errorMessage = new StringBuilder().append("Test run by ID: ")
                    .append(id)
                    .append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return testCycle;
    }

    /**
     * Same pattern as validateTestCase, with any non-null test step accepted.
     */
    public TestStep validateTestStep(Long id) {
        TestStep testStep = null;
        try {
            testStep = testStepManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(testStep == null){
            String errorMessage = new StringBuilder().append("Test step by ID: ")
                    .append(id)
                    .append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return testStep;
    }

    /**
     * A loaded baseline is returned without further checks on its state.
     */
    public Baseline validateBaseline(Long id){
        Baseline baseline = null;
        try {
            baseline = baselineManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(baseline == null){
            String errorMessage = new StringBuilder().append("Baseline by ID: ")
                    .append(id).append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return baseline;
    }

    /**
     * A loaded artifact is returned without further checks on its state.
     */
    public Artifact validateArtifact(Long id) {
        Artifact artifact = null;
        try {
            artifact = artifactManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(artifact == null){
            String errorMessage = new StringBuilder().append("Artifact by ID: ")
                    .append(id)
                    .append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return artifact;
    }

    /**
     * Statuses are looked up by their own id; a null result or exception yields a "Status by ID"
     * error.
     */
    public TestCaseStatus validateTestCaseStatus(Long id){
        TestCaseStatus status = null;
        try {
            status = testCaseStatusManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(status == null){
            String errorMessage = new StringBuilder().append("Status by ID: ")
                    .append(id).append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return status;
    }

    /**
     * Any non-null requirement source passes; no removed flag is checked.
     */
    public RequirementSource validateRequirementSource(Long id){
        RequirementSource requirementSource = null;
        try {
            requirementSource = requirementSourceManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(requirementSource == null){
            String errorMessage = new StringBuilder().append("Requirement source by ID: ")
                    .append(id).append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return requirementSource;
    }

    /**
     * Requirement categories come from CategoryManager; any non-null record passes.
     */
    public Category validateRequirementCategory(Long id){
        Category category = null;
        try {
            category = requirementCategoryManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(category == null){
            String errorMessage = new StringBuilder().append("Requirement category by ID: ")
                    .append(id).append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return category;
    }

    /**
     * Test case categories are a separate table from requirement categories, looked up through
     * their own manager.
     */
    public TestCaseCategory validateTestCaseCategory(Long id){
        TestCaseCategory category = null;
        try {
            category = testCaseCategoryManager.get(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(category == null){
            String errorMessage = new StringBuilder().append("Test case category by ID: ")
                    .append(id).append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return category;
    }

    /**
     * Looks the attachment up by id alone, with no entity check, through getAttachmentById.
     */
    public Attachment validateAttachment(Long id){
        Attachment attachment = null;
        try {
            attachment = attachmentManager.getAttachmentById(id);
        } catch (Exception e) {
            log.debug("API Error: ", e);
        }
        if(attachment == null){
            String errorMessage = new StringBuilder().append("Attachment by ID: ")
                    .append(id).append(" not found").toString();
            throw new GraphQLException(errorMessage);
        }
        return attachment;

    }

    /**
     * Returns true whenever the lookup by attachment id, entity id and entity type yields nothing,
     * including when it throws; it never returns null.
     */
    public Boolean isAttachmentDeleted(Long attachmentId, Long entityId, String entityType){
        Attachment attachment = null;
        try {
            attachment = attachmentManager.getAttachment(attachmentId, entityId, entityType);
        } catch (Exception e) {
            log.debug(e);
        }
        if(attachment == null){
            return true;
        }
        return false;
    }
}
