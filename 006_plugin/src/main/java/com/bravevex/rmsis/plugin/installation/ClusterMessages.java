/*
 * String constants used as message values for stop, start and running states.
 */
package com.bravevex.rmsis.plugin.installation;

public class ClusterMessages 
{	
	public static final String STOP = "RMSIS_STOP";
	public static final String START = "RMSIS_START";
	public static final String RUNNING = "RMSIS_RUNNING";
}
