// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.fields.config;
public class FieldConfigSchemeImpl {
	private final String name;
	private final FieldConfig config = new FieldConfig();

	public FieldConfigSchemeImpl(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public FieldConfig getOneAndOnlyConfig() {
		return config;
	}
}
