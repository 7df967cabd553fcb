package com.bravevex;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Reads the RMsis home's settings (conf/jdbc.properties …) into the bean definitions and keeps the database name.
 */
public class MyPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	private String dbName;

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) throws BeansException {
		dbName = props.getProperty("db.name");
		super.processProperties(beanFactory, props);
	}

	public String getDbName() {
		return dbName;
	}
}
