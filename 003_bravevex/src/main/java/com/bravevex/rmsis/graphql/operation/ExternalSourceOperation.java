/*
 * Builds graphql-java DataFetchers that list, read, create, update and delete requirement sources,
 * presented to clients as external sources. Every fetcher turns each RequirementSource into a
 * NameDescriptionDTO carrying its id, name and description, using the inner builder. Reads check
 * only that the project or source is valid through InputValidators. Writes also check a
 * project-scoped Permission through SecurityHelper before calling RequirementSourceManager. An
 * RMsisException from a manager is logged at debug level and rethrown as a GraphQLException, so
 * the GraphQL layer reports it as a field error.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.NameDescriptionDTO;
import com.bravevex.rmsis.graphql.dto.RequirementDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.RequirementSource;
import com.bravevex.service.EntityLinkManager;
import com.bravevex.service.RequirementSourceManager;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExternalSourceOperation {
    /**
     * Used only to keep the full RMsisException at debug level; clients see only the
     * GraphQLException message.
     */
    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    EntityLinkManager entityLinkManager;

    @Autowired
    RequirementSourceManager requirementSourceManager;

    @Autowired
    InputValidators validators;

    @Autowired
    SecurityHelper security;

    /**
     * Resolves a field nested under a requirement. The parent object from getSource() is assigned
     * to RequirementDTO, so any other parent type fails at runtime with a ClassCastException.
     */
    public DataFetcher<List<NameDescriptionDTO>> getByRequirementSource() {

        return new DataFetcher<List<NameDescriptionDTO>>() {

            @Override
            public List<NameDescriptionDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<NameDescriptionDTO> list = new ArrayList<NameDescriptionDTO>();
                RequirementDTO requirement = dataFetchingEnvironment.getSource();
                try {
                    // Asks for ids linked from the requirement's id, using "REQUIREMENT" as the
                    // from-type and "REQUIREMENTSOURCE" as the to-type.
                    List<Long> rsIds = entityLinkManager.getLinkedEntityIds(requirement.getId(), "REQUIREMENT", "REQUIREMENTSOURCE");
                    // With no linked ids, getByIds is not called and an empty list is returned.
                    if (!rsIds.isEmpty()) {
                        List<RequirementSource> sources = requirementSourceManager.getByIds(rsIds);
                        for (RequirementSource source : sources) {
                            ExternalSourceBuilder sourceBuilder = new ExternalSourceBuilder(source);
                            list.add(sourceBuilder.build());
                        }
                    }
                    return list;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    // The client gets a fixed message here; the cause stays only in the debug log.
                    throw new GraphQLException("Unable to fetch requirement external sources");
                }
            }
        };
    }

    /**
     * Lists every source of the project named by the projectId argument, in the order the manager
     * returns them.
     */
    public DataFetcher<List<NameDescriptionDTO>> list() {
        return new DataFetcher<List<NameDescriptionDTO>>() {
            @Override
            public List<NameDescriptionDTO> get(DataFetchingEnvironment environment) {
                List<NameDescriptionDTO> list = new ArrayList<>();
                Long projectId = environment.getArgument("projectId");

                // This call sits outside the try block, so whatever it throws reaches the client
                // unwrapped by the catch below.
                validators.validateProject(projectId);

                try {
                    List<RequirementSource> sources = requirementSourceManager.getByProjectId(projectId, null);
                    for (RequirementSource source : sources) {
                        ExternalSourceBuilder builder = new ExternalSourceBuilder(source);
                        list.add(builder.build());
                    }
                    return list;
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Unable to fetch project external sources");
                }
            }
        };
    }

    /**
     * Reads a single source by id. There is no try block and no permission check, so the validator
     * both checks the id and supplies the entity that is mapped.
     */
    public DataFetcher<NameDescriptionDTO> getById() {
        return new DataFetcher<NameDescriptionDTO>() {
            @Override
            public NameDescriptionDTO get(DataFetchingEnvironment environment) {
                Long sourceId = environment.getArgument("id");

                RequirementSource source = validators.validateRequirementSource(sourceId);

                ExternalSourceBuilder builder = new ExternalSourceBuilder(source);
                return builder.build();
            }
        };
    }

    public DataFetcher<NameDescriptionDTO> create() {
        return new DataFetcher<NameDescriptionDTO>() {
            @Override
            public NameDescriptionDTO get(DataFetchingEnvironment environment) {
                Long projectId = environment.getArgument("projectId");
                Map<String, String> externalSourceMap = environment.getArgument("externalSource");

                // The project is validated before the permission check, so an invalid project is
                // reported ahead of a missing permission.
                validators.validateProject(projectId);

                if (!security.hasPermission(projectId, Permission.CREATE_REQUIREMENT_SOURCE))
                    throw new GraphQLException("You do not have permission to create external sources");

                try {
                    // Name and description are read from the externalSource input map; a key that
                    // is absent gives null, which is passed on to createSource.
                    RequirementSource source = requirementSourceManager.createSource(
                            projectId,
                            externalSourceMap.get("name"),
                            externalSourceMap.get("description")
                    );
                    ExternalSourceBuilder sourceBuilder = new ExternalSourceBuilder(source);
                    return sourceBuilder.build();
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    // Unlike the read fetchers, write errors append the exception's message, so
                    // manager error text reaches the client.
                    throw new GraphQLException("Error creating external source: " + e.getMessage());
                }
            }
        };
    }

    public DataFetcher<NameDescriptionDTO> update() {
        return new DataFetcher<NameDescriptionDTO>() {
            @Override
            public NameDescriptionDTO get(DataFetchingEnvironment environment) {
                Long sourceId = environment.getArgument("id");
                RequirementSource source = validators.validateRequirementSource(sourceId);
                Map<String, String> externalSourceMap = environment.getArgument("externalSource");
                // The project comes from the stored source, not from client input, so the
                // permission is checked against the project that owns the source.
                Long projectId = source.getProjectId();

                if (!security.hasPermission(projectId, Permission.EDIT_REQUIREMENT_SOURCE))
                    throw new GraphQLException("You do not have permission to update external sources");

                try {
                    RequirementSource updated = requirementSourceManager.updateSource(
                            sourceId,
                            projectId,
                            externalSourceMap.get("name"),
                            externalSourceMap.get("description")
                    );
                    ExternalSourceBuilder sourceBuilder = new ExternalSourceBuilder(updated);
                    return sourceBuilder.build();
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error updating external source: " + e.getMessage());
                }
            }
        };
    }

    /**
     * Deletes one source. The id is first resolved by the validator so that its project can be
     * checked for the delete permission.
     */
    public DataFetcher<Boolean> delete() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long sourceId = dataFetchingEnvironment.getArgument("id");

                RequirementSource source = validators.validateRequirementSource(sourceId);

                if (!security.hasPermission(source.getProjectId(), Permission.DELETE_REQUIREMENT_SOURCE))
                    throw new GraphQLException("You do not have permission to delete external sources");

                try {
                    // The single id is wrapped in a one-element list for the bulk delete call.
                    requirementSourceManager.deleteSources(Collections.singletonList(sourceId));
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Error deleting external source: " + e.getMessage());
                }
                // True is returned only when deleteSources finishes without throwing; a failure
                // becomes a GraphQLException instead of false.
                return true;
            }
        };
    }

    /**
     * Copies id, name and description into a new NameDescriptionDTO; every fetcher above makes one
     * builder for each source it maps.
     */
    private class ExternalSourceBuilder {
        private final RequirementSource source;

        public ExternalSourceBuilder(RequirementSource source) {
            this.source = source;
        }

        public NameDescriptionDTO build() {
            NameDescriptionDTO dto = new NameDescriptionDTO();
            dto.setId(source.getId());
            dto.setName(source.getName());
            dto.setDescription(source.getDescription());
            return dto;
        }
    }
}
