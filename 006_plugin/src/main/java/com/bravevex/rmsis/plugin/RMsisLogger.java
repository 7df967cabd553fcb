/*
 * Spring-managed bean that, when constructed, attaches a rolling file appender at the plugin log
 * path to the shared package logger, and strips that logger's appenders when the container
 * destroys the bean.
 */
package com.bravevex.rmsis.plugin;

import com.bravevex.rmsis.plugin.installation.RMsisHome;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.springframework.beans.factory.DisposableBean;

public class RMsisLogger implements DisposableBean {
    private static final Logger LOG = Logger.getLogger(RMsisLogger.class);
    private Logger logger = null;
    
    public RMsisLogger(RMsisHome rmsisHome) {
        logger = getLogger();
        
        // With no log path, no appender is added. An appender creation error is logged and does
        // not stop construction.
        if(rmsisHome.pluginLogsFilePath != null) {
            try {
                logger.addAppender(new RollingFileAppender(new PatternLayout("%d %t %p %X{jira.username} %X{jira.request.id} %X{jira.request.assession.id} %X{jira.request.ipaddr} %X{jira.request.url} [%c{4}] %m%n"), rmsisHome.pluginLogsFilePath, true));
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    public Logger getLogger() {
        return Logger.getLogger("com.bravevex.rmsis.plugin");
    }

    public void destroy() {
        if(logger != null) {
            LOG.debug("Removing RMsis Logger appenders..");
            // Every appender on the package logger is removed, not only the one added in the
            // constructor.
            logger.removeAllAppenders();
        }
    }

}
