/*
 * Maps upper-case operation codes to past-tense phrases for display. Each of the 29 constants has
 * an entry in the private map. get looks a code up directly and returns null for any other string,
 * unlike FieldName.get, which returns its input.
 */
package com.bravevex.rmsis.constants;

import java.util.HashMap;
import java.util.Map;

public class OperationType{
	public static final String CREATE = "CREATE";
	public static final String LINK = "LINK";
	public static final String UNLINK = "UNLINK";
	public static final String DELETE = "DELETE";
	public static final String UNDELETE = "UNDELETE";
	public static final String CHANGE = "CHANGE";
	public static final String ASSIGN = "ASSIGN";
	public static final String INDENT = "INDENT";
	public static final String OUTDENT = "OUTDENT";
	public static final String PASTE = "PASTE";
	public static final String MOVE = "MOVE";
	public static final String IMPORT = "IMPORT";
	public static final String BASELINE = "BASELINE";
	public static final String MARKED_FOR_BASELINE = "MARKED_FOR_BASELINE";
	public static final String UNMARK = "UNMARK";
	public static final String VOTE_ADD = "VOTE_ADD";
	public static final String VOTE_REMOVE = "VOTE_REMOVE";
	public static final String DEPENDENCY_ADD = "DEPENDENCY_ADD";
	public static final String DEPENDENT_ADD = "DEPENDENT_ADD";
	public static final String DEPENDENCY_REMOVE = "DEPENDENCY_REMOVE";
	public static final String DEPENDENT_REMOVE = "DEPENDENT_REMOVE";
	/**
	 * LOCK_REQUIREMENT and LOCK_TESTCASE both read "committed" through get, while their UNLOCK
	 * counterparts give "requirement uncommitted" and "test case uncommitted".
	 */
	public static final String LOCK_REQUIREMENT = "LOCK_REQUIREMENT";
	public static final String LOCK_TESTCASE = "LOCK_TESTCASE";
	public static final String VERSION_TESTCASE = "VERSION_TESTCASE";
	public static final String TESTRUN_ADDED = "TESTRUN_ADDED";
	public static final String TESTRUN_REMOVE = "TESTRUN_REMOVE";
	public static final String CHANGE_DUE_TO_OPTION_DELETE = "CHANGE_DUE_TO_OPTION_DELETE";
	public static final String UNLOCK_REQUIREMENT = "UNLOCK_REQUIREMENT";
	public static final String UNLOCK_TESTCASE = "UNLOCK_TESTCASE";
	/**
	 * Returns null for any code not in the map, including null, so callers building text from the
	 * result must handle that case. The maps are separate: OperationType.get("BASELINE") gives
	 * "baselined", while FieldName.get("BASELINE") gives "BASELINE".
	 */
	public static String get(String opType){
		return map.get(opType);
	}
	/**
	 * Filled once during class initialization through an anonymous HashMap subclass. A constant
	 * added above without a matching put here makes get return null for it.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, String> map = new HashMap<String, String>(){{
		put(CREATE, "created");
		put(LINK, "linked");
		put(UNLINK, "unlinked");
		put(DELETE, "deleted");
		put(UNDELETE, "undeleted");
		put(CHANGE, "changed");
		put(CHANGE_DUE_TO_OPTION_DELETE, "changed due to previous option deleted");
		put(ASSIGN, "assigned");
		put(INDENT, "indented");
		put(OUTDENT, "outdented");
		put(PASTE, "pasted");
		put(MOVE, "moved");
		put(IMPORT, "imported");
		put(BASELINE, "baselined");
		put(MARKED_FOR_BASELINE, "marked for baseline");
		put(UNMARK, "unmarked");
		put(VOTE_ADD, "vote added");
		put(VOTE_REMOVE, "vote removed");
		put(DEPENDENCY_ADD, "dependency added");
		put(DEPENDENCY_REMOVE, "dependency removed");
		put(LOCK_REQUIREMENT, "committed");
		put(LOCK_TESTCASE, "committed");
		put(VERSION_TESTCASE, "version");
		put(DEPENDENT_ADD, "dependent added");
		put(DEPENDENT_REMOVE, "dependent removed");
		
		put(TESTRUN_ADDED, "test run linked");
		put(TESTRUN_REMOVE, "test run unlinked");
		put(UNLOCK_REQUIREMENT, "requirement uncommitted");
		put(UNLOCK_TESTCASE, "test case uncommitted");


	}};
}
