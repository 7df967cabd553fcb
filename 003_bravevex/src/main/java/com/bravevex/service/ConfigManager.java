/*
 * Declares the service contract for Config records with Long ids. Settings are addressed by their
 * String name: they can be created, looked up and read back, either as the entity or as the raw
 * value. Typed accessors return individual settings as booleans, strings, units, a char or ids. A
 * group of migration routines takes collaborating managers and a JiraSync as arguments and
 * declares checked exceptions, so callers must handle RMsisException or Exception around them.
 */
package com.bravevex.service;

import com.bravevex.exception.RMsisException;
import com.bravevex.jira.sync.JiraSync;
import com.bravevex.rmsis.TimeTracking;
import com.bravevex.rmsis.model.Config;

import java.util.Map;

import com.bravevex.service.GenericManager;

public interface ConfigManager extends GenericManager<Config, Long> {
    /**
     * create, createIfNotExists and updateIfNotExists take the same name, value and description
     * triple and each returns a Config, so callers can switch between them without reshaping
     * arguments.
     */
    Config create(String name, String value, String description);
    
    Config createIfNotExists(String name, String value, String description);
    
    Config updateIfNotExists(String name, String value, String description);
    
    Config getByName(String name);
    
    String getValueByName(String name);

    /**
     * Returns a boxed Integer, which can hold null, whereas getLastRMsisBuild returns a primitive
     * int that cannot express absence; check for null before unboxing.
     */
    Integer getLastMigratedStepWithoutLicenseCheck();
    
    public String getLastRMsisVersion();
    
    public int getLastRMsisBuild();
    
    boolean isBasicWorkflow(WorkflowManager wm);
    
    boolean isRemoveCRLFFromCSV();
    
    boolean isRetainRichTextOutputInCSV();
    
    boolean isRequirementStateChangeEvents();
    
    boolean isRequirementAttributeChangeEvents();

    boolean isTestCaseStateChangeEvents();
    
    boolean isTestCaseAttributeChangeEvents();
    
    boolean isActiveDefaultNewUser();

    boolean isAutomaticallySyncJiraVersions();

	String getExportedJiraArtifactType();

	String getExportedJiraArtifactPrefix();

	boolean isExportedJiraArtifactsInMultipleProjects();

	String getEffortUnitConstant();

	String getRequirementSizeUnitConstant();

	String getEffortUnit();

	String getRequirementSizeUnit();

	/**
	 * Unlike the boolean and String accessors around it, this one declares RMsisException, so
	 * reading TimeTracking can fail and callers must handle it.
	 */
	TimeTracking getTimeTracking() throws RMsisException;
	
	boolean isEnableBaselineDeletion();

	void executePostgresLicenseMigration() throws Exception;

	void migrateMultipleLinks();

	void migrateNonContainerRequirements();

	void disableContainerWarning();

	/**
	 * Takes four maps keyed by Long ids with String values, one each for descriptions, notes, test
	 * case comments and logs.
	 */
	void migrateRichTextInPDF(Map<Long, String> oldDescriptions,
					   Map<Long, String> oldNotes, Map<Long, String> oldTestCaseComments, Map<Long, String> oldLogs);

	void duplicateArtifactBug() throws RMsisException;

	void migrateData(RequirementManager rm, ArtifactManager am, JiraSync jiraSync) throws Exception;

	void postMigrateData() throws Exception;

	void reSyncAllArtifacts(JiraSync jiraSync) throws Exception;

	/**
	 * Has the same four-map shape as migrateRichTextInPDF, but the fourth map is named for
	 * attachments instead of logs.
	 */
	void updateRichTextContentDueToMigration(Map<Long, String> descriptionsById,
									  Map<Long, String> notesById, Map<Long, String> commentsById, Map<Long, String> attachmentsById);

	Long getDefaultRoleIdForNewUser(Long organizationId);

	/**
	 * The column separator is offered both as a String and, in getCSVColumnSeperatorChar, as a
	 * single char, and the char form can carry only one character.
	 */
	String getCSVColumnSeperator();

	char getCSVColumnSeperatorChar();

	boolean isUncommitRequirementEnabled();

	boolean isUncommitTestCaseEnabled();

	boolean isUncommitTestRunEnabled();

	boolean isDisplayAssigneeFullName();

	Long getFallbackUser();

	boolean isNotAllowLinkToCommittedRequirement();

	boolean isDisableAutoSync();

	boolean isDisableNewProject();

	boolean isDisplayCommentFullName();

	boolean isTestCaseStateAutoCompute();

	boolean isRequirementSummaryRte();

	boolean isTestCaseSearchTestSteps();

	boolean isRTEAllowEquations();
	String getJiraResetSyncCron();
}
