// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.jql.builder;
import com.atlassian.query.Query;

public class ConditionBuilder {
	private final JqlClauseBuilder clause;
	private final Query query;

	ConditionBuilder(JqlClauseBuilder clause, Query query) {
		this.clause = clause;
		this.query = query;
	}

	public JqlClauseBuilder eq(Long projectId) {
		query.projectId = projectId;
		return clause;
	}
}
