// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.bc.user.search;
public class UserSearchParams {
	private final boolean allowEmptyQuery;
	private final boolean includeActive;
	private final boolean includeInactive;
	private final Integer maxResults;

	private UserSearchParams(Builder builder) {
		allowEmptyQuery = builder.allowEmptyQuery;
		includeActive = builder.includeActive;
		includeInactive = builder.includeInactive;
		maxResults = builder.maxResults;
	}

	public boolean allowEmptyQuery() {
		return allowEmptyQuery;
	}

	public boolean includeActive() {
		return includeActive;
	}

	public boolean includeInactive() {
		return includeInactive;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public static class Builder {
		private boolean allowEmptyQuery;
		private boolean includeActive = true;
		private boolean includeInactive;
		private Integer maxResults;

		public Builder allowEmptyQuery(boolean allowEmptyQuery) {
			this.allowEmptyQuery = allowEmptyQuery;
			return this;
		}

		public Builder includeActive(boolean includeActive) {
			this.includeActive = includeActive;
			return this;
		}

		public Builder includeInactive(boolean includeInactive) {
			this.includeInactive = includeInactive;
			return this;
		}

		public Builder maxResults(Integer maxResults) {
			this.maxResults = maxResults;
			return this;
		}

		public UserSearchParams build() {
			return new UserSearchParams(this);
		}
	}
}
