/*
 * Supplies graphql-java data fetchers for artifacts: a filtered list for a project, and a single
 * artifact looked up by internal id or by external id. Every fetcher lets the caller through only
 * if they hold VIEW_TRACEABILITY or MANAGE_TRACEABILITY on the relevant project. Either permission
 * is enough. The single-artifact fetchers take the project from the artifact itself, through
 * checkViewPermission, rather than from the request.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.rmsis.DT;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.ArtifactDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.graphql.helper.RelatedValidators;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.NamedFilter;
import com.bravevex.service.ArtifactManager;
import com.bravevex.utils.DataUtils;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArtifactOperation {

    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    private SecurityHelper security;
    @Autowired
    private InputValidators validators;
    @Autowired
    private RelatedValidators relatedValidators;


    @Autowired
    private ArtifactManager artifactManager;

    /**
     * The steps run in a fixed order: validate the project, resolve the named filter of type
     * REVERSE_TRACEABILITY_TABLE for that project, check permission, then run the query. Because
     * of this order, an invalid project or filter is reported before a missing permission.
     */
    public DataFetcher<List<ArtifactDTO>> getArtifacts(){
        return new DataFetcher<List<ArtifactDTO>>() {
            @Override
            public List<ArtifactDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                Long filterId = dataFetchingEnvironment.getArgument("filterId");
                validators.validateProject(projectId);
                NamedFilter filter = validators.validateNamedFilter(projectId, filterId, DT.REVERSE_TRACEABILITY_TABLE);

                if(!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY"))
                    throw new GraphQLException("You do not have permission to view list of artifacts");
                try{
                    // The saved filter's query text is converted into a map and passed to the
                    // manager unchanged. It acts as the query criteria for
                    // getArtifactsByProjectId.
                    Map<String, Object> filterMap = DataUtils.convertToMap(filter.getFilter().getFilterQuery());
                    List<ArtifactDTO> artifacts = new ArrayList<>();
                    for(Artifact artifact: artifactManager.getArtifactsByProjectId(projectId, filterMap)){
                        artifacts.add(new ArtifactDTO(artifact));
                    }
                    return artifacts;
                }catch (Exception ex){
                    log.debug("Error while running API: ", ex);
                    throw new GraphQLException("Unable to retrieve filtered data");
                }
            }
        };
    }

    public DataFetcher<ArtifactDTO> getById(){
        return new DataFetcher<ArtifactDTO>() {
            @Override
            public ArtifactDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");
                // validateArtifact both looks up the artifact and rejects an unknown id, so by the
                // time checkViewPermission runs it has an artifact.
                Artifact artifact = validators.validateArtifact(id);
                checkViewPermission(artifact);
                return new ArtifactDTO(artifact);
            }
        };
    }

    public DataFetcher<ArtifactDTO> getByExternalId(){
        return new DataFetcher<ArtifactDTO>() {
            @Override
            public ArtifactDTO get(DataFetchingEnvironment dataFetchingEnvironment) throws Exception {
                String externalId = dataFetchingEnvironment.getArgument("externalId");
                Artifact artifact = artifactManager.getByExternalId(externalId);
                // A null from the manager is reported as not found, and the message includes the
                // requested externalId.
                if(artifact == null)
                    throw new GraphQLException("Artifact by externalId: "+externalId+" not found");
                checkViewPermission(artifact);
                return new ArtifactDTO(artifact);
            }
        };
    }

    /**
     * The project is resolved from the artifact's id, so the permission check follows the project
     * the artifact belongs to.
     */
    private void checkViewPermission(Artifact artifact) {
        Long projectId = relatedValidators.getProjectIdByArtifactId(artifact.getId());
        if(!security.hasPermission(projectId, "VIEW_TRACEABILITY") && !security.hasPermission(projectId, "MANAGE_TRACEABILITY"))
            throw new GraphQLException("You do not have permission to view artifact");
    }
}
