/*
 * Long ids for the event types passed as a DomainEvent's eventTypeId, grouped by entity. Entity
 * groups pair pre and post ids around create and update, and some also around delete; table groups
 * hold only pre-load ids; the authorization filter publishes PROJECT_CHANGE.
 */
package com.bravevex.webapp.event;

/**
 * Every value lies between 7 and 58, inside the Long cache range, so autoboxed == comparisons
 * happen to match, but equals stays correct if ids ever pass 127.
 */
public class EventType {

	//************************ATTACHMENT*********************************
	public static final Long ATTACHMENT_PRE_CREATE = 7L;
	public static final Long ATTACHMENT_POST_CREATE = 8L;
	public static final Long ATTACHMENT_PRE_UPDATE = 9L;
	public static final Long ATTACHMENT_POST_UPDATE = 10L;
	public static final Long ATTACHMENT_PRE_DELETE = 11L;
	public static final Long ATTACHMENT_POST_DELETE = 12L;

	//**************************COMMENTS************************************
	public static final Long REQUIREMENT_COMMENT_PRE_CREATE = 25L;
	public static final Long REQUIREMENT_COMMENT_POST_CREATE = 26L;
	public static final Long REQUIREMENT_COMMENT_PRE_UPDATE = 27L;
	public static final Long REQUIREMENT_COMMENT_POST_UPDATE = 28L;
	/**
	 * There is no comment PRE_DELETE, and no constant here holds 29.
	 */
	public static final Long REQUIREMENT_COMMENT_POST_DELETE = 30L;

	//**************************REQ DEPENDENCY******************************
	public static final Long REQUIREMENT_DEPENDENCY_PRE_CREATE = 46L;
	/**
	 * Dependency ids cover create and update only.
	 */
	public static final Long REQUIREMENT_DEPENDENCY_POST_CREATE = 47L;
	public static final Long REQUIREMENT_DEPENDENCY_PRE_UPDATE = 48L;
	public static final Long REQUIREMENT_DEPENDENCY_POST_UPDATE = 49L;
	
	//**************************PROJECT************************************
	public static final Long PROJECT_PRE_CREATE = 31L;
	public static final Long PROJECT_POST_CREATE = 32L;
	public static final Long PROJECT_PRE_UPDATE = 33L;
	public static final Long PROJECT_POST_UPDATE = 34L;
	public static final Long PROJECT_PRE_DELETE = 35L;
	public static final Long PROJECT_POST_DELETE = 36L;
	
	//***************************TABLE*************************************
	public static final Long REQUIREMENT_TABLE_PRE_LOAD = 43L;
	public static final Long TRACEABILITY_TABLE_PRE_LOAD = 44L;
	public static final Long ARTIFACT_TABLE_PRE_LOAD = 45L;
	/**
	 * Table ids jump from 45 to 53: 46 to 49 and 52 belong to other groups, and no constant holds
	 * 50, 51 or 54.
	 */
	public static final Long USER_TABLE_PRE_LOAD = 53L;
	public static final Long MANAGE_PROJECT_USERS_TABLE_PRE_LOAD = 55L;
	public static final Long RELEASE_TABLE_PRE_LOAD = 56L;
	public static final Long TESTCASE_TABLE_PRE_LOAD = 57L;
	public static final Long TESTRUN_TABLE_PRE_LOAD = 58L;

	//******************************OTHERS**********************************
	public static final Long PROJECT_CHANGE = 52L;
}
