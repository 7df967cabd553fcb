/*
 * Parses one entity reference into a project key, a numeric key and, except for artifacts, a
 * version. The constructor picks one of three anchored patterns from the entity type. process
 * returns a RegexContentWrapper, or null when the whole value does not match.
 */
package com.bravevex.rmsis.helper.regex;

import com.bravevex.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityRegexProcessor {
	/**
	 * A requirement reference looks like "ABC-R12{3}": capitals or colons, "-R", digits, optional
	 * spaces, then the version in braces. Test cases use "T" instead of "R".
	 */
	public static final String REQUIREMENT_PATTERN_STRING = "^([A-Z:]+)-R(\\d+)\\s*\\{(\\d+)\\}";
	public static final String TEST_CASE_PATTERN_STRING = "^([A-Z:]+)-T(\\d+)\\s*\\{(\\d+)\\}";
	public static final String ARTIFACT_PATTERN_STRING = "^([A-Z]+)-(\\d+)";
	private EntityTypeEnum type;
	private Pattern pattern;
	private String patternString;
	
	public EntityRegexProcessor(EntityTypeEnum type) {
		this.type = type;
		if(type.equals(EntityTypeEnum.ARTIFACT)) {
			patternString = ARTIFACT_PATTERN_STRING;
		} else if(type.equals(EntityTypeEnum.TESTCASE)) {
			patternString = TEST_CASE_PATTERN_STRING;
		} else {
			patternString = REQUIREMENT_PATTERN_STRING;
		}
		
		pattern = Pattern.compile(patternString);
	}
	
	public RegexContentWrapper process(String value) {
		// matches demands a full-string match, so trailing text rejects the value, and find then
		// reads the groups.
		if(value.matches(patternString)) {
			Matcher matcher = pattern.matcher(value);
			if(matcher.find()){
				String projectKey = matcher.group(1);
				Long key = Util.getLong(matcher.group(2));
				
				Integer version = null;
				
				// The artifact pattern has only two groups, so group 3 is read for the other types
				// alone.
				if(!type.equals(EntityTypeEnum.ARTIFACT)) {
					version = Util.getInteger(matcher.group(3));
				}
				return new RegexContentWrapper(projectKey, key, version);
			}
		}
		
		return null;
	}
}
