/*
 * Calls methods by name through reflection and uses this to pull the issue list out of a Jira
 * SearchResults object, trying getIssues and then getResults.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ReflectionUtil {
	
	/**
	 * Only public methods are found, since Class.getMethod is used. Null parameter types look up
	 * the no-argument method, null params invoke it with an empty array, and lookup or invocation
	 * exceptions propagate to the caller.
	 */
	public static Object invokeMethod(Class<?> clazz, String methodName, Class<?>[] parametersTypes, Object obj, Object[] params) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method method = null;
		Object result = null;

		if(null != parametersTypes)
			method = clazz.getMethod(methodName, parametersTypes);
		else
			method = clazz.getMethod(methodName);

		if(null != method) {
			method.setAccessible(true);
			result =  method.invoke(obj, (null != params ? params : new Object[0]));
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	public static List<Issue> extractIssuesFromSearchResults(SearchResults results) throws SearchException {
		// Any exception, including one thrown inside getIssues itself, leads to the getResults
		// attempt.
		try {
			return (List<Issue>) ReflectionUtil.invokeMethod(results.getClass(), "getIssues", null, results, null);
		} catch (final Exception e) {
			try {
				// fallback for versions without getIssues
				return (List<Issue>) ReflectionUtil.invokeMethod(results.getClass(), "getResults", null, results, null);
			} catch (final Exception ex) {
				// The caller receives only this fixed message if both accessors fail.
				throw new SearchException("The issues could not be recovered.");
			}
		}
	}
}
