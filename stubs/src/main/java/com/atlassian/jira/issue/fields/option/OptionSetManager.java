// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.fields.option;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.ArrayList;
import java.util.List;

public class OptionSetManager {
	public OptionSet getOptionsForConfig(FieldConfig config) {
		List<IssueConstantOption> options = new ArrayList<>();
		for (String id : config.getIssueTypeIds()) {
			options.add(new IssueConstantOption(id));
		}
		return new OptionSet(options);
	}
}
