/*
 * Serves GraphQL reads and writes for test case categories. It can list a project's categories,
 * fetch one by id, resolve the categories linked to a test case, create or rename a category, and
 * remove a category's links. Each fetcher reads its arguments from the DataFetchingEnvironment.
 * Most run the injected validators first. The three write fetchers check a project permission
 * before calling the category or entity-link manager. Results are TestCaseCategory entities
 * wrapped one by one in OptionFieldDTO, and manager RMsisExceptions are rethrown as
 * GraphQLExceptions so GraphQL reports them as field errors.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.dto.TestCaseDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.TestCaseCategory;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.TestCaseCategoryManager;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TestCaseCategoryOperation {
    private final Log log = LogFactory.getLog(getClass());

    /**
     * These injected fields are filled by Spring, so this class only works as a Spring bean. The
     * anonymous fetchers below read them through the outer instance each time they run.
     */
    @Autowired
    TestCaseCategoryManager categoryManager;
    @Autowired
    InputValidators validators;
    @Autowired
    RelatedValidators relatedValidators;
    @Autowired
    EntityLinkManager entityLinkManager;
    @Autowired
    SecurityHelper security;

    public DataFetcher<List<OptionFieldDTO>> list() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("projectId");

                // The project is validated before the manager query, so a failure raised by the
                // validator stops the fetch before any categories are loaded.
                validators.validateProject(id);

                List<OptionFieldDTO> list = new ArrayList<>();

                try {
                    for(TestCaseCategory category: categoryManager.getTestCaseCategoryListByProjectId(id)) {
                        list.add(new OptionFieldDTO(category));
                    }
                } catch (RMsisException e) {
                    // Only the message reaches the client. Unlike the other fetchers here, nothing
                    // is logged.
                    throw new GraphQLException(e.getMessage());
                }

                return list;
            }
        };
    }

    public DataFetcher<OptionFieldDTO> getById() {
        return new DataFetcher<OptionFieldDTO>() {
            @Override
            public OptionFieldDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");

                // The validator returns the category entity that is wrapped at the end. The
                // project lookup that follows is used only to reject a category with no owning
                // project.
                TestCaseCategory category = validators.validateTestCaseCategory(id);

                Long projectId = relatedValidators.getProjectIdByTestCaseCategoryId(id);
                if (projectId == null) {
                    throw new GraphQLException("Test Case category does not exists");
                }

                return new OptionFieldDTO(category);
            }
        };
    }

    public DataFetcher<List<OptionFieldDTO>> getByTestCaseSource() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();
                // This fetcher resolves a field of a test case, so the parent object is expected
                // to be a TestCaseDTO. Any other source type fails with a ClassCastException at
                // this assignment.
                TestCaseDTO testCase = dataFetchingEnvironment.getSource();

                try {
                    // Category ids come from entity links that start at this test case id with
                    // type "TESTCASE" and point to type "TESTCASECATEGORY". All of them are then
                    // loaded in one getByIds call.
                    List<Long> ids = entityLinkManager.getLinkedEntityIds(
                            testCase.getId(),
                            "TESTCASE",
                            "TESTCASECATEGORY");

                    for(TestCaseCategory category: categoryManager.getByIds(ids)) {
                        list.add(new OptionFieldDTO(category));
                    }

                    return list;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    // The client gets a fixed message, and the underlying cause is kept only in
                    // the debug log.
                    throw new GraphQLException("Unable to fetch test case categories");
                }
            }
        };
    }

    public DataFetcher<OptionFieldDTO> create() {
        return new DataFetcher<OptionFieldDTO>() {
            @Override
            public OptionFieldDTO get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                String name = dataFetchingEnvironment.getArgument("name");

                validators.validateProject(projectId);
                // Creation needs CREATE_TEST_CASE in the given project. The project is validated
                // first, so an unknown project fails before the permission check.
                if(!security.hasPermission(projectId, Permission.CREATE_TEST_CASE)) {
                    throw new GraphQLException("You do not have permission to create category");
                }

                try {
                    // A null id is the create path of saveOrUpdateTestCaseCategory. The update
                    // fetcher below passes the existing id instead.
                    TestCaseCategory category = categoryManager.saveOrUpdateTestCaseCategory(null, name, projectId);
                    return new OptionFieldDTO(category);

                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error creating category: " + e.getMessage());
                }
            }
        };
    }

    public DataFetcher<OptionFieldDTO> update() {
        return new DataFetcher<OptionFieldDTO>() {
            @Override
            public OptionFieldDTO get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long id = dataFetchingEnvironment.getArgument("id");
                String name = dataFetchingEnvironment.getArgument("name");

                validators.validateTestCaseCategory(id);

                // The project comes from the category itself, not from a client argument. The
                // EDIT_TEST_CASE check therefore applies to the project that actually owns the
                // category.
                Long projectId = relatedValidators.getProjectIdByTestCaseCategoryId(id);
                if(!security.hasPermission(projectId, Permission.EDIT_TEST_CASE)) {
                    throw new GraphQLException("You do not have permission to update category");
                }

                try {
                    TestCaseCategory updatedCategory = categoryManager.saveOrUpdateTestCaseCategory(id, name, projectId);
                    return new OptionFieldDTO(updatedCategory);

                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error updating category: " + e.getMessage());
                }
            }
        };
    }

    public DataFetcher<Boolean> delete() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {

                Long id = dataFetchingEnvironment.getArgument("id");

                validators.validateTestCaseCategory(id);
                Long projectId = relatedValidators.getProjectIdByTestCaseCategoryId(id);

                if(!security.hasPermission(projectId, Permission.EDIT_TEST_CASE)) {
                    throw new GraphQLException("You do not have permission to delete category");
                }

                try {
                    // Only links whose linked entity is this category are removed. The category
                    // manager is not called here. The result is true whenever no exception is
                    // thrown.
                    entityLinkManager.removeByLinkedEntityId("TESTCASECATEGORY", id);
                    return true;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error deleting category: " + e.getMessage());
                }
            }
        };
    }
}
