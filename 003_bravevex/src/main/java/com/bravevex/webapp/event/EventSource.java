/*
 * Integer codes for an event's origin; the filter publishes with RMT.
 */
package com.bravevex.webapp.event;

public class EventSource {
	public static final Integer RMT = 1;
	public static final Integer JIRA = 2;
}
