// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.link;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The links of one issue: the issues linking to it (inward) and those it links to (outward), by link type name. */
public class LinkCollection {
	private final Set<IssueLinkType> linkTypes = new LinkedHashSet<>();
	private final Map<String, List<Issue>> inward = new HashMap<>();
	private final Map<String, List<Issue>> outward = new HashMap<>();

	void add(IssueLinkType type, Issue issue, boolean isInward) {
		linkTypes.add(type);
		(isInward ? inward : outward).computeIfAbsent(type.getName(), n -> new ArrayList<>()).add(issue);
	}

	public Set<IssueLinkType> getLinkTypes() {
		return linkTypes;
	}

	public List<Issue> getInwardIssues(String linkTypeName) {
		return inward.get(linkTypeName);
	}

	public List<Issue> getOutwardIssues(String linkTypeName) {
		return outward.get(linkTypeName);
	}
}
