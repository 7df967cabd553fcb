/*
 * Boots the full root application context from the webapp's XML files against the test database.
 * It checks that the context is connected to the expected database. It also checks that the schema
 * built by the changelog matches every Hibernate mapping and carries exactly one tag.
 */
package com.bravevex.webapp.conf;

import static org.junit.Assert.assertEquals;

import javax.sql.DataSource;

import org.hibernate.boot.Metadata;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.tool.hbm2ddl.SchemaValidator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.bravevex.TestDatabase;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext*.xml")
public class RootContextTest {

	@BeforeClass
	public static void database() throws Exception {
		// Runs before the runner loads the context for the first test instance, so the DataSource
		// is created against the prepared test database.
		TestDatabase.home();
	}

	@Autowired
	DataSource dataSource;

	@Autowired
	LocalSessionFactoryBean sessionFactoryBean;

	@Test
	public void startsOnAFreshDatabase() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		assertEquals(TestDatabase.NAME, jdbc.queryForObject("select current_database()", String.class));
	}

	@Test
	public void changelogSchemaMatchesEveryMappedClass() {
		// The registry takes the session factory's own properties plus the live DataSource, so
		// validation reads the tables the application really uses.
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySettings(sessionFactoryBean.getConfiguration().getProperties())
				.applySetting(AvailableSettings.DATASOURCE, dataSource).build();
		Metadata metadata = sessionFactoryBean.getMetadataSources().getMetadataBuilder(registry).build();
		// Throws if a mapped table or column is missing or has an incompatible type, which fails
		// the test.
		new SchemaValidator().validate(metadata, registry);
		// Exactly one tagged row is expected in the changelog table.
		assertEquals(1, new JdbcTemplate(dataSource).queryForList("select tag from databasechangelog where tag is not null").size());
	}
}
