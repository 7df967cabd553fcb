// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.fields.config.manager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.config.FieldConfigSchemeImpl;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue type schemes; the first one is the default scheme, which every project uses here. */
public class IssueTypeSchemeManager {
	private final List<FieldConfigSchemeImpl> schemes = new CopyOnWriteArrayList<>();
	private final ConstantsManager constantsManager;

	public IssueTypeSchemeManager(ConstantsManager constantsManager) {
		this.constantsManager = constantsManager;
		schemes.add(new FieldConfigSchemeImpl("Default Issue Type Scheme"));
	}

	public List<FieldConfigSchemeImpl> getAllSchemes() {
		return schemes;
	}

	/**
	 * The project argument is ignored: unlike Jira, which uses the project's own scheme, this stub
	 * always reads the first (default) scheme and drops ids that have no issue type.
	 */
	public Collection<IssueType> getIssueTypesForProject(Project project) {
		List<IssueType> types = new ArrayList<>();
		for (String id : schemes.get(0).getOneAndOnlyConfig().getIssueTypeIds()) {
			IssueType type = constantsManager.getIssueType(id);
			if (type != null) {
				types.add(type);
			}
		}
		return types;
	}

	public IssueType getDefaultIssueType(Project project) {
		Collection<IssueType> types = getIssueTypesForProject(project);
		return types.isEmpty() ? null : types.iterator().next();
	}

	public void update(FieldConfigSchemeImpl scheme, Collection<String> issueTypeIds) {
		List<String> ids = scheme.getOneAndOnlyConfig().getIssueTypeIds();
		ids.clear();
		ids.addAll(issueTypeIds);
	}
}
