/*
 * Registers nine argument-free query fields, one for each lookup list such as priorities,
 * criticalities, feasibilities, risks and statuses. Each field returns a list of the shared option
 * output type. Its fetcher comes from a distinct OptionFieldOperation method, called once while
 * the schema is built. Because all nine share one element type, clients read every list through
 * the same option shape.
 */
package com.bravevex.rmsis.graphql.endpoints;

import com.bravevex.rmsis.graphql.helper.ObjectTypes;
import com.bravevex.rmsis.graphql.operation.OptionFieldOperation;
import com.bravevex.rmsis.graphql.type.TypeRegistry;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;

import org.springframework.beans.factory.annotation.Autowired;

import static graphql.schema.GraphQLFieldDefinition.newFieldDefinition;

public class OptionEndpoint implements QueryEndpoint {

    /**
     * Must already contain ObjectTypes.Outputs.Option before query runs.
     */
    @Autowired
    private TypeRegistry typeRegistry;

    /**
     * Each getter is called once per query call, and the fetcher it returns is reused for every
     * request to its field.
     */
    @Autowired
    private OptionFieldOperation optionFieldOperation;

    @Override
    public void query(GraphQLObjectType.Builder query) {
        // Resolved once and used as the element type of all nine lists.
        GraphQLObjectType optionType = typeRegistry.getOutputType(ObjectTypes.Outputs.Option);

        // These fields declare no arguments, unlike the filter fields, which require a project ID.
        // The fetcher therefore receives no project ID from the request.
        query.field(newFieldDefinition()
                .name("getPriorities")
                .description("List of all priority")
                .dataFetcher(optionFieldOperation.getPriorities())
                .type(GraphQLList.list(optionType))
        );
        query.field(newFieldDefinition()
                .name("getCriticalities")
                .description("List of all criticality")
                .dataFetcher(optionFieldOperation.getCriticalities())
                .type(GraphQLList.list(optionType))
        );
        query.field(newFieldDefinition()
                .name("getFeasibilities")
                .description("List of all feasibility")
                .dataFetcher(optionFieldOperation.getFeasibilities())
                .type(GraphQLList.list(optionType))
        );
        query.field(newFieldDefinition()
                .name("getTechnicalRisks")
                .description("List of all technical Risk")
                .dataFetcher(optionFieldOperation.getTechnicalRisks())
                .type(GraphQLList.list(optionType))
        );
        // Planned and unplanned requirements have separate status lists, each with its own getter
        // and fetcher.
        query.field(newFieldDefinition()
                .name("getPlannedRequirementStatuses")
                .description("List of all planned requirement status")
                .dataFetcher(optionFieldOperation.getPlannedRequirementStatuses())
                .type(GraphQLList.list(optionType))
        );
        query.field(newFieldDefinition()
                .name("getUnplannedRequirementStatuses")
                .description("List of all unplanned requirement status")
                .dataFetcher(optionFieldOperation.getUnplannedRequirementStatuses())
                .type(GraphQLList.list(optionType))
        );
        query.field(newFieldDefinition()
                .name("getReleaseStatuses")
                .description("List of all release status")
                .dataFetcher(optionFieldOperation.getReleaseStatuses())
                .type(GraphQLList.list(optionType))
        );
        // Test case statuses and test step statuses below are separate lists with separate
        // fetchers.
        query.field(newFieldDefinition()
                .name("getTestCaseStatuses")
                .description("List of all test case status")
                .dataFetcher(optionFieldOperation.getTestCaseStatuses())
                .type(GraphQLList.list(optionType))
        );
        query.field(newFieldDefinition()
                .name("getTestStepStatuses")
                .description("List of all test step status")
                .dataFetcher(optionFieldOperation.getTestStepStatuses())
                .type(GraphQLList.list(optionType))
        );
    }
}
