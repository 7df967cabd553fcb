/*
 * Lists the fifteen kinds of link that can exist between entities, such as project to requirement
 * or test run to test case. getList pairs each constant with a readable description and the two
 * entity types it joins, and it builds a new list on every call.
 */
package com.bravevex.rmsis.graphql.helper;

import com.bravevex.rmsis.graphql.dto.RelationDTO;

import java.util.ArrayList;
import java.util.List;

public enum Relationships {
    PROJECT_REQUIREMENT, PROJECT_TEST_CASE, PROJECT_TEST_RUN, PROJECT_ARTIFACT, PROJECT_RELEASE, PROJECT_BASELINE,
    RELEASE_REQUIREMENT, RELEASE_TEST_RUN, BASELINE_REQUIREMENT,
    REQUIREMENT_DEPENDENCY, REQUIREMENT_TEST_CASE, REQUIREMENT_ARTIFACT,
    TEST_CASE_DEPENDENCY, TEST_CASE_ARTIFACT,
    TEST_RUN_TEST_CASE;

    /**
     * The entries follow the declaration order of the constants. A constant added to the enum but
     * not added here will not appear in the result. The first entity passed is the one named first
     * in the constant, and the second entity is the one named second, so PROJECT_RELEASE yields
     * (PROJECT, RELEASE).
     */
    public static List<RelationDTO> getList(){
        List<RelationDTO> list = new ArrayList<>();
        list.add(new RelationDTO(PROJECT_REQUIREMENT, "Project requirement relationship", Entities.PROJECT, Entities.REQUIREMENT));
        list.add(new RelationDTO(PROJECT_TEST_CASE, "Project test case relationship", Entities.PROJECT, Entities.TEST_CASE));
        list.add(new RelationDTO(PROJECT_TEST_RUN, "Project test run relationship", Entities.PROJECT, Entities.TEST_RUN));
        list.add(new RelationDTO(PROJECT_ARTIFACT, "Project JIRA artifact relationship", Entities.PROJECT, Entities.ARTIFACT));
        list.add(new RelationDTO(PROJECT_RELEASE, "Project release relationship", Entities.PROJECT, Entities.RELEASE));
        list.add(new RelationDTO(PROJECT_BASELINE, "Project baseline relationship", Entities.PROJECT, Entities.BASELINE));
        list.add(new RelationDTO(RELEASE_REQUIREMENT, "Release planned requirement relationship", Entities.RELEASE, Entities.REQUIREMENT));
        list.add(new RelationDTO(RELEASE_TEST_RUN, "Release test run relationship", Entities.RELEASE, Entities.TEST_RUN));
        list.add(new RelationDTO(BASELINE_REQUIREMENT, "Baseline planned requirement relationship", Entities.BASELINE, Entities.REQUIREMENT));
        // REQUIREMENT_DEPENDENCY uses the same entity at both ends, and so does
        // TEST_CASE_DEPENDENCY further down.
        list.add(new RelationDTO(REQUIREMENT_DEPENDENCY, "Requirement dependency relationship", Entities.REQUIREMENT, Entities.REQUIREMENT));
        list.add(new RelationDTO(REQUIREMENT_TEST_CASE, "Requirement test case relationship", Entities.REQUIREMENT, Entities.TEST_CASE));
        list.add(new RelationDTO(REQUIREMENT_ARTIFACT, "Requirement JIRA artifact relationship",Entities.REQUIREMENT,  Entities.ARTIFACT));
        list.add(new RelationDTO(TEST_CASE_DEPENDENCY, "Test case dependency relationship", Entities.TEST_CASE, Entities.TEST_CASE));
        list.add(new RelationDTO(TEST_CASE_ARTIFACT, "Test case JIRA artifact relationship", Entities.TEST_CASE, Entities.ARTIFACT));
        list.add(new RelationDTO(TEST_RUN_TEST_CASE, "Test run test case relationship", Entities.TEST_RUN, Entities.TEST_CASE));
        return list;
    }
}
