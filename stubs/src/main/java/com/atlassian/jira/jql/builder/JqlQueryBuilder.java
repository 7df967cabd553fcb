// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.jql.builder;
import com.atlassian.query.Query;

public class JqlQueryBuilder {
	private final Query query = new Query();

	public static JqlQueryBuilder newBuilder() {
		return new JqlQueryBuilder();
	}

	public JqlClauseBuilder where() {
		return new JqlClauseBuilder(query);
	}

	public Query buildQuery() {
		return query;
	}
}
