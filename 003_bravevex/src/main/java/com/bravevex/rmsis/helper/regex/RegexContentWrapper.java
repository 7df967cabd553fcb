package com.bravevex.rmsis.helper.regex;

/** The parts of an entity key matched by EntityRegexProcessor: project key, number and version. */
public class RegexContentWrapper {
	private final String projectKey;
	private final Long key;
	private final Integer version;

	public RegexContentWrapper(String projectKey, Long key, Integer version) {
		this.projectKey = projectKey;
		this.key = key;
		this.version = version;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public Long getKey() {
		return key;
	}

	public Integer getVersion() {
		return version;
	}
}
