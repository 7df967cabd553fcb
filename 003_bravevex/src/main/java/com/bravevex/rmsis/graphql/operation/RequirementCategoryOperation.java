/*
 * Builds the GraphQL data fetchers for requirement categories: listing a project's categories,
 * fetching one by id, resolving the categories linked to a requirement, and creating, renaming and
 * unlinking them. Each fetcher reads its arguments from the environment and checks them through
 * the injected validators. Writes also check project permission. It then calls the category or
 * link manager and wraps each Category in an OptionFieldDTO. Manager RMsisExceptions are rethrown
 * as GraphQLException so they reach the client as GraphQL errors. Every fetcher reads the injected
 * fields, so they must be set before any fetcher runs.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.dto.RequirementDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.Category;
import com.bravevex.service.CategoryManager;
import com.bravevex.service.EntityLinkManager;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RequirementCategoryOperation {

    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    CategoryManager categoryManager;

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
                // The project is validated before the result list is built, so an invalid project
                // fails before any manager call; a project with no categories yields an empty
                // list, not null.
                Long id = dataFetchingEnvironment.getArgument("projectId");
                validators.validateProject(id);

                List<OptionFieldDTO> list = new ArrayList<>();

                try {
                    List<Category> categories = categoryManager.getCategoryListByProjectId(id);
                    for (Category category : categories) {
                        list .add(new OptionFieldDTO(category));
                    }
                } catch (RMsisException e) {
                    // Unlike the other fetchers here, this passes the manager's message through
                    // unchanged and logs nothing.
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
                // The category is validated first, then its owning project is looked up; a
                // category whose project lookup returns null is still reported as not existing.
                Category category = validators.validateRequirementCategory(id);
                Long projectId = relatedValidators.getProjectIdByRequirementCategoryId(id);
                if (projectId == null) {
                    throw new GraphQLException("Requirement category does not exists");
                }
                return new OptionFieldDTO(category);
            }
        };
    }

    /**
     * Field resolver on a requirement: the parent RequirementDTO comes in as the source rather
     * than as an argument, so this runs once per requirement in the result.
     */
    public DataFetcher<List<OptionFieldDTO>> getRequirementBySource() {
        return new DataFetcher<List<OptionFieldDTO>>() {
            @Override
            public List<OptionFieldDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<OptionFieldDTO> list = new ArrayList<>();

                RequirementDTO requirement = dataFetchingEnvironment.getSource();

                try {
                    // Arguments give the source entity's id, then its type, then the type of the
                    // linked entities wanted, so this yields the category ids linked from this
                    // requirement.
                    List<Long> ids = entityLinkManager.getLinkedEntityIds(requirement.getId(),"REQUIREMENT", "CATEGORY");

                    // With no links, getByIds is never called and the requirement resolves to an
                    // empty list.
                    if (!ids.isEmpty()) {
                        List<Category> categories = categoryManager.getByIds(ids);
                        for (Category category : categories) {
                            list.add(new OptionFieldDTO(category));
                        }
                    }

                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    // The client gets a fixed message while the full exception is only logged at
                    // debug level, so failures here are invisible at higher log levels.
                    throw new GraphQLException("Unable to fetch requirement categories");
                }

                return list;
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

                // Either create permission is enough; only a user who has neither is refused.
                if (!(security.hasPermission(projectId, Permission.CREATE_UNPLANNED_REQUIREMENT) || security.hasPermission(projectId, Permission.CREATE_PLANNED_REQUIREMENT))) {
                    throw new GraphQLException("You do not have permission to create category");
                }

                try {
                    // Passes 0 as the id where update passes the existing category id, with the
                    // validated project; the name argument gets no check in this fetcher.
                    Category category = categoryManager.saveOrUpdateCategory(0L, name, projectId);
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

                validators.validateRequirementCategory(id);
                // The project is derived from the stored category rather than taken from the
                // client, so the permission check targets the project that owns the category.
                Long projectId = relatedValidators.getProjectIdByRequirementCategoryId(id);

                // The same single permission guards both update and delete; the create permissions
                // are not consulted here.
                if (!security.hasPermission(projectId, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT)) {
                    throw new GraphQLException("You do not have permission to update category");
                }

                try {
                    Category category = categoryManager.saveOrUpdateCategory(id, name, projectId);
                    return new OptionFieldDTO(category);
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

                validators.validateRequirementCategory(id);
                Long projectId = relatedValidators.getProjectIdByRequirementCategoryId(id);

                if (!security.hasPermission(projectId, Permission.EDIT_OTHERS_PLANNED_REQUIREMENT)) {
                    throw new GraphQLException("You do not have permission to delete category");
                }

                try {
                    // Removes the entity links whose linked side is this category id, then reports
                    // true whenever no exception was thrown.
                    entityLinkManager.removeByLinkedEntityId("CATEGORY", id);
                    return true;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error deleting category: " + e.getMessage());
                }
            }
        };
    }
}
