// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.project.version;
import java.util.Date;

public class Version {
	private final Long id;
	private final String name;
	private final String description;
	private final Date releaseDate;
	private final boolean released;
	private final boolean archived;

	public Version(Long id, String name, String description, Date releaseDate, boolean released, boolean archived) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.releaseDate = releaseDate;
		this.released = released;
		this.archived = archived;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public boolean isReleased() {
		return released;
	}

	public boolean isArchived() {
		return archived;
	}
}
