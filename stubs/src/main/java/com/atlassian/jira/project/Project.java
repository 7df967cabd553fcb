// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Project {
	private final Long id;
	private final String key;
	private final String name;
	private final String description;
	private final ApplicationUser lead;
	private final List<Version> versions = new CopyOnWriteArrayList<>();

	public Project(Long id, String key, String name, String description, ApplicationUser lead) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.description = description;
		this.lead = lead;
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public ApplicationUser getLead() {
		return lead;
	}

	public Collection<Version> getVersions() {
		return versions;
	}
}
