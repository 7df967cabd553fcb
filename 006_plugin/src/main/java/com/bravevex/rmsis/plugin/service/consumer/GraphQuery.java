/*
 * Plain bean for a GraphQL request body, made of a query and variables; variables hold string
 * values only, and toString joins both with a space.
 */
package com.bravevex.rmsis.plugin.service.consumer;

import java.util.Map;

/**
 * The JSON body of a GraphQL request: {"query": ..., "variables": {...}}.
 */
public class GraphQuery {
	private String query;
	private Map<String, String> variables;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, String> variables) {
		this.variables = variables;
	}

	@Override
	public String toString() {
		return query + " " + variables;
	}
}
