/*
 * Generic manager for JiraArtifactType entities, adding no operations of its own.
 */
package com.bravevex.jira.service;

import com.bravevex.jira.model.JiraArtifactType;
import com.bravevex.service.GenericManager;

public interface JiraArtifactTypeManager extends GenericManager<JiraArtifactType, Long> {
}
