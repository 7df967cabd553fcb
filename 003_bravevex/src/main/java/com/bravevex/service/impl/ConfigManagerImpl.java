/*
 * Serves named application settings, held as Config records with a name, value and description,
 * and runs data-migration steps, handing nearly every call straight to the ConfigDao given at
 * construction. Only three methods do work of their own: getCSVColumnSeperatorChar turns the
 * stored separator into a char, and getFallbackUser and isNotAllowLinkToCommittedRequirement read
 * a raw value by key through getValueByName and convert it with Util. The class keeps no state
 * apart from the DAO reference, so each result is whatever the DAO returns at the time of the
 * call. No method catches anything, so any exception the DAO throws reaches the caller unchanged.
 */
package com.bravevex.service.impl;

import com.bravevex.Util;
import com.bravevex.dao.ConfigDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.constants.SimpleConstants;
import com.bravevex.rmsis.model.Config;
import com.bravevex.service.ArtifactManager;
import com.bravevex.service.ConfigManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.service.WorkflowManager;

import java.util.Map;

public class ConfigManagerImpl extends GenericManagerImpl<Config, Long> implements ConfigManager {

	/**
	 * The same object the constructor hands to GenericManagerImpl, kept here with its ConfigDao
	 * type so the settings and migration methods can be called on it without a cast.
	 */
	private final ConfigDao configDao;

	public ConfigManagerImpl(ConfigDao configDao) {
		super(configDao);
		this.configDao = configDao;
	}

	public Config create(String name, String value, String description) {
		return configDao.create(name, value, description);
	}

	public Config createIfNotExists(String name, String value, String description) {
		return configDao.createIfNotExists(name, value, description);
	}

	public Config updateIfNotExists(String name, String value, String description) {
		return configDao.updateIfNotExists(name, value, description);
	}

	public Config getByName(String name) {
		return configDao.getByName(name);
	}

	public String getValueByName(String name) {
		return configDao.getValueByName(name);
	}

	public Integer getLastMigratedStepWithoutLicenseCheck() {
		return configDao.getLastMigratedStepWithoutLicenseCheck();
	}

	public String getLastRMsisVersion() {
		return configDao.getLastRMsisVersion();
	}

	public int getLastRMsisBuild() {
		return configDao.getLastRMsisBuild();
	}

	/**
	 * The WorkflowManager is taken as an argument and passed on rather than held as a field, so
	 * this manager depends on nothing but its DAO; migrateData and reSyncAllArtifacts receive
	 * their managers and JiraSync the same way.
	 */
	public boolean isBasicWorkflow(WorkflowManager wm) {
		return configDao.isBasicWorkflow(wm);
	}

	public boolean isRemoveCRLFFromCSV() {
		return configDao.isRemoveCRLFFromCSV();
	}

	public boolean isRetainRichTextOutputInCSV() {
		return configDao.isRetainRichTextOutputInCSV();
	}

	public boolean isRequirementStateChangeEvents() {
		return configDao.isRequirementStateChangeEvents();
	}

	public boolean isRequirementAttributeChangeEvents() {
		return configDao.isRequirementAttributeChangeEvents();
	}

	public boolean isTestCaseStateChangeEvents() {
		return configDao.isTestCaseStateChangeEvents();
	}

	public boolean isTestCaseAttributeChangeEvents() {
		return configDao.isTestCaseAttributeChangeEvents();
	}

	public boolean isActiveDefaultNewUser() {
		return configDao.isActiveDefaultNewUser();
	}

	public boolean isAutomaticallySyncJiraVersions() {
		return configDao.isAutomaticallySyncJiraVersions();
	}

	public String getExportedJiraArtifactType() {
		return configDao.getExportedJiraArtifactType();
	}

	public String getExportedJiraArtifactPrefix() {
		return configDao.getExportedJiraArtifactPrefix();
	}

	public boolean isExportedJiraArtifactsInMultipleProjects() {
		return configDao.isExportedJiraArtifactsInMultipleProjects();
	}

	public String getEffortUnitConstant() {
		return configDao.getEffortUnitConstant();
	}

	public String getRequirementSizeUnitConstant() {
		return configDao.getRequirementSizeUnitConstant();
	}

	public String getEffortUnit() {
		return configDao.getEffortUnit();
	}

	public String getRequirementSizeUnit() {
		return configDao.getRequirementSizeUnit();
	}

	public TimeTracking getTimeTracking() throws RMsisException {
		return configDao.getTimeTracking();
	}

	public boolean isEnableBaselineDeletion() {
		return configDao.isEnableBaselineDeletion();
	}

	public void executePostgresLicenseMigration() throws Exception {
		configDao.executePostgresLicenseMigration();
	}

	public void migrateMultipleLinks() {
		configDao.migrateMultipleLinks();
	}

	public void migrateNonContainerRequirements() {
		configDao.migrateNonContainerRequirements();
	}

	public void disableContainerWarning() {
		configDao.disableContainerWarning();
	}

	public void migrateRichTextInPDF(Map<Long, String> oldDescriptions, Map<Long, String> oldNotes, Map<Long, String> oldTestCaseComments, Map<Long, String> oldLogs) {
		configDao.migrateRichTextInPDF(oldDescriptions, oldNotes, oldTestCaseComments, oldLogs);
	}

	public void duplicateArtifactBug() throws RMsisException {
		configDao.duplicateArtifactBug();
	}

	public void migrateData(RequirementManager rm, ArtifactManager am, JiraSync jiraSync) throws Exception {
		configDao.migrateData(rm, am, jiraSync);
	}

	public void postMigrateData() throws Exception {
		configDao.postMigrateData();
	}

	public void reSyncAllArtifacts(JiraSync jiraSync) throws Exception {
		configDao.reSyncAllArtifacts(jiraSync);
	}

	public void updateRichTextContentDueToMigration(Map<Long, String> descriptionsById, Map<Long, String> notesById, Map<Long, String> commentsById, Map<Long, String> attachmentsById) {
		configDao.updateRichTextContentDueToMigration(descriptionsById, notesById, commentsById, attachmentsById);
	}

	public Long getDefaultRoleIdForNewUser(Long organizationId) {
		return configDao.getDefaultRoleIdForNewUser(organizationId);
	}

	public String getCSVColumnSeperator() {
		return configDao.getCSVColumnSeperator();
	}

	/**
	 * Derives the char from the same stored value that getCSVColumnSeperator returns. When that
	 * value equals SimpleConstants.SEMICOLON the result is ';'; for any other value the result is
	 * ','. Null also gives ',' because equals is called on the constant. So a separator stored as,
	 * say, a tab still yields ',' here, even though getCSVColumnSeperator would return the tab.
	 */
	public char getCSVColumnSeperatorChar() {
		return SimpleConstants.SEMICOLON.equals(configDao.getCSVColumnSeperator()) ? ';' : ',';
	}

	public boolean isUncommitRequirementEnabled() {
		return configDao.isUncommitRequirementEnabled();
	}

	public boolean isUncommitTestCaseEnabled() {
		return configDao.isUncommitTestCaseEnabled();
	}

	public boolean isUncommitTestRunEnabled() {
		return configDao.isUncommitTestRunEnabled();
	}

	public boolean isDisplayAssigneeFullName() {
		return configDao.isDisplayAssigneeFullName();
	}

	/**
	 * Reads the raw setting stored under SimpleConstants.FALLBACK_USER and converts it with
	 * Util.getLong in this class, so what an unset or non-numeric value yields is decided by
	 * Util.getLong, not by the DAO.
	 */
	public Long getFallbackUser() {
		return Util.getLong(configDao.getValueByName(SimpleConstants.FALLBACK_USER));
	}

	public boolean isDisableAutoSync() {
		return configDao.isDisableAutoSync();
	}

	public boolean isDisableNewProject() {
		return configDao.isDisableNewProject();
	}

	public boolean isDisplayCommentFullName() {
		return configDao.isDisplayCommentFullName();
	}

	public boolean isTestCaseStateAutoCompute() {
		return configDao.isTestCaseStateAutoCompute();
	}

	public boolean isRequirementSummaryRte() {
		return configDao.isRequirementSummaryRte();
	}

	public boolean isTestCaseSearchTestSteps() {
		return configDao.isTestCaseSearchTestSteps();
	}

	public boolean isRTEAllowEquations() {
		return configDao.isRTEAllowEquations();
	}

	public String getJiraResetSyncCron() {
		return configDao.getJiraResetSyncCron();
	}

	/**
	 * Looks the flag up by a literal key through getValueByName instead of a dedicated DAO method,
	 * then passes false as the second argument to Util.getBoolean. If the stored key is renamed,
	 * this string must change too, since no constant ties them together.
	 */
	public boolean isNotAllowLinkToCommittedRequirement() {
		return Util.getBoolean(configDao.getValueByName("NOT_ALLOW_LINK_TO_COMMITTED_REQUIREMENT"), false);
	}
}
