/*
 * Maps Jira projects, identified by jiraId and jiraProjectId, to internal Project records and
 * keeps their membership in step. createIfNotExists either refreshes the linked project's name,
 * description and manager, or creates a project, gives the requesting user a project role and
 * stores the mapping. A Value<Boolean> out-parameter tells the caller which branch ran. removeAll
 * flags the linked projects as removed before deleting the mapping rows. The class is marked
 * deprecated.
 */
package com.bravevex.jira.dao.hibernate;

import com.bravevex.jira.dao.JiraProjectDao;
import com.bravevex.jira.model.JiraProject;
import com.bravevex.jira.service.JiraUserManager;
import com.bravevex.rmsis.Value;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.User;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.ProjectUserManager;
import com.bravevex.service.ProjectUserRoleManager;
import com.bravevex.service.RoleManager;

import java.util.ArrayList;
import java.util.List;

import com.bravevex.dao.hibernate.GenericDaoHibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Deprecated
@Repository("jiraProjectDao")
public class JiraProjectDaoHibernate extends GenericDaoHibernate<JiraProject, Long> implements JiraProjectDao {

	@Autowired
	private ProjectManager projectManager;
		
	@Autowired
	private RoleManager roleManager;
	
	@Autowired
	private ProjectUserManager projectUserManager;
	
	@Autowired
	private ProjectUserRoleManager projectUserRoleManager;
	
	@Autowired
	private JiraUserManager jiraUserManager;
	
	
	
	public JiraProjectDaoHibernate() {	
		super(JiraProject.class);
	}
	
	
    
	
	private JiraProject getByJiraIdAndJiraProjectId(Long jiraId, Long jiraProjectId) {
		Object[] values = new Object[2];
		values[0] = jiraId;
		values[1] = jiraProjectId;
		
		// Returns the first mapping for the jiraId and jiraProjectId pair, or null.
		List<JiraProject> jrs = (List<JiraProject>) getHibernateTemplate().find("select jr from JiraProject jr where jr.jiraId=? and jr.jiraProjectId=?", values);
		if(jrs != null && !jrs.isEmpty()){
			return jrs.get(0);
		}
		
		return null;
	}
	
	
	
	public JiraProject create(Long jiraId, Long jiraProjectId, Project project) {
		
		JiraProject jp = new JiraProject();
		jp.setJiraId(jiraId);
		jp.setJiraProjectId(jiraProjectId);
		jp.setProject(project);
		
		return this.save(jp);
		
	}
	
	
	public JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long orgId, Long userId, Boolean isManager, String projectName, String projectDescription, Integer eventSourceId) throws Exception {			
		// Passes a throwaway Value so that callers not interested in whether the project was new
		// need not supply one.
		return createIfNotExists(jiraId, jiraProjectId, orgId, userId, isManager, projectName, projectDescription, eventSourceId, new Value<Boolean>());
	}

	
	public JiraProject createIfNotExists(Long jiraId, Long jiraProjectId, Long orgId, Long userId, Boolean isManager, String projectName, String projectDescription, Integer eventSourceId, Value<Boolean> isNew) throws Exception {			
		JiraProject jp = getByJiraIdAndJiraProjectId(jiraId, jiraProjectId);
		// When jp exists but its project id finds no Project, nothing is updated, isNew is left
		// unchanged and jp is still returned.
		if(jp != null){
			Long prId = jp.getProjectId();
			Project pr = projectManager.get(prId);
			if(pr != null){
				pr.setName(projectName);
				pr.setDescription(projectDescription);
				projectManager.save(pr,eventSourceId);
				isNew.setValue(false);
				
				User manager = projectManager.getManager(pr.getId());
				// The manager is transferred only when isManager is true, a current manager exists
				// and that manager's id differs from userId. A project with no manager is left as
				// it is.
				if(manager != null && manager.getId().compareTo(userId) != 0 && isManager != null && isManager){
					projectManager.transferManager(pr.getId(), userId, orgId);
				}
			}
			return jp;
		}else{
			isNew.setValue(true);
			Project pr = projectManager.create(projectName, projectDescription, orgId, eventSourceId);
			Long roleId;
			// Role names are looked up within the PROJECT scope of this organization. A null
			// isManager counts as false, which gives Team Member.
			if(isManager != null && isManager){
				roleId = roleManager.getIdByName("Manager", "PROJECT", orgId);
			}else{
				roleId = roleManager.getIdByName("Team Member", "PROJECT", orgId);
			}
			ProjectUser pu = projectUserManager.createIfNotExists(pr.getId(), userId);
			// If no role id is found or no project user comes back, the user joins the project
			// without a role.
			if(pu != null && roleId != null){
				projectUserRoleManager.createIfNotExists(pu.getId(), roleId);
			}
			
			// The mapping is saved last, after the project and its membership exist.
			return create(jiraId, jiraProjectId, pr);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void saveOrUpdateAll(List<JiraProject> jps)
	{
		saveOrUpdateAll(jps, false);
	}

	@SuppressWarnings("unchecked")
	public void saveOrUpdateAll(List<JiraProject> jps, Boolean flush) 
	{
			if(jps != null && !jps.isEmpty()){
				jps.forEach(getHibernateTemplate()::saveOrUpdate);
				if(flush) getHibernateTemplate().flush();
			}
	}

	@Override
	public void removeAll(List<JiraProject> jiraProjects) {
		
		List<Project> prs = new ArrayList<Project>();
		// Entries whose getProject() is null are skipped. The rest are flagged removed and saved
		// together, so the Project rows remain as flagged rows while only the mapping rows are
		// deleted.
		for(JiraProject jiraProject : jiraProjects){
			Project pr = jiraProject.getProject();
			if(pr != null){
				pr.setRemove(true);
				prs.add(pr);
			}
		}
		
		// Projects are saved before the mappings are deleted. An empty input list still reaches
		// deleteAll.
		if(!prs.isEmpty()) projectManager.saveOrUpdateAll(prs);
		getHibernateTemplate().deleteAll(jiraProjects);	
	}

}
