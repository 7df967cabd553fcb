/*
 * Names the predefined roles and returns them as a new list in declaration order.
 */
package com.bravevex.rmsis.constants;

import java.util.ArrayList;
import java.util.List;

public class RoleConstants {
	public static String ADMIN = "Admin";
	public static String CUSTOMER = "Customer";
	public static String TEAM_MEMBER = "Team Member";
	public static String MANAGER ="Manager";
	public static String ANALYST = "Analyst";
	public static String TEST_MANAGER = "Test Manager";
	public static String TESTING_TEAM_MEMBER = "Testing Team Member";
	public static String TESTER = "Tester";
	
	/**
	 * The fields are not final, so the list holds whatever values they have at call time. Each
	 * call builds a fresh ArrayList that the caller may change.
	 */
	public static List<String> getAllPredefinedRoles(){
		List<String> roles = new ArrayList<String>();
		roles.add(ADMIN);
		roles.add(CUSTOMER);
		roles.add(TEAM_MEMBER);
		roles.add(MANAGER);
		roles.add(ANALYST);
		roles.add(TEST_MANAGER);
		roles.add(TESTING_TEAM_MEMBER);
		roles.add(TESTER);
		
		return roles;
	}
}
