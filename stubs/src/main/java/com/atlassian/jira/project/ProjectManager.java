// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
	private final List<Project> projects = new CopyOnWriteArrayList<>();

	public List<Project> getProjectObjects() {
		return projects;
	}

	public Project getProjectObj(Long id) {
		for (Project project : projects) {
			if (project.getId().equals(id)) {
				return project;
			}
		}
		return null;
	}
}
