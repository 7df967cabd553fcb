// Stand-in for Jira, written for the RMsis plugin (not Atlassian code).
package com.atlassian.jira.bc.issue.worklog;
import java.math.BigDecimal;

public class TimeTrackingConfiguration {
	private final boolean enabled;
	private final BigDecimal hoursPerDay;
	private final BigDecimal daysPerWeek;
	private final String defaultUnit;

	/**
	 * Fixed at construction here; Jira reads these from its time-tracking settings.
	 */
	public TimeTrackingConfiguration(boolean enabled, BigDecimal hoursPerDay, BigDecimal daysPerWeek, String defaultUnit) {
		this.enabled = enabled;
		this.hoursPerDay = hoursPerDay;
		this.daysPerWeek = daysPerWeek;
		this.defaultUnit = defaultUnit;
	}

	public boolean enabled() {
		return enabled;
	}

	public BigDecimal getHoursPerDay() {
		return hoursPerDay;
	}

	public BigDecimal getDaysPerWeek() {
		return daysPerWeek;
	}

	public String getDefaultUnit() {
		return defaultUnit;
	}
}
