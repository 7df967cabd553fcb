/*
 * Supplies graphql-java DataFetchers that read baselines: those of a requirement taken from the
 * parent object, all baselines of a project given by projectId, and a single baseline by id. Each
 * one maps the Baseline model to a BaselineDTO holding id, name, description and the committed
 * flag. The two list fetchers turn an RMsisException from BaselineManager into a message-only
 * GraphQLException after a debug log. Unlike AttachmentOperation it carries no @Component
 * annotation, so its @Autowired fields are filled only when the instance is built by Spring.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.graphql.dto.BaselineDTO;
import com.bravevex.rmsis.graphql.dto.RequirementDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.service.BaselineManager;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BaselineOperation {
    
    private final Log log = LogFactory.getLog(getClass());

    @Autowired
    BaselineManager baselineManager;
    
    @Autowired
    InputValidators validators;

    /**
     * The requirement comes from the parent object's source, so no argument is read; no baselines
     * gives an empty list.
     */
    public DataFetcher<List<BaselineDTO>> getByRequirement() {

        return new DataFetcher<List<BaselineDTO>>() {
            @Override
            public List<BaselineDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<BaselineDTO> list = new ArrayList<>();
                RequirementDTO requirement = dataFetchingEnvironment.getSource();
                try {
                    List<Baseline> baselines = baselineManager.getByRequirementId(requirement.getId());
                    for (Baseline baseline : baselines) {
                        list.add( new BaselineDTO( 
                            baseline.getId(), baseline.getName(), baseline.getDescription(), baseline.getIsCommitted()
                        ));
                    }
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException( "Unable to fetch requirement baselines");
                }
                return list;
            }
        };
    }

    /**
     * validateProject runs before the try block, so an unknown project fails with the validator's
     * own error instead of the generic fetch message.
     */
    public DataFetcher<List<BaselineDTO>> list() {

        return new DataFetcher<List<BaselineDTO>>() {
            @Override
            public List<BaselineDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                List<BaselineDTO> list = new ArrayList<>();
                Long projectId = dataFetchingEnvironment.getArgument("projectId");
                // Input validation
                validators.validateProject(projectId);
                
                try {
                    List<Baseline> baselines = baselineManager.getBaselinesByProjectId(projectId);
                    for (Baseline baseline : baselines) {
                        list.add( new BaselineDTO( 
                            baseline.getId(), baseline.getName(), baseline.getDescription(), baseline.getIsCommitted()
                        ));
                    }
                } catch (RMsisException e) {
                    log.debug("API Error: ", e);
                    throw new GraphQLException( "Unable to fetch project baselines");
                }
                return list;
            }
        };
    }
    
    /**
     * validateBaseline both checks that the id exists and returns the model; it is called outside
     * any try block, so its errors pass through unchanged.
     */
    public DataFetcher<BaselineDTO> getById() {

        return new DataFetcher<BaselineDTO>() {
            @Override
            public BaselineDTO get(DataFetchingEnvironment dataFetchingEnvironment) {
                Long id = dataFetchingEnvironment.getArgument("id");
                Baseline baseline = validators.validateBaseline(id);
                        
                return new BaselineDTO( baseline.getId(), baseline.getName(),
                        baseline.getDescription(), baseline.getIsCommitted());
            }
        };
    }

}
