// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.opensymphony.module.propertyset;
public class PropertyException extends RuntimeException {
	public PropertyException(String message) {
		super(message);
	}
}
