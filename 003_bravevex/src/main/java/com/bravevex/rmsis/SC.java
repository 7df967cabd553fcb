/*
 * Eleven status names, seven RPT and four RUT, hold display text rather than codes, e.g.
 * RPT_REQUEST_APPROVAL is "Request Approval" with a space, so string comparisons must match case
 * and spacing exactly.
 */
package com.bravevex.rmsis;

/** Requirement status names: RPT planned, RUT unplanned. */
public class SC {
	public static final String RPT_OPEN = "Open";
	public static final String RPT_ASSIGNED = "Assigned";
	public static final String RPT_REVIEW = "Review";
	public static final String RPT_REQUEST_APPROVAL = "Request Approval";
	public static final String RPT_APPROVED = "Approved";
	public static final String RPT_COMPLETED = "Completed";
	public static final String RPT_CLOSED = "Closed";
	public static final String RUT_NEW = "New";
	public static final String RUT_VALID = "Valid";
	public static final String RUT_INVALID = "Invalid";
	public static final String RUT_DEFERRED = "Deferred";
}
