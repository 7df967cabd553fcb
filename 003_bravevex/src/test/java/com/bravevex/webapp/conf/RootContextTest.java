package com.bravevex.webapp.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import com.bravevex.TestDatabase;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml")
public class RootContextTest {

	@BeforeClass
	public static void database() throws Exception {
		TestDatabase.home();
	}

	@Autowired
	DataSource dataSource;

	@Autowired
	SessionFactory sessionFactory;

	@Test
	public void startsOnAFreshDatabase() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		assertEquals(TestDatabase.NAME, jdbc.queryForObject("select current_database()", String.class));
		// Liquibase ran the master changelog
		assertNotNull(jdbc.queryForObject("select count(*) from databasechangelog", Integer.class));
		assertNotNull(sessionFactory.openSession().doReturningWork(c -> c.getMetaData().getURL()));
	}
}
