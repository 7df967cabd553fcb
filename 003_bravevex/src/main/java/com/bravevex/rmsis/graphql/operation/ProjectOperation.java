/*
 * Spring component that supplies DataFetchers returning projects as ProjectDTOs: the current
 * user's projects, or one project by internal id or by external id. Both single-project paths end
 * in InputValidators.validateProject, which returns the Project that is mapped. The external-id
 * path first resolves the project through ProjectManager, then rejects a missing or disabled
 * project before that validation.
 */
package com.bravevex.rmsis.graphql.operation;

import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.graphql.dto.ProjectDTO;
import com.bravevex.rmsis.graphql.helper.InputValidators;
import com.bravevex.rmsis.model.Project;
import com.bravevex.service.ProjectManager;
import com.bravevex.utils.DataUtils;

import graphql.GraphQLException;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectOperation {

    @Autowired
    ProjectManager projectManager;

    @Autowired
    SecurityHelper security;

    @Autowired
    InputValidators inputValidators;

    public DataFetcher<List<ProjectDTO>> getProjects() {
        return new DataFetcher<List<ProjectDTO>>() {
            @Override
            public List<ProjectDTO> get(DataFetchingEnvironment dataFetchingEnvironment) {
                // The user comes from SecurityHelper, not from a query argument, so callers can
                // list only their own projects.
                Long userId = security.getUserId();
                List<ProjectDTO> projects = new ArrayList<>();

                for (Object obj : projectManager.getProjectsByUserId(userId)) {
                    // Each row is raw and cast to Object[]; its first three columns, converted
                    // through DataUtils, become a Long and two Strings passed to ProjectDTO in
                    // that order.
                    Object[] values = (Object[]) obj;
                    projects.add(new ProjectDTO(DataUtils.getLong(values[0]), DataUtils.getString(values[1]), DataUtils.getString(values[2])));
                }
                return projects;
            }
        };
    }

    public DataFetcher<ProjectDTO> getById() {
        return new DataFetcher<ProjectDTO>() {
            @Override
            public ProjectDTO get(DataFetchingEnvironment env) {
                Long projectId = env.getArgument("id");
                Project project = inputValidators.validateProject(projectId);
                return new ProjectDTO(project);
            }
        };
    }

    public DataFetcher<ProjectDTO> getByExternalId() {
        return new DataFetcher<ProjectDTO>() {
            @Override
            public ProjectDTO get(DataFetchingEnvironment env) throws Exception {
                String externalId = env.getArgument("externalId");
                Project project = projectManager.getByExternalId(externalId);

                if (project == null) {
                    throw new GraphQLException("Project with externalId: " + externalId + " not found");
                }
                // Boolean.TRUE.equals treats a null isEnabled the same as false, reporting the
                // project as not active instead of failing on unboxing.
                if (!Boolean.TRUE.equals(project.getIsEnabled())) {
                    throw new GraphQLException("Project with externalId: " + externalId + " is not active");
                }
                // Validating again by internal id applies the same checks as getById, and the
                // project it returns replaces the one from the external-id lookup.
                project = inputValidators.validateProject(project.getId());
                return new ProjectDTO(project);
            }
        };
    }

}
