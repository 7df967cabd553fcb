/*
 * Defines the Liquibase bean that applies the master YAML changelog to the application's data
 * source, passing the servlet init parameter systemCode and the build number as changelog
 * parameters.
 */
package com.bravevex.webapp.conf;

import com.bravevex.ApplicationProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LiquibaseConfig {
	@Bean
	public SpringLiquibase springLiquibase(DataSource dataSource, ServletContext context) {
		SpringLiquibase springLiquibase = new SpringLiquibase();
		springLiquibase.setDataSource(dataSource);
		springLiquibase.setChangeLog("classpath:com/bravevex/db/changelog/db.changelog-master.yml");
		
		Map<String, String> params = new HashMap<>();
		
		params.put("systemCode", context.getInitParameter("systemCode"));
		params.put("currentBuild", String.valueOf(ApplicationProperties.buildNumber));
		springLiquibase.setChangeLogParameters(params);
				
		// The session cookie is set to HttpOnly and Secure only when the rmsisScheme init
		// parameter is exactly "https". This must run during startup, because the servlet
		// container refuses session cookie config changes once the context is initialized.
		if("https".equals(context.getInitParameter("rmsisScheme"))) {
			context.getSessionCookieConfig().setHttpOnly(true);
			context.getSessionCookieConfig().setSecure(true);
		}		
				
		return springLiquibase;
    }
}
