/*
 * Gives subclasses a Commons Logging and a Log4j logger, both named after the runtime subclass.
 */
package com.bravevex;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class RMsisLogger {
	
	protected final Log log = LogFactory.getLog(getClass());

	protected Logger logger = Logger.getLogger(this.getClass());
}
