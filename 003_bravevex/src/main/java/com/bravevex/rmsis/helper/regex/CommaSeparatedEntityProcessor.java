/*
 * Turns a comma-separated string into entities of the one kind fixed by whichever constructor was
 * used: requirements, test cases or artifacts. process splits the text and lets
 * EntityRegexProcessor parse each piece into a project key, key and version. getEntity then looks
 * up each parsed piece through the matching manager. Pieces that fail to parse or are not found
 * are dropped.
 */
package com.bravevex.rmsis.helper.regex;

import com.bravevex.service.ArtifactManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;
import com.bravevex.utils.RequirementUtils;
import com.bravevex.utils.TCUtils;

import java.util.ArrayList;
import java.util.List;

public class CommaSeparatedEntityProcessor<E> {

    private RequirementManager requirementManager;

    private TestCaseManager testCaseManager;

    private ArtifactManager artifactManager;

    private final EntityTypeEnum type;


    public CommaSeparatedEntityProcessor(RequirementManager requirementManager) {
        this.requirementManager = requirementManager;
        this.type = EntityTypeEnum.REQUIREMENT;
    }

    public CommaSeparatedEntityProcessor(TestCaseManager testCaseManager) {
        this.testCaseManager = testCaseManager;
        this.type = EntityTypeEnum.TESTCASE;
    }

    public CommaSeparatedEntityProcessor(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
        this.type = EntityTypeEnum.ARTIFACT;
    }

    public List<E> process(String value) {
        List<E> entities = new ArrayList<E>();

        // A null input gives an empty list, not an exception.
        if (value == null) {
            return entities;
        }

        // Commas with any surrounding whitespace separate the items, e.g. "A-1 , B-2" gives "A-1"
        // and "B-2".
        String[] values = value.split("\\s*,\\s*");

        EntityRegexProcessor processor = new EntityRegexProcessor(type);
        for (String s : values) {
            RegexContentWrapper wrapper = processor.process(s);
            if (wrapper == null) {
                continue;
            }

            E entity = getEntity(wrapper);
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }

    private E getEntity(RegexContentWrapper wrapper) {
        if (EntityTypeEnum.REQUIREMENT.equals(type)) {
            // Requirements and test cases are fetched by a key built from project key and key,
            // together with the parsed version.
            return (E)requirementManager.getByKeyAndVersion(RequirementUtils.getRequirementKey(wrapper.getProjectKey(), wrapper.getKey()), wrapper.getVersion());
        }

        if (EntityTypeEnum.TESTCASE.equals(type)) {
            return (E)testCaseManager.getByKeyAndVersion(TCUtils.getTestCaseKey(wrapper.getProjectKey(), wrapper.getKey()), wrapper.getVersion());
        }

        if (EntityTypeEnum.ARTIFACT.equals(type)) {
            // Artifacts are looked up with no version, by project key and key joined with a
            // hyphen.
            return (E) artifactManager.getByKey(wrapper.getProjectKey() + '-' + wrapper.getKey());
        }

        return null;
    }
}
