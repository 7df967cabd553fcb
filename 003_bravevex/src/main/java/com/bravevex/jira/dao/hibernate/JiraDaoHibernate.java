/*
 * Keeps the record of a connected Jira server, keyed by serverId and tied to an Organization.
 * createIfNotExists first looks the server up. A known server has its organization renamed to the
 * given name. An unknown one is accepted only when no other server is registered, and then a new
 * organization and a new Jira row are created for it.
 */
package com.bravevex.jira.dao.hibernate;

import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.dao.JiraDao;
import com.bravevex.jira.model.Jira;
import com.bravevex.rmsis.model.Organization;
import com.bravevex.service.OrganizationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bravevex.dao.hibernate.GenericDaoHibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("jiraDao")
public class JiraDaoHibernate extends GenericDaoHibernate<Jira, Long> implements JiraDao {

	public JiraDaoHibernate() {	
		super(Jira.class);
	}
	
	@Autowired
	OrganizationManager organizationManager;
	
	private List<Jira> getJiraInstances() {
		return getAll();
	}
	    	
	@SuppressWarnings("unchecked")
	private Jira getByServerId(String serverId){
		// The first match wins; null when no row has this serverId.
		List<Jira> jiras = (List<Jira>) getHibernateTemplate().find("select j from Jira j where j.serverId=?", serverId);
		if(jiras != null && !jiras.isEmpty()){
			return jiras.get(0);
		}
		
		return null;
	}
	
	
	private Jira create(String serverId, Long organizationId) {
		Jira jira = new Jira();
		jira.setServerId(serverId);
		jira.setOrganizationId(organizationId);
		return this.save(jira);
	}
	
	
	
	public Jira createIfNotExists(String serverId, String organizationName) throws RMsisException {
				
		Jira jira = getByServerId(serverId);
		if(jira != null){
			//If Jira instance already exists for this serverId then update ORG name
			Organization org = organizationManager.get(jira.getOrganizationId());
			if(org != null){
				org.setName(organizationName);
				organizationManager.save(org);
			}
			
			return jira;
		}else{						
			Boolean hasErrors = false;
			String serverIds = "";
			List<Jira> jiraInstances = getJiraInstances();
			// Since getByServerId found no match, every existing row here normally has a different
			// serverId, so any registered server blocks the new one. Ids are quoted and joined
			// with no separator: existing "a" and "b" give serverIds "a""b".
			for(Jira jiraInstance:jiraInstances){
				if(!jiraInstance.getServerId().equals(serverId)){
					serverIds += "\"" + jiraInstance.getServerId() + "\"";
					hasErrors = true;
				}
			}
			if(hasErrors){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("serverId", serverId);
				map.put("serverIds", serverIds);
				throw new RMsisException(ET.INVALID_JIRA_SERVER_ID_TO_CONNECT, map);
			}
			
			// The organization is created first so that its id can be stored on the new Jira row.
			Organization org = organizationManager.create(organizationName, "", serverId);
			return create(serverId, org.getId());
		}
		
	}

}
