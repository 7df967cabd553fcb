// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.fields.option;
import java.util.Collection;

public class OptionSet {
	private final Collection<IssueConstantOption> options;

	public OptionSet(Collection<IssueConstantOption> options) {
		this.options = options;
	}

	public Collection<IssueConstantOption> getOptions() {
		return options;
	}
}
