/*
 * Finds the parent of a child record by id: most methods ask EntityLinkManager for the PROJECT id
 * linked to a release, test case, test run, artifact, requirement category or test case category,
 * and one asks TestCaseTestStepManager for the test case owning a test step. A missing link throws
 * GraphQLException naming what was not found, and an RMsisException from the link lookup is logged
 * at debug level and rethrown as a generic fetch error.
 */
package com.bravevex.rmsis.graphql.helper;

import com.bravevex.exception.RMsisException;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.TestCaseTestStepManager;

import graphql.GraphQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RelatedValidators {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Each link call passes the child's id, then "PROJECT", then the child's type string.
     */
    @Autowired
    private EntityLinkManager entityLinkManager;
    @Autowired
    private TestCaseTestStepManager testCaseTestStepManager;

    /**
     * The GraphQLException for a null link is thrown inside the try but is not an RMsisException,
     * so it escapes with its own message rather than the generic one.
     */
    public Long getProjectIdByReleaseId(Long id) throws GraphQLException {
        try {
            Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "RELEASE");
            if(projectId == null) {
                throw new GraphQLException("Project associate with release not found");
            }
            return projectId;
        } catch(RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error fetching associated project of release");
        }
    }

    /**
     * Same lookup with the link type "TESTCASE"; the throws clause documents an unchecked
     * exception.
     */
    public Long getProjectIdByTestCaseId(Long id) throws GraphQLException {
        try {
            Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "TESTCASE");
            if(projectId == null) {
                throw new GraphQLException("Project associate with test case not found");
            }
            return projectId;
        } catch(RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error fetching associated project of test case");
        }
    }

    /**
     * Same lookup with the link type "TESTRUN".
     */
    public Long getProjectIdByTestRunId(Long id) {
        try {
            Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "TESTRUN");
            if(projectId == null) {
                throw new GraphQLException("Project associate with test run not found");
            }
            return projectId;
        } catch(RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error fetching associated project of test run");
        }
    }

    /**
     * No try here: any exception from TestCaseTestStepManager propagates unchanged, and only a
     * null result becomes a GraphQLException.
     */
    public Long getTestCaseIdByTestStepId(Long id) {
        Long testCaseId = testCaseTestStepManager.getTestCaseIdByTestStep(id);
        if(testCaseId == null) {
            throw new GraphQLException("Test case associate with test step not found");
        }
        return testCaseId;
    }

    /**
     * Same lookup with the link type "ARTIFACT".
     */
    public Long getProjectIdByArtifactId(Long id) {
        try {
            Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "ARTIFACT");
            if(projectId == null) {
                throw new GraphQLException("Project associate with artifact not found");
            }
            return projectId;
        } catch(RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error fetching associated project of artifact");
        }
    }

    /**
     * Requirement categories are linked under the type string "CATEGORY".
     */
    public Long getProjectIdByRequirementCategoryId(Long id) {
        try {
            Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "CATEGORY");
            if(projectId == null) {
                throw new GraphQLException("Project associate with requirement category not found");
            }
            return projectId;
        } catch(RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error fetching associated project of requirement category");
        }
    }

    /**
     * Test case categories use the distinct type string "TESTCASECATEGORY", so their ids do not
     * collide with requirement category links.
     */
    public Long getProjectIdByTestCaseCategoryId(Long id) {
        try {
            Long projectId = entityLinkManager.getEntityIdByLinkedEntityId(id, "PROJECT", "TESTCASECATEGORY");
            if(projectId == null) {
                throw new GraphQLException("Project associate with test case category not found");
            }
            return projectId;
        } catch(RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error fetching associated project of test case category");
        }
    }
}
