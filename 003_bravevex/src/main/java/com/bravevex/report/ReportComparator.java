package com.bravevex.report;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the rows of a configurable report by its sort columns (column -> true when ascending);
 * list columns found in the list map are compared by the names their ids stand for.
 */
public class ReportComparator implements Comparator<Map> {

	private final Map<String, Boolean> sorts;
	private final Map<String, Map> listMap;

	public ReportComparator(Map sorts, Map listMap) {
		this.sorts = sorts;
		this.listMap = listMap;
	}

	@Override
	public int compare(Map o1, Map o2) {
		for (Map.Entry<String, Boolean> sort : sorts.entrySet()) {
			String column = sort.getKey();
			Object v1 = o1.get(column);
			Object v2 = o2.get(column);
			Map names = listMap.get(column);
			if (names != null) {
				v1 = v1 == null ? null : names.get(v1);
				v2 = v2 == null ? null : names.get(v2);
			}
			int c = compareValues(v1, v2);
			if (c != 0) {
				return Boolean.FALSE.equals(sort.getValue()) ? -c : c;
			}
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	private int compareValues(Object v1, Object v2) {
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		if (v1 instanceof Number && v2 instanceof Number) {
			return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
		}
		if (v1 instanceof Comparable && v1.getClass().equals(v2.getClass()) && !(v1 instanceof String)) {
			return ((Comparable) v1).compareTo(v2);
		}
		return v1.toString().compareToIgnoreCase(v2.toString());
	}
}
