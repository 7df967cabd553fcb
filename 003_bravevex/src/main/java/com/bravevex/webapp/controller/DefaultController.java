/*
 * Base for the controllers: any exception escaping a handler method is caught by Spring's
 * @ExceptionHandler, filled into a fresh result map by Util.handleException with this logger, and
 * rendered through the "messageTemplate" view.
 */
package com.bravevex.webapp.controller;

import com.bravevex.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public abstract class DefaultController{
	/**
	 * getClass() names the logger after the concrete subclass, such as CustomFieldController.
	 */
	protected final Log log = LogFactory.getLog(getClass());
	
	private ModelAndView handleGenericException(Exception ex){
		Map<String, Object> result = new HashMap<String, Object>();						
		Util.handleException(ex, result, log);		
		return new ModelAndView("messageTemplate").addObject("result", result); 
	}
	
	@ExceptionHandler(Exception.class)
	public ModelAndView handleException(Exception ex) {
		return handleGenericException(ex);
	}

}
