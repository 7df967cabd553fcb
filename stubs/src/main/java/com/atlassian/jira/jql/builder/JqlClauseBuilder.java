// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.jql.builder;
import com.atlassian.query.Query;

import java.util.Date;

public class JqlClauseBuilder {
	private final Query query;

	JqlClauseBuilder(Query query) {
		this.query = query;
	}

	public ConditionBuilder project() {
		return new ConditionBuilder(this, query);
	}

	public JqlClauseBuilder and() {
		return this;
	}

	public JqlClauseBuilder updatedAfter(Date date) {
		query.updatedAfter = date;
		return this;
	}
}
