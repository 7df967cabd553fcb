/*
 * Lets a Hibernate Criteria query use raw SQL that names mapped properties in braces; each one is
 * replaced by the property's resolved column. No bind values are added, so values must be written
 * literally into the SQL.
 */
package com.bravevex.rmsis.hibernate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.spi.TypedValue;

/** An SQL restriction whose {property} placeholders are replaced by the property's column. */
public class CustomSQLCriterion implements Criterion {
	private static final Pattern PROPERTY = Pattern.compile("\\{([^}]+)\\}");
	private final String sql;

	public CustomSQLCriterion(String sql) {
		this.sql = sql;
	}

	@Override
	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) {
		Matcher matcher = PROPERTY.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while(matcher.find()) {
			// Only the first column is used: "upper({title}) = 'A'" becomes upper(<title's first
			// column>) = 'A'. quoteReplacement keeps any $ or \ in the column text literal.
			String column = criteriaQuery.getColumnsUsingProjection(criteria, matcher.group(1))[0];
			matcher.appendReplacement(sb, Matcher.quoteReplacement(column));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	@Override
	public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) {
		return new TypedValue[0];
	}

	@Override
	public String toString() {
		return sql;
	}
}
