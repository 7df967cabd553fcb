/*
 * Adjusts Log4j 2 at runtime. One method attaches a size-rolled log file to the root logger. The
 * others set a configured level on a fixed list of package loggers and push the change to live
 * loggers. Failures are printed to standard error rather than thrown.
 */
package com.bravevex.utils;

import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.service.ConfigManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LogUtils {

   /**
    * Writes to logFilePath + ".log"; after 10MB the file rolls into logFilePath-N.log, keeping at
    * most five archives. The appender is started before it joins the configuration. It is added to
    * the root logger with no level or filter of its own, so it receives everything the root
    * passes.
    */
   public static void addFileAppender(String logFilePath) {
       try {
           LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
           Configuration config = ctx.getConfiguration();

           // Define Layout
           PatternLayout layout = PatternLayout.newBuilder()
                   .withPattern("%p %d{MMM dd HH:mm:ss} %c{1}.%M(%L) | %m%n")
                   .withConfiguration(config)
                   .build();

           // Define Triggering Policy
           TriggeringPolicy triggeringPolicy = SizeBasedTriggeringPolicy.createPolicy("10MB");

           // Define Rollover Strategy
           RolloverStrategy rolloverStrategy = DefaultRolloverStrategy.newBuilder()
                   .withMax("5")
                   .build();

           // Build the appender
           RollingFileAppender appender = RollingFileAppender.newBuilder()
                   .setLayout(layout)
                   .setConfiguration(config)
                   .setName("RollingFile")
                   .withFilePattern(logFilePath + "-%i.log")
                   .withFileName(logFilePath + ".log")
                   .withAppend(true)
                   .withPolicy(triggeringPolicy)
                   .withStrategy(rolloverStrategy)
                   .build();

           appender.start();

           config.addAppender(appender);
           config.getRootLogger().addAppender(appender, null, null);

       } catch (Exception e) {
           e.printStackTrace();
       }
   }

   /**
    * Reads the level name from the LOG_LEVEL configuration entry.
    */
   public static void setRMsisLoggerLevel(ConfigManager configManager){
	   String level = configManager.getValueByName(SimpleConstants.LOG_LEVEL);  
	   setRMsisLoggerLevel(level);  
   }
    
   
   /**
    * A null level changes nothing, and an unrecognised name falls back to ERROR. For a package
    * without its own configuration, Log4j returns the nearest ancestor's config, so that
    * ancestor's level is set instead. updateLoggers makes existing loggers pick up the change.
    */
   public static void setRMsisLoggerLevel(String level){
     String[] packages = {
       "com.bravevex",
       "com.bravevex.jira.sync",
       "com.bravevex.jira.controller",
       "com.bravevex.jira.listener",
       "com.bravevex.dao.hibernate",
       "com.bravevex.webapp.controller"
     };
     if(level!=null) {
       try {
           LoggerContext context = LoggerContext.getContext(false);
           Configuration config = context.getConfiguration();

           for (String aPackage : packages) {
               LoggerConfig loggerConfig = config.getLoggerConfig(aPackage);
               if (loggerConfig != null) {
               	loggerConfig.setLevel(Level.toLevel(level, Level.ERROR));
               }
           }
           context.updateLoggers();

       } catch (Exception e) {
           e.printStackTrace();
       }
       }
   }
}
