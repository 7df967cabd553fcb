/*
 * Keeps one Spring ApplicationContext in a static field; getApplicationContext returns null until
 * setApplicationContext has run.
 */
package com.bravevex.rmsis.context;

import org.springframework.context.ApplicationContext;

public class AppContext {
	private static ApplicationContext ctx;

	public static void setApplicationContext(ApplicationContext applicationContext) {
		ctx = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return ctx;
	}
}
