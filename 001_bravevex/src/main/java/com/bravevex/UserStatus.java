package com.bravevex;

public class UserStatus {
	public static final Integer INACTIVE = 0;
	public static final Integer ACTIVE = 1;
	public static final Integer DELETED = 2;
	public static final Integer BLOCKED = 3;

	/**
	 * Returns user status given the number of users remaining for a license.
	 * @param noOfUsersRemainingInLicense any integer value, -1 meaning no limit
	 * @return INACTIVE or ACTIVE
	 */
	public static Integer getUserStatus(int noOfUsersRemainingInLicense){
		// -1 means no limit and yields ACTIVE even though it is below zero; 0 and every other
		// negative count yield INACTIVE.
		if(noOfUsersRemainingInLicense != -1 && noOfUsersRemainingInLicense <= 0){
			return INACTIVE;
		}

		return ACTIVE;
	}
}
