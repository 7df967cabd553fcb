// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.issue.link;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueLinkTypeManager {
	private final List<IssueLinkType> linkTypes = new CopyOnWriteArrayList<>();

	/** The link types; this stand-in has no system link types to leave out. */
	public Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
		return linkTypes;
	}

	public IssueLinkType getIssueLinkType(Long id) {
		for (IssueLinkType type : linkTypes) {
			if (type.getId().equals(id)) {
				return type;
			}
		}
		return null;
	}
}
