package com.bravevex.dao.hibernate;

import com.bravevex.MyPropertyPlaceholderConfigurer;
import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Config;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import javax.sql.DataSource;
import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.SQLGrammarException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Repository;

@Repository("configDao")
public class ConfigDaoHibernate extends BaseDaoHibernate<Config, Long> implements ConfigDao, ApplicationContextAware {

	@Autowired
	DataSource ds;

	private ApplicationContext ctx;

	 /*
	  * Runs every post-migration step after the last recorded one and records
	  * each step once it has been executed.
	  */
	 @Override
	 public void postMigrateData() throws Exception {
	     Integer lastPostMigratedStep = SimpleConstants.MAX_POST_MIGRATED_STEP; 
	     Integer currentPostMigrationStep = getLastPostMigratedStep() + 1;
	     
	     List errorTables = new ArrayList();
	     try
	     {
			     for(int step=currentPostMigrationStep; step <= lastPostMigratedStep; step++){
						if (step == 1) 
						{
							String[][] queries = new String[][] {
									new String[] { "artifact", "alter table artifact add constraint artifact_uk unique (external_id, remove, unique_key)"},
									new String[] { "artifact_priority", "alter table artifact_priority add constraint artifact_priority_uk unique (external_id, remove, unique_key)"},
									new String[] { "artifact_status", "alter table artifact_status add constraint artifact_status_uk unique (external_id, remove, unique_key)"},
									new String[] { "artifact_type", "alter table artifact_type add constraint artifact_type_uk unique (external_id, remove, unique_key)"},
									new String[] { "attachment_type", "alter table attachment_type add constraint attachment_type_name_uk unique (name)"},
									new String[] { "baseline", "alter table baseline add constraint baseline_uk unique (name, projectId, remove, unique_key)"},
									new String[] { "criticality", "alter table criticality add constraint criticality_name_uk unique (name, remove, unique_key)"},
									new String[] { "entity_link", "alter table entity_link add constraint entity_link_uk unique (entity_id, entity_type_id, linked_entity_id, linked_entity_type_id, remove, unique_key)"},
									new String[] { "entity_type", "alter table entity_type add constraint entity_type_name_uk unique (name)"},
									new String[] { "feasibility", "alter table feasibility add constraint feasibility_name_uk unique (name, remove, unique_key)"},
									new String[] { "field_option", "alter table field_option add constraint field_option_uk unique (field_id, option_value, unique_key)"},
									new String[] { "field_type", "alter table field_type add constraint field_type_name_uk unique (name)"},
									new String[] { "operation", "alter table operation add constraint operation_uk unique (name, resource_type_id)"},
									new String[] { "organization", "alter table organization add constraint organization_uk unique (external_id, remove, unique_key)"},
									new String[] { "organization_user", "alter table organization_user add constraint organization_user_uk unique (organization_id, user_id)"},
									new String[] { "preference", "alter table preference add constraint preference_name_uk unique (name)"},
									new String[] { "priority", "alter table priority add constraint priority_name_uk unique (name, remove, unique_key)"},
									new String[] { "project", "alter table project add constraint project_uk unique (external_id, remove, unique_key)"},
									new String[] { "project_artifact_type", "alter table project_artifact_type add constraint project_artifact_type_uk unique (project_id, artifact_type_id)"},
									new String[] { "project_custom_field", "alter table project_custom_field add constraint project_custom_field_uk unique (project_id, field_id)"},
									new String[] { "project_user", "alter table project_user add constraint project_user_uk unique (project_id, user_id)"},
									new String[] { "project_user_role", "alter table project_user_role add constraint project_user_role_uk unique (project_user_id, role_id)"},
									new String[] { "release_status", "alter table release_status add constraint release_status_name_uk unique (name)"},
									new String[] { "requirement_dependency", "alter table requirement_dependency add constraint requirement_dependency_uk unique (requirement_id, dependency_id, remove, unique_key)"},
									new String[] { "requirement_source", "alter table requirement_source add constraint requirement_source_uk unique (name, project_id)"},
									new String[] { "requirement_status", "alter table requirement_status add constraint requirement_status_uk unique (name, is_planned)"},
									new String[] { "requirement_user_vote", "alter table requirement_user_vote add constraint requirement_user_vote_uk unique (requirement_id, user_id)"},
									new String[] { "requirement_field", "alter table requirement_field add constraint requirement_field_uk unique (requirement_id, field_id, unique_key)"},
									new String[] { "resource_type", "alter table resource_type add constraint resource_type_name_uk unique (name)"},
									new String[] { "role", "alter table role add constraint role_uk unique (name, resource_type_id, unique_key)"},
									new String[] { "role_operation", "alter table role_operation add constraint role_operation_uk unique (role_id, operation_id, unique_key)"},
									new String[] { "status_compute_rule_test-step_status", "alter table status_compute_rule_test_step_status add constraint status_compute_rule_test_step_status_uk unique (status_compute_rule_id, test_step_status_id)"},
									new String[] { "technical_risk", "alter table technical_risk add constraint technical_risk_name_uk unique (name, remove, unique_key)"},
									new String[] { "test_case_dependency", "alter table test_case_dependency add constraint test_case_dependency_uk unique (test_case_id, dependency_id)"},
									new String[] { "test_case_field", "alter table test_case_field add constraint test_case_field_uk unique (test_case_id, custom_field_id, unique_key)"},
									new String[] { "test_case_status", "alter table test_case_status add constraint test_case_status_name_uk unique (name)"},
									new String[] { "test_case_test_step", "alter table test_case_test_step add constraint test_case_test_step_uk unique (test_case_id, test_step_id, remove, unique_key)"},
									new String[] { "test_cycle_test_case", "alter table test_cycle_test_case add constraint test_cycle_test_case_uk unique (test_cycle_id, test_case_id)"},
									new String[] { "test_cycle_test_step", "alter table test_cycle_test_step add constraint test_cycle_test_step_uk unique (test_cycle_id, test_case_test_step_id)"},
									new String[] { "test_step_field", "alter table test_step_field add constraint test_step_field_uk unique (test_step_id, field_id, unique_key)"},
									new String[] { "rmsis_user", "alter table rmsis_user add constraint rmsis_user_uk unique (username, status, remove, unique_key)"},
									new String[] { "user_preference", "alter table user_preference add constraint user_preference_uk unique (user_id, preference_id)"},	
									new String[] { "workflow", "alter table workflow add constraint workflow_name_uk unique (name)"},	
									new String[] { "workflow_transition", "alter table workflow_transition add constraint workflow_transition_uk unique (workflow_id, source_status_id, target_status_id, permission_id, is_planned)"},	

							};
							
							try
							{							
								Connection conn = ds.getConnection();
								Statement stmt = conn.createStatement();
								String query = "";
								for(String[] temp:queries)
								{
									query = temp[1];									
									log.debug(query);
									try
									{
										stmt.executeUpdate(query);									
									}
									catch(SQLGrammarException sge)
									{
										log.error(sge.getMessage(), sge);
									}	
									catch(ConstraintViolationException sge)
									{
										log.error(sge.getMessage(), sge);
										errorTables.add(temp[0]);
									}								
								}					
								stmt.close();
							}
							catch(Exception ex) 
							{
								log.error(ex.getMessage(), ex);
							}
							if(!errorTables.isEmpty())
							{
								log.error("Error found in the following tables : "+StringUtils.join(errorTables, ", "));
								String msg = "An error occurred while upgrading RMsis." +
										"Please contact support with log files to resolve this issue.";							
								throw new RMsisException(msg);
								
							}
						}
						else if(step == 2)
						{
							String databaseType = Util.getDatabaseType(ds, "mysql");
							String dbName = null;
							try {
								MyPropertyPlaceholderConfigurer placeholderConfigurer = ctx.getBean("propertyConfigurer", MyPropertyPlaceholderConfigurer.class);
								dbName = placeholderConfigurer.getDbName();
							} catch(BeansException be) {
								log.error("Couldn't get the database name", be);
							}
							
						  	String baseGetUKeyQuery = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE CONSTRAINT_TYPE='UNIQUE' AND TABLE_NAME = 'rmsis_user' ";
						  	String baseDropQuery = "ALTER TABLE rmsis_user DROP ";
						  	String addQuery = "ALTER TABLE rmsis_user ADD CONSTRAINT rmsis_user_uk UNIQUE (external_id, status, remove, unique_key)";
						  	String getUniqueKeyQuery, dropUniqueKeyQuery;
						  	if(dbName != null) {
							  	if("postgresql".equalsIgnoreCase(databaseType) || "microsoft sql server".equalsIgnoreCase(databaseType)) {
							  		getUniqueKeyQuery = baseGetUKeyQuery + " AND TABLE_CATALOG='" + dbName + "'";
							  		dropUniqueKeyQuery = baseDropQuery + " CONSTRAINT ";
							  	}
							  	else if("h2".equalsIgnoreCase(databaseType)) {
							  		getUniqueKeyQuery = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE CONSTRAINT_TYPE='UNIQUE' AND TABLE_NAME = 'rmsis_user'";
							  		dropUniqueKeyQuery = baseDropQuery + "CONSTRAINT IF EXISTS ";
							  	}
							  	else if("oracle".equalsIgnoreCase(databaseType)) {
							  		getUniqueKeyQuery = "SELECT CONSTRAINT_NAME FROM USER_CONSTRAINTS WHERE CONSTRAINT_TYPE='U' AND TABLE_NAME='RMSIS_USER'";
							  		dropUniqueKeyQuery = "ALTER TABLE RMSIS_USER DROP CONSTRAINT ";
							  	}
							  	else {
							  		getUniqueKeyQuery = baseGetUKeyQuery + " AND TABLE_SCHEMA='" + dbName + "'";
							  		dropUniqueKeyQuery = baseDropQuery + " INDEX ";
							  	}
								
							  	Connection conn = null;
							  	Statement stmt = null;
							  	String query = "";
								try
								{
									conn = ds.getConnection();									
									stmt = conn.createStatement();
									
									log.debug(getUniqueKeyQuery);
									log.debug(dropUniqueKeyQuery);
									log.debug(addQuery);
									
									try {
										query = getUniqueKeyQuery;
										ResultSet rs = stmt.executeQuery(getUniqueKeyQuery);
										String constraint_name = null;
										if(rs != null) {
											while(rs.next()) {
												constraint_name = rs.getString("CONSTRAINT_NAME");
											}
											rs.close();
										}
										stmt.close();
										
										stmt = conn.createStatement();
										
										//If exists, remove it.
										if(constraint_name != null && !constraint_name.isEmpty()) {
											query = dropUniqueKeyQuery + constraint_name;
											stmt.execute(query);
										}
										stmt.close();
										stmt = conn.createStatement();
										query = addQuery;
										stmt.executeUpdate(query);
									}
									catch(SQLGrammarException sge)
									{
										log.error(sge.getMessage(), sge);
									}	
									catch(ConstraintViolationException sge)
									{
										log.error(sge.getMessage(), sge);
										errorTables.add(query);
									}
									stmt.close();
								}
								catch(Exception ex) 
								{
									log.error(ex.getMessage(), ex);
									errorTables.add(ex.getMessage());
								}
								finally {
									if(stmt != null && !stmt.isClosed()) {
										stmt.close();
									}
									if(conn != null && !conn.isClosed()) {
										conn.close();
									}
								}
								if(!errorTables.isEmpty())
								{
									log.error("Error found in the following tables : "+StringUtils.join(errorTables, ", "));
									String msg = "An error occurred while upgrading RMsis." +
											"Please contact support with log files to resolve this issue.";							
									throw new RMsisException(msg);								
								}						  	
						  	}
						}
		    			log.debug("Post Migration step "+step+" executed successfully");
						updateIfNotExists(SimpleConstants.LAST_POST_MIGRATED_STEP, "", String.valueOf(step));
			     }
			     
	     }
	     catch(Exception ex) {
			String msg = "An error occurred while upgrading RMsis." +
					"<br/> Error : " + ex.getMessage();
			throw new RMsisException(msg, ex);
	     }
	}
}
