/*
 * Builds the GraphQL engine lazily and caches it. On the first call to getGraphQL, init assembles
 * a schema from two object types, "QueryType" and "MutationType". Each injected endpoint bean
 * fills these types by registering its fields on a shared builder. The schema is then wrapped with
 * async execution strategies that use CustomExceptionHandler. The resulting engine is kept in a
 * field and reused for every later request, and the synchronized accessor keeps concurrent first
 * requests from building it twice.
 */
package com.bravevex.rmsis.graphql;

import com.bravevex.rmsis.graphql.endpoints.ArtifactEndpoint;
import com.bravevex.rmsis.graphql.endpoints.AttachmentEndpoint;
import com.bravevex.rmsis.graphql.endpoints.BaselineEndpoint;
import com.bravevex.rmsis.graphql.endpoints.CustomFieldEndpoint;
import com.bravevex.rmsis.graphql.endpoints.ExternalSourceEndpoint;
import com.bravevex.rmsis.graphql.endpoints.FilterEndpoint;
import com.bravevex.rmsis.graphql.endpoints.OptionEndpoint;
import com.bravevex.rmsis.graphql.endpoints.PlannedRequirementEndpoint;
import com.bravevex.rmsis.graphql.endpoints.ProjectEndpoint;
import com.bravevex.rmsis.graphql.endpoints.RelationshipEndpoint;
import com.bravevex.rmsis.graphql.endpoints.ReleaseEndpoint;
import com.bravevex.rmsis.graphql.endpoints.RequirementCategoryEndpoint;
import com.bravevex.rmsis.graphql.endpoints.TestCaseCategoryEndpoint;
import com.bravevex.rmsis.graphql.endpoints.TestCaseEndpoint;
import com.bravevex.rmsis.graphql.endpoints.TestRunEndpoint;
import com.bravevex.rmsis.graphql.endpoints.TestRunExecutionEndpoint;
import com.bravevex.rmsis.graphql.endpoints.TestRunTestCaseEndpoint;
import com.bravevex.rmsis.graphql.endpoints.TestStepEndpoint;
import com.bravevex.rmsis.graphql.endpoints.UnplannedRequirementEndpoint;
import com.bravevex.rmsis.graphql.endpoints.UserEndpoint;
import com.bravevex.rmsis.graphql.helper.CustomExceptionHandler;

import graphql.GraphQL;
import graphql.execution.AsyncExecutionStrategy;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaPrinter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GraphQLFactory {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * Endpoint beans that contribute schema fields. Adding an endpoint needs a field here and a
     * call in getQueryType, getMutationType or both, or its fields never reach the schema.
     */
    @Autowired
    private ProjectEndpoint projectEndpoint;

    @Autowired
    private UserEndpoint userEndpoint;

    @Autowired
    private OptionEndpoint optionEndpoint;

    @Autowired
    private CustomFieldEndpoint customFieldEndpoint;

    @Autowired
    private FilterEndpoint filterEndpoint;

    @Autowired
    private PlannedRequirementEndpoint plannedRequirementEndpoint;

    @Autowired
    private UnplannedRequirementEndpoint unplannedRequirementEndpoint;

    @Autowired
    private TestCaseEndpoint testCaseEndpoint;

    @Autowired
    private TestRunTestCaseEndpoint testRunTestCaseEndpoint;

    @Autowired
    private ArtifactEndpoint artifactEndpoint;

    @Autowired
    private ReleaseEndpoint releaseEndpoint;

    @Autowired
    private TestRunEndpoint testRunEndpoint;

    @Autowired
    private RelationshipEndpoint relationshipEndpoint;

    @Autowired
    private BaselineEndpoint baselineEndpoint;

    @Autowired
    private ExternalSourceEndpoint externalSourceEndpoint;

    @Autowired
    private RequirementCategoryEndpoint requirementCategoryEndpoint;

    @Autowired
    private TestCaseCategoryEndpoint testCaseCategoryEndpoint;

    @Autowired
    private TestStepEndpoint testStepEndpoint;

    @Autowired
    private TestRunExecutionEndpoint testRunExecutionEndpoint;

    @Autowired
    private AttachmentEndpoint attachmentEndpoint;

    /**
     * Null until the first getGraphQL call; only init assigns it.
     */
    private GraphQL graphQL;

    /**
     * Called by GraphQLController for every request. Every call takes the lock, and callers wait
     * while the first call builds the schema.
     */
    synchronized GraphQL getGraphQL() {
        if (graphQL == null) {
            init();
        }
        return graphQL;
    }

    private void init() {
        log.info("Setting up GraphQL Schema");
        // The query type is built before the mutation type, so endpoint query registration always
        // runs first.
        GraphQLSchema schema = GraphQLSchema.newSchema().query(getQueryType()).mutation(getMutationType()).build();
        // Queries and mutations each get their own strategy and handler instance. Because
        // mutations also use AsyncExecutionStrategy rather than graphql-java's default serial one,
        // top-level mutation fields may resolve concurrently.
        graphQL = GraphQL.newGraphQL(schema)
                .queryExecutionStrategy(new AsyncExecutionStrategy(new CustomExceptionHandler()))
                .mutationExecutionStrategy(new AsyncExecutionStrategy(new CustomExceptionHandler()))
                .build();

        // Prints the complete schema at info level once per build, which is a quick way to check
        // which fields the endpoints registered.
        log.info("Current Schema \n" + new SchemaPrinter().print(schema));
    }

    /**
     * All 18 endpoints listed here add fields to the same builder. Project, user, option, filter,
     * test-run test case, artifact and baseline endpoints appear only here and not in the mutation
     * type.
     */
    private GraphQLObjectType getQueryType() {
        GraphQLObjectType.Builder query = GraphQLObjectType.newObject().name("QueryType");

        projectEndpoint.query(query);
        userEndpoint.query(query);
        optionEndpoint.query(query);
        customFieldEndpoint.query(query);
        filterEndpoint.query(query);
        plannedRequirementEndpoint.query(query);
        unplannedRequirementEndpoint.query(query);
        testCaseEndpoint.query(query);
        testRunTestCaseEndpoint.query(query);
        artifactEndpoint.query(query);
        releaseEndpoint.query(query);
        testRunEndpoint.query(query);
        relationshipEndpoint.query(query);
        baselineEndpoint.query(query);
        externalSourceEndpoint.query(query);
        requirementCategoryEndpoint.query(query);
        testCaseCategoryEndpoint.query(query);
        attachmentEndpoint.query(query);
        return query.build();
    }

    /**
     * Thirteen endpoints add mutation fields. The test step and test run execution endpoints
     * contribute only here, not to the query type.
     */
    private GraphQLObjectType getMutationType() {
        GraphQLObjectType.Builder mutation = GraphQLObjectType.newObject().name("MutationType");
        plannedRequirementEndpoint.mutation(mutation);
        unplannedRequirementEndpoint.mutation(mutation);
        releaseEndpoint.mutation(mutation);
        testCaseEndpoint.mutation(mutation);
        testRunEndpoint.mutation(mutation);
        testStepEndpoint.mutation(mutation);
        relationshipEndpoint.mutation(mutation);
        testRunExecutionEndpoint.mutation(mutation);
        customFieldEndpoint.mutation(mutation);
        requirementCategoryEndpoint.mutation(mutation);
        testCaseCategoryEndpoint.mutation(mutation);
        externalSourceEndpoint.mutation(mutation);
        attachmentEndpoint.mutation(mutation);
        return mutation.build();
    }
}
