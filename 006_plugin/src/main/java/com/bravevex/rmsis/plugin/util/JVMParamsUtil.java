/*
 * Manages a properties file of extra JVM parameters. add creates a commented sample file with an
 * empty jvm.params entry when nothing exists at the path. getValue reads jvm.params back, trimmed,
 * and gives an empty string when the key is missing. Write or read failures are rethrown as a
 * plain Exception with the cause attached.
 */
package com.bravevex.rmsis.plugin.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JVMParamsUtil {

	private static final Logger LOGGER = Logger.getLogger(JVMParamsUtil.class);	
	
	/**
	 * An existing file is left untouched, so entries already in it are kept.
	 */
	public static void add(String path) throws Exception {
		LOGGER.info("Loading Extra JVM properties file");
		File file = new File(path);
		if(!file.exists())
		{
			try
			{
				LOGGER.info("Creating sample JVM properties file");
				FileWriter fw = new FileWriter(file);
				BufferedWriter bw = new BufferedWriter(fw);				
				bw.write(defaultFileContent());				
				bw.close();
				fw.close();				
			}
			catch(IOException e)
			{
				throw new Exception("Unable to write sample jvm parameter file", e);
			}
		}
	}
	
	private static String defaultFileContent()
	{
		// Uses the platform line separator so the sample file follows local line-ending
		// conventions.
		String eol = System.getProperty("line.separator");
		return "## Sample JVM extra parameters file" + eol  
				+ "## Warning: Be very careful while adding params, only for advance users" + eol
				+ "## Note: RMsis server restart will be required to take this file in effect" + eol 
				+ "## Add desired parameters to the property jvm.params" + eol
				+ "jvm.params=";  
	}
	
	public static String getValue(String path) throws Exception {							
				
		Properties properties=new Properties();
		
		try
		{
			properties.load(new FileInputStream(path));			
			LOGGER.info("Reading JVM property file content");
			String property = properties.getProperty("jvm.params");
			if(null == property)
				property = "";
			return property.trim();
		}
		catch(IOException e)
		{
			throw new Exception("Unable to read JVM params and properties", e);
		}		
	}
}
