/*
 * Exposes GraphQL data fetchers that list, create and delete links between two entities, such as a
 * project and a requirement, choosing a relation handler from the relationship name argument. Each
 * fetcher reads the name, sourceId and targetId arguments and converts the name to a Relationships
 * constant through getRelationship. It then looks up the matching RelationRAP in the map built by
 * raps(). The handlers are Spring-injected fields, and the map is rebuilt from them on every call,
 * so it keeps no state between requests. An unknown name stops the request with a GraphQLException
 * before any handler runs.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.rmsis.graphql.dto.RelationDTO;
import com.bravevex.rmsis.graphql.helper.Relationships;
import com.bravevex.rmsis.graphql.operation.rap.BaselineRequirementRAP;
import com.bravevex.rmsis.graphql.operation.rap.ProjectArtifactRAP;
import com.bravevex.rmsis.graphql.operation.rap.ProjectBaselineRAP;
import com.bravevex.rmsis.graphql.operation.rap.ProjectReleaseRAP;
import com.bravevex.rmsis.graphql.operation.rap.ProjectRequirementRAP;
import com.bravevex.rmsis.graphql.operation.rap.ProjectTestCaseRAP;
import com.bravevex.rmsis.graphql.operation.rap.ProjectTestRunRAP;
import com.bravevex.rmsis.graphql.operation.rap.RelationRAP;
import com.bravevex.rmsis.graphql.operation.rap.ReleaseRequirementRAP;
import com.bravevex.rmsis.graphql.operation.rap.ReleaseTestRunRAP;
import com.bravevex.rmsis.graphql.operation.rap.RequirementArtifactRAP;
import com.bravevex.rmsis.graphql.operation.rap.RequirementDependencyRAP;
import com.bravevex.rmsis.graphql.operation.rap.RequirementTestCaseRAP;
import com.bravevex.rmsis.graphql.operation.rap.TestCaseArtifactRAP;
import com.bravevex.rmsis.graphql.operation.rap.TestCaseDependencyRAP;
import com.bravevex.rmsis.graphql.operation.rap.TestRunTestCaseRAP;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RelationshipOperation {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * These fifteen handlers are injected into fields by Spring, so this class only works as a
     * container-managed bean; if the class is created with new, the fields stay null and raps()
     * pairs every relationship with null.
     */
    @Autowired
    ProjectRequirementRAP projectRequirementRAP;

    @Autowired
    ProjectTestCaseRAP projectTestCaseFetcher;

    @Autowired
    ProjectTestRunRAP projectTestRunFetcher;

    @Autowired
    ProjectArtifactRAP projectArtifactFetcher;

    @Autowired
    ProjectReleaseRAP projectReleaseFetcher;

    @Autowired
    ProjectBaselineRAP projectBaselineRAP;

    @Autowired
    RequirementTestCaseRAP requirementTestCaseFetcher;

    @Autowired
    RequirementArtifactRAP requirementArtifactFetcher;

    @Autowired
    TestCaseArtifactRAP testCaseArtifactFetcher;

    @Autowired
    ReleaseRequirementRAP releaseRequirementFetcher;

    @Autowired
    ReleaseTestRunRAP releaseTestRunFetcher;

    @Autowired
    BaselineRequirementRAP baselineRequirementRAP;

    @Autowired
    RequirementDependencyRAP requirementDependencyFetcher;

    @Autowired
    TestCaseDependencyRAP testCaseDependencyFetcher;

    @Autowired
    TestRunTestCaseRAP testRunTestCaseFetcher;


    /**
     * Returns whatever Relationships.getList() gives and ignores every argument of the query.
     */
    public DataFetcher<List<RelationDTO>> getTypes() {
        return new DataFetcher<List<RelationDTO>>() {
            @Override
            public List<RelationDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                return Relationships.getList();
            }
        };
    }

    /**
     * bySource is fixed when the fetcher is built, not read from the query, so two schema fields
     * can share this code with opposite directions. Both ids are passed on as given, either
     * possibly null, and how they are used is left to the handler's fetch.
     */
    public DataFetcher<List<Long>> getList(final boolean bySource) {
        return new DataFetcher<List<Long>>() {
            @Override
            public List<Long> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<Long> list = new ArrayList();

                String name = dataFetchingEnvironment.getArgument("name");
                Long sourceId = dataFetchingEnvironment.getArgument("sourceId");
                Long targetId = dataFetchingEnvironment.getArgument("targetId");

                // Example: name "project_requirement" is upper-cased to PROJECT_REQUIREMENT, which
                // selects projectRequirementRAP.
                RelationRAP rap = raps().get(getRelationship(name));

                return rap.fetch(sourceId, targetId, bySource);

            }
        };
    }

    /**
     * Matching ignores case because the name is upper-cased before Enum.valueOf. A null name
     * (NullPointerException) or a name with no matching constant (IllegalArgumentException) is
     * caught and logged at debug level, and both end in the same GraphQLException, which echoes
     * the name.
     */
    private Relationships getRelationship(String name) {
        Relationships relationship = null;

        try {
            relationship = Relationships.valueOf(name.toUpperCase());
        }catch (Exception e) {
            log.debug("Ignore cast exception");
        }

        if(relationship == null)
            throw new GraphQLException("Relationship with name: " + name + " not found");

        return relationship;
    }

    /**
     * Builds a new map on every call from the current field values, using an anonymous HashMap
     * subclass filled in its instance initializer. Fifteen relationship constants are paired with
     * their handlers here.
     */
    private Map<Relationships, RelationRAP> raps() {
        Map<Relationships, RelationRAP> raps = new HashMap<Relationships, RelationRAP>() {{
            put(Relationships.PROJECT_REQUIREMENT, projectRequirementRAP);
            put(Relationships.PROJECT_TEST_CASE, projectTestCaseFetcher);
            put(Relationships.PROJECT_TEST_RUN, projectTestRunFetcher);
            put(Relationships.PROJECT_ARTIFACT, projectArtifactFetcher);
            put(Relationships.PROJECT_RELEASE, projectReleaseFetcher);
            put(Relationships.PROJECT_BASELINE, projectBaselineRAP);
            put(Relationships.RELEASE_REQUIREMENT, releaseRequirementFetcher);
            put(Relationships.RELEASE_TEST_RUN, releaseTestRunFetcher);
            put(Relationships.BASELINE_REQUIREMENT, baselineRequirementRAP);
            put(Relationships.REQUIREMENT_DEPENDENCY, requirementDependencyFetcher);
            put(Relationships.REQUIREMENT_TEST_CASE, requirementTestCaseFetcher);
            put(Relationships.REQUIREMENT_ARTIFACT, requirementArtifactFetcher);
            put(Relationships.TEST_CASE_DEPENDENCY, testCaseDependencyFetcher);
            put(Relationships.TEST_CASE_ARTIFACT, testCaseArtifactFetcher);
            put(Relationships.TEST_RUN_TEST_CASE, testRunTestCaseFetcher);
        }};

        return raps;
    }

    /**
     * Returns true only after rap.create returns normally. Nothing here catches exceptions, so any
     * exception from the handler reaches GraphQL unchanged.
     */
    public DataFetcher<Boolean> create() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {

                String name = dataFetchingEnvironment.getArgument("name");
                Long sourceId = dataFetchingEnvironment.getArgument("sourceId");
                Long targetId = dataFetchingEnvironment.getArgument("targetId");

                RelationRAP rap = raps().get(getRelationship(name));
                rap.create(sourceId, targetId);

                return true;
            }
        };
    }

    /**
     * Same flow as create: the name is resolved first, and true is returned only after rap.delete
     * returns without throwing.
     */
    public DataFetcher<Boolean> delete() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {

                String name = dataFetchingEnvironment.getArgument("name");
                Long sourceId = dataFetchingEnvironment.getArgument("sourceId");
                Long targetId = dataFetchingEnvironment.getArgument("targetId");

                RelationRAP rap = raps().get(getRelationship(name));
                rap.delete(sourceId, targetId);

                return true;
            }
        };
    }
}
