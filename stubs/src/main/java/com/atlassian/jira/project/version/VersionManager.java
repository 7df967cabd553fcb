// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.project.version;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.Collection;
import java.util.Collections;

public class VersionManager {
	private final ProjectManager projectManager;

	public VersionManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public Collection<Version> getVersions(Long projectId) {
		Project project = projectManager.getProjectObj(projectId);
		return project == null ? Collections.<Version>emptyList() : project.getVersions();
	}
}
