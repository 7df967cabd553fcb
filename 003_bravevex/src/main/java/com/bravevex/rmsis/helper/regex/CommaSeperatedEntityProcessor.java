/*
 * Turns a comma-separated string of entity references into loaded entities. The constructor that
 * is called fixes both the manager and the entity type. process splits the string and parses each
 * piece with an EntityRegexProcessor for that type, then getEntity loads the parsed reference
 * through the matching manager. Pieces that fail the pattern or find no entity are dropped.
 */
package com.bravevex.rmsis.helper.regex;

import com.bravevex.Util;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.TestCaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommaSeperatedEntityProcessor<E> {
	private RequirementManager requirementManager;
	private TestCaseManager testCaseManager;
	private ArtifactManager artifactManager;
	private EntityTypeEnum type;
	
	public CommaSeperatedEntityProcessor(RequirementManager requirementManager) {
		this.requirementManager = requirementManager;
		this.type = EntityTypeEnum.REQUIREMENT;
	}
	
	public CommaSeperatedEntityProcessor(TestCaseManager testCaseManager) {
		this.testCaseManager = testCaseManager;
		this.type = EntityTypeEnum.TESTCASE;
	}
	
	public CommaSeperatedEntityProcessor(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
		this.type = EntityTypeEnum.ARTIFACT;
	}
	
	public List<E> process(String value) {
		List<E> entities = new ArrayList<E>();
		
		// A null value yields an empty list, never null.
		if(value != null) {
			// For "ABC-R1{2} , ABC-R3{1}" the split gives "ABC-R1{2}" and "ABC-R3{1}". Whitespace
			// at the very start or end of the whole string is kept, so such a piece fails the
			// whole-string match.
			List<String> values = Arrays.asList(value.split("\\s*,\\s*"));
			
			// One processor is built per call and its compiled pattern serves every piece.
			EntityRegexProcessor processor = new EntityRegexProcessor(type);
			for(String s : values) {
				RegexContentWrapper regexContentWrapper = processor.process(s);
				if(regexContentWrapper != null) {
					E entity = getEntity(regexContentWrapper);
					if(entity!=null) {
						entities.add(entity);
					}
				}
			}
			
			return entities;
		}
		
		return entities;
	}
	
	/**
	 * The cast to E is unchecked and relies on E matching the constructor used. Requirements and
	 * test cases are looked up by a Util-built key plus the parsed version. Artifacts are looked
	 * up by "projectKey-key" with no version.
	 */
	private E getEntity(RegexContentWrapper wrapper) {
		if(EntityTypeEnum.REQUIREMENT.equals(this.type)) {
			return (E)requirementManager.getByKeyAndVersion(Util.getRequirementKey(wrapper.getProjectKey(), wrapper.getKey()), wrapper.getVersion());
		} else if(EntityTypeEnum.TESTCASE.equals(this.type)) {
			return (E)testCaseManager.getByKeyAndVersion(Util.getTestCaseKey(wrapper.getProjectKey(), wrapper.getKey()), wrapper.getVersion());
		} else if(EntityTypeEnum.ARTIFACT.equals(this.type)) {
			return (E)artifactManager.getByKey(wrapper.getProjectKey()+'-'+wrapper.getKey());
		}
		
		return null;
	}
}
