/*
 * Gives JiraArtifactType records GenericDao's Long-keyed persistence and adds nothing else.
 */
package com.bravevex.jira.dao;

import com.bravevex.jira.model.JiraArtifactType;

import com.bravevex.dao.GenericDao;

public interface JiraArtifactTypeDao extends GenericDao<JiraArtifactType, Long>{

}
