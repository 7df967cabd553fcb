/*
 * Holds three time-tracking mode names, each equal to its field name.
 */
package com.bravevex.rmsis.constants;

public class TimeTrackingMode {
    public static String PRETTY = "PRETTY";
    public static String DAYS = "DAYS";
    public static String HOURS = "HOURS";
}
