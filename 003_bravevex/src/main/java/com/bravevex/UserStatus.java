/*
 * Holds integer user status codes, and getUserStatus maps a remaining-license count to ACTIVE when
 * it is -1 or above zero and to INACTIVE otherwise, so 3 gives ACTIVE while 0 or -2 give INACTIVE.
 */
package com.bravevex;

public class UserStatus {
	public static final Integer INACTIVE = 0;
	public static final Integer ACTIVE = 1;
	public static final Integer DELETED = 2;

	public static Integer getUserStatus(int noOfUsersRemainingInLicense) {
		if (noOfUsersRemainingInLicense == -1 || noOfUsersRemainingInLicense > 0) {
			return ACTIVE;
		}
		return INACTIVE;
	}
}
