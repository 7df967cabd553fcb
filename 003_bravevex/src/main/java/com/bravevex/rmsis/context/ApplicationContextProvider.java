/*
 * Receives the Spring application context when the container injects it and passes it to
 * AppContext, where static code such as SQLRestrictions later looks up beans.
 */
package com.bravevex.rmsis.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextProvider implements ApplicationContextAware{
	@Override
	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		AppContext.setApplicationContext(ctx);
	}
}
