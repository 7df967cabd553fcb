/*
 * Provides GraphQL data fetchers that read, list, create, update and delete project releases, each
 * returning ReleaseDTO values built by the inner ReleaseBuilder. Read paths validate the project
 * and then require VIEW_RELEASE or MANAGE_RELEASE. Create and update share createOrUpdate, which
 * accepts only MANAGE_RELEASE. Fetchers that take a release id get the owning project from the
 * stored release through relatedValidators, not from the client. Manager failures are logged at
 * debug level and rethrown as GraphQLException, so the client sees a short message instead of the
 * underlying exception.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.OptionFieldDTO;
import com.bravevex.rmsis.graphql.dto.ReleaseDTO;
import com.bravevex.rmsis.graphql.dto.TestRunDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.graphql.input.PaginationInput;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.rmsis.model.ProjectRelease;
import com.bravevex.rmsis.model.ReleaseStatus;
import com.bravevex.service.ProjectReleaseManager;
import com.bravevex.service.ReleaseStatusManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.utils.DataUtils;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ReleaseOperation {

    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    ProjectReleaseManager releaseManager;

    @Autowired
    private SecurityHelper security;

    @Autowired
    private InputValidators validators;

    @Autowired
    private RequirementManager requirementManager;

    /**
     * ReleaseBuilder also uses releaseStatusManager, so DTOs built for any fetcher depend on this
     * injection.
     */
    @Autowired
    private ReleaseStatusManager releaseStatusManager;

    @Autowired
    private RelatedValidators relatedValidators;

    /**
     * Lists a project's releases through a saved named filter. The filter's stored query is parsed
     * into a map, pagination is attached to that same map, and the map goes to the release
     * manager.
     */
    public DataFetcher<List<ReleaseDTO>> getByFilter() {
        return new DataFetcher<List<ReleaseDTO>>() {
            @Override
            public List<ReleaseDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long filterId = dataFetchingEnvironment.getArgument("filterId");

                validators.validateProject(projectId);

                // The named filter must match this project and the releases table
                // (DT.RELEASES_TABLE).
                NamedFilter filter = validators.validateNamedFilter(projectId, filterId, DT.RELEASES_TABLE);
                if(
                        !security.hasPermission(projectId, "VIEW_RELEASE") &&
                                !security.hasPermission(projectId, "MANAGE_RELEASE")
                ) throw new GraphQLException("You do not have permission to view list of releases");

                PaginationInput paginationInput = PaginationInput.fromMap(dataFetchingEnvironment.getArgument("pagination"));

                // Validation and the permission check run before this try, so their
                // GraphQLExceptions reach the client with their own messages. Anything thrown
                // inside the try, including a GraphQLException, is replaced by the generic message
                // below.
                try {
                    Map filterMap = DataUtils.convertToMap(filter.getFilter().getFilterQuery());
                    // attachToFilter receives the map parsed from the saved filter, and that same
                    // map is the one the manager receives.
                    paginationInput.attachToFilter(filterMap);

                    List<ProjectRelease> releaseList = releaseManager.getReleaseListByProjectId(projectId,false, filterMap);

                    List<ReleaseDTO> list = new ArrayList<>();
                    for (ProjectRelease release: releaseList) {
                        list.add(new ReleaseBuilder(release).build());
                    }

                    return list;
                } catch (Exception e) {
                    log.debug("Error while running API", e);
                    throw new GraphQLException("Unable to retrieve filtered data");
                }

            }
        };
    }

    /**
     * Resolves the release field nested under a test run. The parent TestRunDTO is the fetch
     * source, and its releaseId selects the release, so this fetcher only works where the parent
     * object is a TestRunDTO.
     */
    public DataFetcher<ReleaseDTO> getByTestRunSource() {
        return new DataFetcher<ReleaseDTO>() {
            @Override
            public ReleaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                TestRunDTO testRunDTO = dataFetchingEnvironment.getSource();
                Long id = testRunDTO.getReleaseId();

                return new ReleaseBuilder(releaseManager.get(id)).build();
            }
        };
    }

    public DataFetcher<ReleaseDTO> create() {
        return new DataFetcher<ReleaseDTO>() {
            @Override
            public ReleaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Map<String, Object> map = dataFetchingEnvironment.getArgument("release");

                validators.validateProject(projectId);

                // 0L is the id this path passes for a new release, while update passes the
                // existing release id.
                return createOrUpdate(projectId, 0L, map);
            }
        };
    }

    public DataFetcher<ReleaseDTO> update() {
        return new DataFetcher<ReleaseDTO>() {
            @Override
            public ReleaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");
                Map<String, Object> map = dataFetchingEnvironment.getArgument("release");

                validators.validateRelease(id, true);

                // The project comes from the stored release, not from the input, so the
                // MANAGE_RELEASE check in createOrUpdate is made against the project that owns the
                // release.
                Long projectId = relatedValidators.getProjectIdByReleaseId(id);

                return createOrUpdate(projectId, id, map);
            }
        };
    }

    /**
     * Shared by create and update. Only MANAGE_RELEASE is accepted, unlike the read fetchers,
     * which also accept VIEW_RELEASE. Missing keys in the input map give null from map.get, which
     * goes through DataUtils before reaching the manager, and the dates stay strings.
     */
    private ReleaseDTO createOrUpdate(Long projectId, Long id, Map<String, Object> map) throws GraphQLException {
        if(!security.hasPermission(projectId, "MANAGE_RELEASE"))
            throw new GraphQLException("You don not have permission to create or update release");

        try {

            ProjectRelease release= releaseManager.saveOrUpdateRelease(projectId, id, DataUtils.getString(map.get("name")),
                    DataUtils.getString(map.get("description")),
                    null,
                    DataUtils.getString(map.get("plannedDate")),
                    null,
                    DataUtils.getString(map.get("actualDate")),
                    DataUtils.getLong(map.get("releaseStatus")),
                    true);

            return new ReleaseBuilder(release).build();
        } catch (RMsisException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error creating/updating release:  " + e.getMessage());
        } catch (ParseException e) {
            log.debug("API Error: ", e);
            throw new GraphQLException("Error paring value: " + e.getMessage());
        }
    }

    /**
     * Deletes one release by wrapping its id in a single-element list for the manager's delete,
     * with requirementManager passed along as an argument. Returns true only when no
     * RMsisException is thrown.
     */
    public DataFetcher<Boolean> delete() {
        return new DataFetcher<Boolean>() {
            @Override
            public Boolean get(DataFetchingEnvironment dataFetchingEnvironment) {
            Long id = dataFetchingEnvironment.getArgument("id");

                validators.validateRelease(id, true);

                Long projectId = relatedValidators.getProjectIdByReleaseId(id);

                try {
                    releaseManager.deleteReleases(projectId, Collections.singletonList(id), requirementManager);
                    return true;
                }catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException("Unable to delete release: " + e.getMessage());
                }
            }
        };
    }

    public DataFetcher<ReleaseDTO> getByID() {
        return new DataFetcher<ReleaseDTO>() {
            @Override
            public ReleaseDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");

                // validateRelease returns the release entity, and that entity is reused for the
                // DTO, so no second lookup is made.
                ProjectRelease release = validators.validateRelease(id, false);

                Long projectId = relatedValidators.getProjectIdByReleaseId(id);
                // The permission check runs after validation, so an unknown id fails in the
                // validator before any permission is tested.
                if(!security.hasPermission(projectId, "VIEW_RELEASE") && !security.hasPermission(projectId, "MANAGE_RELEASE"))
                    throw new GraphQLException("You do not have permission to view release");

                return new ReleaseBuilder(release).build();
            }
        };
    }

    /**
     * Builds the filter from scratch instead of from a saved filter. Pagination is attached first,
     * then each optional argument is added only when it is present and non-empty. Example: search
     * "" and statuses [] add nothing, so the map holds only what pagination attached, while
     * statuses [3, 7] adds statusIds -> [3, 7].
     */
    public DataFetcher<List<ReleaseDTO>> getByArguments() {
        return new DataFetcher<List<ReleaseDTO>>() {
            @Override
            public List<ReleaseDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                validators.validateProject(projectId);
                if(
                        !security.hasPermission(projectId, "VIEW_RELEASE") &&
                                !security.hasPermission(projectId, "MANAGE_RELEASE")
                ) throw new GraphQLException("You do not have permission to view list of releases");

                PaginationInput paginationInput = PaginationInput.fromMap(dataFetchingEnvironment.getArgument("pagination"));

                Map filter = new HashMap();
                paginationInput.attachToFilter(filter);

                String search = dataFetchingEnvironment.getArgument("search");
                if(search != null && !search.isEmpty())
                    filter.put("search", search);

                // getListOfLongs may give null, so both null and empty mean the filter does not
                // restrict that key.
                List<Long> statuses = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("statuses"));
                if(statuses != null && !statuses.isEmpty())
                    filter.put("statusIds", statuses);


                List<Long> ids = DataUtils.getListOfLongs(dataFetchingEnvironment.getArgument("ids"));
                if(ids != null && !ids.isEmpty())
                    filter.put("ids", ids);


                // As in getByFilter, any exception from the manager or the DTO building is logged
                // and replaced by one generic message.
                try {
                    List<ProjectRelease> releaseList = releaseManager.getReleaseListByProjectId(projectId,false, filter);

                    List<ReleaseDTO> list = new ArrayList<>();
                    for (ProjectRelease release: releaseList) {
                        list.add(new ReleaseBuilder(release).build());
                    }

                    return list;
                } catch (Exception e) {
                    log.debug("Error while running API", e);
                    throw new GraphQLException("Unable to retrieve release data");
                }

            }
        };
    }

    /**
     * A non-static inner class, so build() can reach the enclosing instance's
     * releaseStatusManager. Each builder converts one ProjectRelease into a ReleaseDTO.
     */
    private class ReleaseBuilder {
        ProjectRelease release;

        public ReleaseBuilder(ProjectRelease release) {
            this.release = release;
        }

        public ReleaseDTO build() {
            ReleaseDTO dto = new ReleaseDTO();
            dto.setId(release.getId());
            dto.setName(release.getName());
            dto.setDescription(release.getDescription());
            // Planned and actual dates use a day, month and year pattern; the created and updated
            // timestamps below also add the time.
            dto.setPlannedDate(DataUtils.getFormattedDate(release.getPlannedDate(), "dd MMM yyyy"));
            dto.setActualDate(DataUtils.getFormattedDate(release.getActualDate(), "dd MMM yyyy"));

            // A loaded ReleaseStatus object takes priority. Only when it is absent is the status
            // fetched by id, and if that id is null or the lookup gives null, the DTO's status
            // stays unset.
            if(release.getReleaseStatus() != null) {
                dto.setReleaseStatus(new OptionFieldDTO(release.getReleaseStatus()));
            }else if(release.getReleaseStatusId() != null) {
                ReleaseStatus status = releaseStatusManager.get(release.getReleaseStatusId());
                if(status != null) {
                    dto.setReleaseStatus(new OptionFieldDTO(status));
                }
            }

            dto.setCreatedAt(DataUtils.getFormattedDate(release.getCreatedAt(), "dd MMM yyyy HH:mm a"));
            dto.setUpdatedAt(DataUtils.getFormattedDate(release.getUpdatedAt(), "dd MMM yyyy HH:mm a"));

            return dto;
        }
    }
}
