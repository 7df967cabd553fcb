/*
 * Applies project data from an external tracker to the local store through stateless repositories.
 * Every public method opens a transaction on the session from statelessSessionFactory, does its
 * repository work, then commits and closes; any exception is logged, rolled back and the session
 * closed, and the method returns its starting value (an empty list or null) rather than
 * rethrowing. Batch creation, field and lead updates, issue type sync and membership sync each run
 * as one transaction, so their steps succeed or fail together. Manager transfer and membership
 * changes reach subprojects as well as the project.
 */
package com.bravevex.jira.stateless.service.impl;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.stateless.repo.ArtifactStatelessRepo;
import com.bravevex.jira.stateless.repo.ConfigStatelessRepo;
import com.bravevex.jira.stateless.repo.CustomFieldStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectArtifactTypeStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectCustomFieldStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectUserRoleStatelessRepo;
import com.bravevex.jira.stateless.repo.ProjectUserStatelessRepo;
import com.bravevex.jira.stateless.repo.RMsisSyncStatusStatelessRepo;
import com.bravevex.jira.stateless.repo.RequirementStatelessRepo;
import com.bravevex.jira.stateless.repo.RoleStatelessRepo;
import com.bravevex.jira.stateless.repo.TestCaseStatelessRepo;
import com.bravevex.jira.stateless.repo.UserStatelessRepo;
import com.bravevex.jira.stateless.service.StatelessProjectSyncManager;
import com.bravevex.rmsis.constants.RoleConstants;
import com.bravevex.rmsis.hibernate.StatelessSessionFactory;
import com.bravevex.rmsis.model.ArtifactType;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class StatelessProjectSyncManagerImpl implements StatelessProjectSyncManager {

	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Each method relies on getSession() handing back the same session between beginTransaction
	 * and commit or rollback, since every step fetches it anew.
	 */
	@Autowired
	StatelessSessionFactory statelessSessionFactory;

	@Autowired
	ProjectStatelessRepo projectStatelessRepo;

	@Autowired
	RoleStatelessRepo roleStatelessRepo;

	@Autowired
	ProjectUserRoleStatelessRepo projectUserRoleStatelessRepo;

	@Autowired
	ProjectUserStatelessRepo projectUserStatelessRepo;

	@Autowired
	UserStatelessRepo userStatelessRepo;

	@Autowired
	CustomFieldStatelessRepo customFieldStatelessRepo;

	@Autowired
	ProjectCustomFieldStatelessRepo projectCustomFieldStatelessRepo;

	@Autowired
	RMsisSyncStatusStatelessRepo rmsisSyncStatusStatelessRepo;

	@Autowired
	RequirementStatelessRepo requirementStatelessRepo;

	@Autowired
	TestCaseStatelessRepo testCaseStatelessRepo;

	@Autowired
	ArtifactStatelessRepo artifactStatelessRepo;

	@Autowired
	ProjectArtifactTypeStatelessRepo projectArtifactTypeStatelessRepo;

	@Autowired
	ConfigStatelessRepo configStatelessRepo;

	/**
	 * Creates one local project per external project map and, where the lead is a known user,
	 * makes that user the project manager.
	 */
	@Override
	public List<Project> createExternalProjects(Long organizationId, List<Map> projectList, boolean isJiraProject) {
		statelessSessionFactory.getSession().beginTransaction();
		List<Project> projects = new ArrayList<Project>();
		try {
			// A null or empty list commits an empty transaction and returns an empty list.
			if(projectList != null && !projectList.isEmpty()) {
				Project project = null;

				// The manager role and the default custom field ids depend only on the
				// organization, so they are looked up once for the whole batch.
				Long managerRoleId = roleStatelessRepo.getIdByName(RoleConstants.MANAGER, "PROJECT", organizationId);
				List<Long> fieldIds = customFieldStatelessRepo.getDefaultEnabledCustomFieldIdsByOrganizationId(organizationId);

				for (Map projectMap : projectList) {
					// Each map is read by the keys "name", "id", "key", "description" and "lead";
					// "id" becomes the project's external id.
					String name = Util.getString(projectMap.get("name"));
					String externalId = Util.getString(projectMap.get("id"));
					String key = Util.getString(projectMap.get("key"));
					String description = Util.getString(projectMap.get("description"));
					String lead = Util.getString(projectMap.get("lead"));

					project = projectStatelessRepo.create(name, description, key, organizationId, externalId, isJiraProject);
					projects.add(project);

					Long projectId = project.getId();
					Long leadId = userStatelessRepo.getIdByExternalId(lead);
					// A lead with no local user leaves the project without a manager; the project
					// still gets its default custom fields and a sync status created with false.
					if (leadId != null) {
						//Create project manager
						ProjectUser pu = projectUserStatelessRepo.create(projectId, leadId);
						//Assign manager role
						projectUserRoleStatelessRepo.create(pu.getId(), managerRoleId);
					}
					//Assign default custom field
					projectCustomFieldStatelessRepo.create(projectId, fieldIds);

					//Project sync status handling
					rmsisSyncStatusStatelessRepo.createArtifactSyncStatus(project, false);
				}
			}
			// The whole batch commits together, so an exception on any project rolls back every
			// project of the call.
			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}

		return projects;
	}

	@Override
	public List<String> getAllExternalIdsExceptDeletedIgnoreSubProject() {

		statelessSessionFactory.getSession().beginTransaction();
		List<String> externalIds = new ArrayList<String>();
		try {
			externalIds = projectStatelessRepo.getAllExternalIdsExceptDeletedIgnoreSubProject();

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
		return externalIds;
	}

	@Override
	public void removeExternalProjects(List<String> externalIds) {
		statelessSessionFactory.getSession().beginTransaction();
		try {
			projectStatelessRepo.removeByExternalIds(externalIds);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
	}

	/**
	 * Returns null on failure as well as whatever the repository gives for an unknown id.
	 */
	@Override
	public Project getProject(Long id) {
		Project project = null;
		statelessSessionFactory.getSession().beginTransaction();
		try {
			project = projectStatelessRepo.get(id);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
		return project;
	}

	/**
	 * Overwrites name and description from the map, changes the key only when it differs, moves
	 * the manager role to the lead and stamps the sync date, all in one transaction.
	 */
	@Override
	public Project updateByExternalEntityMap(Long organizationId, Long projectId, Map projectMap) {
		statelessSessionFactory.getSession().beginTransaction();
		Project project = null;
		try {
			String name = Util.getString(projectMap.get("name"));
			String key = Util.getString(projectMap.get("key"));
			String description = Util.getString(projectMap.get("description"));
			String lead = Util.getString(projectMap.get("lead"));

			project = projectStatelessRepo.get(projectId);

			project.setName(name);
			project.setDescription(description);

			// Only the project's own key is changed here; requirement, test case and artifact keys
			// are refreshed by the separate update…KeyByProject methods, each in its own
			// transaction.
			if (!key.equals(project.getProjectKey())) {
				project.setProjectKey(key);
			}

			// A lead with no local user is logged and skipped, and the other field changes are
			// still saved.
			if (lead != null) {
				Long managerId = userStatelessRepo.getIdByExternalId(lead);
				if (managerId != null) {
					// Runs inside this transaction, so a failure while transferring the manager
					// also discards the name, description and key changes.
					transferManager(projectId, managerId, organizationId);
				} else {
					log.error("Project lead user not found with username " + lead);
				}
			}
			project.setSyncDate(new Date());
			projectStatelessRepo.update(project);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
		return project;
	}

	@Override
	public void updateRequirementKeyByProject(Project project) {
		statelessSessionFactory.getSession().beginTransaction();
		try {
			requirementStatelessRepo.updateRequirementKeyByProject(project);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
	}

    @Override
	public void updateTestCaseKeyByProject(Project project) {
		statelessSessionFactory.getSession().beginTransaction();
		try {
			testCaseStatelessRepo.updateTestCaseKeyByProject(project);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
	}

	@Override
	public void updateArtifactKeyByProject(Project project) {
		statelessSessionFactory.getSession().beginTransaction();
		try {
			artifactStatelessRepo.updateArtifactKeyByProject(project);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
	}

	/**
	 * Syncs the project's artifact types with the given issue types, records each synced type's
	 * external id against its internal id in the caller's map, and returns the project's artifact
	 * type ids that the repository reports when told to ignore the synced ones.
	 */
	@Override
	public List<Long> syncIssueTypes(Long projectId, List jiraIssueTypes,
			Map<String, Long> externalInternalMap) {
		statelessSessionFactory.getSession().beginTransaction();
		//Sync Issue types
		List<Long> ids = new ArrayList<Long>();
		try {
			List<ArtifactType> artifactTypes = projectArtifactTypeStatelessRepo.sync(projectId, jiraIssueTypes);

			Long id = null;
			for(ArtifactType artifactType : artifactTypes) {
				id = artifactType.getId();
				// The caller's map is filled in place; with synced types "10001" -> 5 and "10002"
				// -> 7 it gains both entries and ids becomes [5, 7].
				externalInternalMap.put(artifactType.getExternalId(), id);
				ids.add(id);
	        }

			// The synced ids are passed as the ones to ignore, and the returned list replaces
			// them.
			ids = projectArtifactTypeStatelessRepo.getIdsByProjectIdIgnoringIds(projectId, ids);

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
			return ids;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// On failure the caller gets an empty list, while entries already put into
			// externalInternalMap stay there.
			ids = new ArrayList<Long>();
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
		return ids;
	}

	/**
	 * Brings the members of a project and its subprojects in line with the given external user
	 * ids, using the organization's default role for new users.
	 */
	@Override
	public void syncProjectUser(Long organizationId, Long projectId,
			List<String> externalUserIds) {
		statelessSessionFactory.getSession().beginTransaction();
		try {
			List<Long> userIds = userStatelessRepo.getInternalIdsByExternalIds(externalUserIds);
			// A set makes the later removeAll lookups constant time.
			Set<Long> userIdsSet = new HashSet<Long>(userIds);
			Long roleId = configStatelessRepo.getDefaultRoleIdForNewUser(organizationId);
			// Subprojects receive the same additions and removals as the parent.
			List<Long> subProjectIds = projectStatelessRepo.getSubProjectsIds(Collections.singletonList(projectId));

			// Runs before the current members are read, so the members read below already include
			// any users added here.
			projectUserStatelessRepo.createAndAssignRole(organizationId, projectId, userIds, roleId);
			for(Long subProjectId: subProjectIds) {
				projectUserStatelessRepo.createAndAssignRole(organizationId, subProjectId, userIds, roleId);
			}

			// Holds internal user ids of the project's members; removing the requested ids leaves
			// those to drop. Example: members {1, 2, 3} and requested {1, 2} leave {3}.
			Set<Long> externalUserIdsSet = new HashSet<Long>(projectUserStatelessRepo.getUserIdsByProjectId(projectId));
			externalUserIdsSet.removeAll(userIdsSet);

			List<Long> eUserIdsList = new ArrayList<Long>(externalUserIdsSet);

			// The removal list comes from the parent project alone and is then applied to every
			// subproject too.
			if (!eUserIdsList.isEmpty()) {
				projectUserStatelessRepo.remove(projectId, eUserIdsList);
				for(Long subProjectId: subProjectIds) {
					projectUserStatelessRepo.remove(subProjectId, eUserIdsList);
				}
			}

			statelessSessionFactory.getSession().getTransaction().commit();
			statelessSessionFactory.closeSession();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			statelessSessionFactory.getSession().getTransaction().rollback();
			statelessSessionFactory.closeSession();
		}
	}

	/**
	 * Makes leadId the manager of the project and then, by recursion, of each subproject returned
	 * for it.
	 */
	private void transferManager(Long projectId, Long leadId, Long organizationId) throws RMsisException {
		ProjectUser oldManagerProjectUser = projectUserStatelessRepo.getProjectUser(projectId, RoleConstants.MANAGER);

		// Both role ids are looked up again at every level of the recursion.
		Long managerRoleId = roleStatelessRepo.getIdByName(RoleConstants.MANAGER, "PROJECT", organizationId);
		Long teamMemberRoleId = roleStatelessRepo.getIdByName(RoleConstants.TEAM_MEMBER, "PROJECT", organizationId);

		// compareTo compares the Long values; == would compare object references. If the lead
		// already manages the project nothing changes at this level, but the recursion into
		// subprojects still runs.
		if (oldManagerProjectUser == null || oldManagerProjectUser.getUserId().compareTo(leadId) != 0) {
			// The old manager loses the manager role and gets the team member role, so they stay
			// in the project.
			if (oldManagerProjectUser != null) {
				// the old manager stays in the project as a team member
				projectUserRoleStatelessRepo.delete(oldManagerProjectUser.getId(), managerRoleId);
				projectUserRoleStatelessRepo.create(oldManagerProjectUser.getId(), teamMemberRoleId);
			}

			// Set new manager (the lead may be in the project already)
			ProjectUser managerProjectUser = projectUserStatelessRepo.get(projectId, leadId);
			if (managerProjectUser == null) {
				managerProjectUser = projectUserStatelessRepo.create(projectId, leadId);
			}
			projectUserRoleStatelessRepo.create(managerProjectUser.getId(), managerRoleId);
		}

		// The recursion ends when no further subprojects are returned; with project 10 and
		// subprojects [11, 12] the same transfer runs for 10, then 11, then 12.
		List<Long> subProjectIds = projectStatelessRepo.getSubProjectsIds(Collections.singletonList(projectId));

		for (Long subProjectId: subProjectIds) {
			transferManager(subProjectId, leadId, organizationId);
		}
	}
}
