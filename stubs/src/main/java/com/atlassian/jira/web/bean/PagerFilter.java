// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.web.bean;
public class PagerFilter {
	private final int start;
	private final int max;

	private PagerFilter(int start, int max) {
		this.start = start;
		this.max = max;
	}

	public static PagerFilter getUnlimitedFilter() {
		return new PagerFilter(0, -1);
	}

	/** A page of max issues holding the index-th one. */
	public static PagerFilter newPageAlignedFilter(int index, int max) {
		return new PagerFilter(max > 0 ? index - index % max : index, max);
	}

	public int getStart() {
		return start;
	}

	public int getMax() {
		return max;
	}
}
