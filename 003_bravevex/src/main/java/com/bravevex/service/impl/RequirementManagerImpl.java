/*
 * Service layer for requirements. Most methods pass through to one RequirementDao, but several
 * build on it to produce tree views, filtered id lists and API updates. The hierarchy helpers take
 * the planned requirement ids for a project from getPlannedIdListByProject under an options map.
 * They then order those ids into ParentChild rows with getOrderedParentChildHierarchy and wrap the
 * rows in a WindowProcessor, SelectProcessor or FullWindowProcessor. getWithHierarchy and
 * apiUpdate use the current Hibernate session directly, so they need one to be available. The
 * other managers and the SessionFactory are injected into fields by Spring, while the DAO comes
 * through the constructor.
 */
package com.bravevex.service.impl;

import com.bravevex.dao.RequirementDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.forms.RequirementForm;
import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.selecter.SelectProcessor;
import com.bravevex.rmsis.hierarchy.window.FullWindowProcessor;
import com.bravevex.rmsis.hierarchy.window.WindowProcessor;
import com.bravevex.rmsis.importer.RequirementImporter;
import com.bravevex.rmsis.model.Artifact;
import com.bravevex.rmsis.model.Baseline;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.Requirement;
import com.bravevex.rmsis.util.MultiValueMap;
import com.bravevex.service.OrganizationManager;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.RequirementManager;
import com.bravevex.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;

public class RequirementManagerImpl extends GenericManagerImpl<Requirement, Long> implements RequirementManager {

	/**
	 * Same DAO as the one given to super, held with its RequirementDao type for the
	 * requirement-specific calls.
	 */
	private final RequirementDao requirementDao;

	/**
	 * Injected into a field by Spring, so it stays null if this class is built with new outside
	 * the container; used only by getWithHierarchy and apiUpdate.
	 */
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Used only by apiUpdate.
	 */
	@Autowired
	private OrganizationManager organizationManager;

	/**
	 * Used only by createRequirement, to load the Project when it has to find the last row of the
	 * hierarchy.
	 */
	@Autowired
	private ProjectManager projectManager;

	public RequirementManagerImpl(RequirementDao requirementDao) {
		super(requirementDao);
		this.requirementDao = requirementDao;
	}

	/**
	 * Returns the planned requirement ids for the project by passing a fresh empty map as the
	 * filter.
	 */
	public List<Long> getByProject(Project project) throws Exception {
		return requirementDao.getPlannedIdListByProject(project, new HashMap());
	}

	public List<Requirement> get(Collection<Long> ids) {
		return requirementDao.get(ids);
	}

	/**
	 * Two DAO steps: first the planned ids that match filter are fetched, then that id list is
	 * passed to getOrderedRequirementHierarchy, whose result is returned as is.
	 */
	public List<Requirement> getPlannedOrderedRequirementListByProject(Project project, Map filter) throws Exception {
		return requirementDao.getOrderedRequirementHierarchy(requirementDao.getPlannedIdListByProject(project, filter));
	}

	/**
	 * justText is a boxed Boolean forwarded unchanged, so null reaches the DAO.
	 */
	public List<Requirement> getUnPlannedRequirementListByProject(Project project, Map filter, Boolean justText) throws Exception {
		return requirementDao.getUnPlannedRequirementListByProject(project, filter, justText);
	}

	public Integer getUnPlannedRequirementsCountByProject(Project project, Map filter) throws Exception {
		return requirementDao.getUnPlannedRequirementsCountByProject(project, filter);
	}

	public List<Requirement> getDependencies(Long requirementId) throws RMsisException {
		return requirementDao.getDependencies(requirementId);
	}

	public List<Requirement> getDependents(Long requirementId) {
		return requirementDao.getDependents(requirementId);
	}

	public Long getProjectIdByRequirementId(Long requirementId) throws RMsisException {
		return requirementDao.getProjectIdByRequirementId(requirementId);
	}

	public Requirement save(Requirement r, Integer userId) {
		return requirementDao.save(r, userId);
	}

	public void saveOrUpdateAll(List<Requirement> list) {
		requirementDao.saveOrUpdateAll(list);
	}

	public Integer getArtifactCountByRequirementId(Long requirementId, Map filter) throws RMsisException {
		return requirementDao.getArtifactCountByRequirementId(requirementId, filter);
	}

	public List<Artifact> getArtifactsByRequirementId(Long requirementId, Map searchMap) throws RMsisException {
		return requirementDao.getArtifactsByRequirementId(requirementId, searchMap);
	}

	public List<Long> getArtifactIdsByRequirementId(Long requirementId, Map searchMap) throws RMsisException {
		return requirementDao.getArtifactIdsByRequirementId(requirementId, searchMap);
	}

	public Boolean hasAnyRequirement() {
		return requirementDao.hasAnyRequirement();
	}

	public Requirement createRequirement(Long projectId, String name, String description, Long userId, Boolean inFolder, Integer appendAt) throws RMsisException {
		return requirementDao.createRequirement(projectId, name, description, userId, inFolder, appendAt);
	}

	/**
	 * Unwraps the Project to its id, so a null project throws NullPointerException here before the
	 * DAO is reached.
	 */
	public Map pasteRequirements(Project project, List<Long> ids, Long prevRequirementId, Integer level) throws Exception {
		return requirementDao.pasteRequirements(project.getId(), ids, prevRequirementId, level);
	}

	public Requirement moveRequirement(Long projectId, Project destProject, Long requirementId, String newPath, Long newParentId, Long userId, Integer newVersion, Map filter) throws Exception {
		return requirementDao.moveRequirement(projectId, destProject, requirementId, newPath, newParentId, userId, newVersion, filter);
	}

	public Requirement updateRequirementAttributeIfNotNull(Long attrId, String newPath, String key, Long typeId, Long priorityId, Long statusId, Long projectId, Long userId, Long newVersion, boolean isScope, Long weightage, Map filter) throws RMsisException {
		return requirementDao.updateRequirementAttributeIfNotNull(attrId, newPath, key, typeId, priorityId, statusId, projectId, userId, newVersion, isScope, weightage, filter);
	}

	public Requirement updateRequirementEffort(Long reqId, Long projId, Long userId, Double estimate, Double remaining, Double actual, Double weightage, Map filter, Long newVersion) throws RMsisException {
		return requirementDao.updateRequirementEffort(reqId, projId, userId, estimate, remaining, actual, weightage, filter, newVersion);
	}

	/**
	 * force and filter are forwarded as given; this method adds no checks before the DAO deletes.
	 */
	public void deleteRequirements(Long projectId, Long userId, List<Long> ids, boolean force, Map filter) throws RMsisException {
		requirementDao.deleteRequirements(projectId, userId, ids, force, filter);
	}

	public Requirement addDependencyToRequirement(Long requirementId, Long dependencyId, Map<String, Object> filter) throws RMsisException {
		return requirementDao.addDependencyToRequirement(requirementId, dependencyId, filter);
	}

	public Requirement removeDependencyFromRequirement(Long requirementId, Long dependencyId, Map<String, Object> filter) throws RMsisException {
		return requirementDao.removeDependencyFromRequirement(requirementId, dependencyId, filter);
	}

	public Requirement addDependentToRequirement(Long requirementId, Long dependentId, Map<String, Object> filter) throws RMsisException {
		return requirementDao.addDependentToRequirement(requirementId, dependentId, filter);
	}

	public Requirement removeDependentFromRequirement(Long requirementId, Long dependentId, Map<String, Object> filter) throws RMsisException {
		return requirementDao.removeDependentFromRequirement(requirementId, dependentId, filter);
	}

	public Map<String, Collection> getRequirementDependencyCheck(Long projectId, Set<Long> requirementIds) throws RMsisException {
		return requirementDao.getRequirementDependencyCheck(projectId, requirementIds);
	}

	public Map<String, Collection> getRequirementDependentCheck(Long projectId, Set<Long> requirementIds) throws RMsisException {
		return requirementDao.getRequirementDependentCheck(projectId, requirementIds);
	}

	public Integer getRequirementsCount() {
		return requirementDao.getRequirementsCount();
	}

	public List<Map> getRequirementsHashMap(Long projectId, Long userId, Long requirementId, List<Requirement> l, boolean ignoreRevisions, boolean includeDocumentChildren) throws RMsisException {
		return requirementDao.getRequirementsHashMap(projectId, userId, requirementId, l, ignoreRevisions, includeDocumentChildren);
	}

	public Map getRequirementHashMap(Long projectId, Requirement requirement, Long requirementId) throws RMsisException {
		return requirementDao.getRequirementHashMap(projectId, requirement, requirementId);
	}

	public List<Map> getUnplannedRequirementsHashMap(Long projectId, Long userId, Long requirementId, List<Requirement> l, Boolean justRequired) throws RMsisException {
		return requirementDao.getUnplannedRequirementsHashMap(projectId, userId, requirementId, l, justRequired);
	}

	public boolean hasAnyRequirementByReleaseId(Long releaseId) throws RMsisException {
		return requirementDao.hasAnyRequirementByReleaseId(releaseId);
	}

	public Requirement submitRequirementForm(Long pid, HttpServletRequest request, RequirementForm requirementForm, Requirement requirementBefore, MultipartFile file) throws Exception {
		return requirementDao.submitRequirementForm(pid, request, requirementForm, requirementBefore, file);
	}

	public void markForBaseline(Long projectId, List<Long> requirementIds, Boolean handleFirstLevelChildren, Map filter) throws RMsisException {
		requirementDao.markForBaseline(projectId, requirementIds, handleFirstLevelChildren, filter);
	}

	public void unmarkFromBaseline(Long projectId, List<Long> requirementIds, Boolean handleFirstLevelChildren, Map filter) throws RMsisException {
		requirementDao.unmarkFromBaseline(projectId, requirementIds, handleFirstLevelChildren, filter);
	}

	public Baseline createBaseline(Long projectId, List<Long> requirementIds, String name, String description, Map filter) throws RMsisException {
		return requirementDao.createBaseline(projectId, requirementIds, name, description, filter);
	}

	public Requirement saveCategoryAndUpdateRequirement(Long projectId, Long releaseId, String category, Map filter) throws RMsisException {
		return requirementDao.saveCategoryAndUpdateRequirement(projectId, releaseId, category, filter);
	}

	public Requirement addCategoryToRequirement(Long requirementId, Long categoryId, Long removeExisting, Map filter) throws RMsisException {
		return requirementDao.addCategoryToRequirement(requirementId, categoryId, removeExisting, filter);
	}

	public Requirement removeCategoryFromRequirement(Long requirementId, Long categoryId, Long removeExisting, Map filter) throws RMsisException {
		return requirementDao.removeCategoryFromRequirement(requirementId, categoryId, removeExisting, filter);
	}

	public List<Map> getCopyRequirementsPreview(Long projectId, List<Long> requirementIds, Map filter) throws RMsisException {
		return requirementDao.getCopyRequirementsPreview(projectId, requirementIds, filter);
	}

	public List<Requirement> copyRequirementsToProject(Long projectId, List<Long> requirementIds, Long destProjectId, Boolean copyDependencies, Boolean copyAssociations, Boolean copyVerifications, Boolean copyComments) throws RMsisException {
		return requirementDao.copyRequirementsToProject(projectId, requirementIds, destProjectId, copyDependencies, copyAssociations, copyVerifications, copyComments);
	}

	public List<Requirement> duplicateRequirements(Long projectId, List<Long> requirementIds, Boolean copyTestCases, Map filter, Boolean copyDependencies, Boolean copyAssociations, Boolean copyComments, Boolean copyAttachments, Boolean copyCoverity, Boolean copyJIRA, Boolean copyCollabNetDocuments) throws RMsisException {
		return requirementDao.duplicateRequirements(projectId, requirementIds, copyTestCases, filter, copyDependencies, copyAssociations, copyComments, copyAttachments, copyCoverity, copyJIRA, copyCollabNetDocuments);
	}

	public List<Map> getBaselinePreview(Long projectId, List<Long> requirementIds, Map filter) throws RMsisException {
		return requirementDao.getBaselinePreview(projectId, requirementIds, filter);
	}

	public Map getUnplannedRequirementHashMap(Long projectId, Requirement requirement, Long requirementId) throws RMsisException {
		return requirementDao.getUnplannedRequirementHashMap(projectId, requirement, requirementId);
	}

	public List<Map> getIdVersionMapByUniqueId(Long uniqueId, Long projectId) throws RMsisException {
		return requirementDao.getIdVersionMapByUniqueId(uniqueId, projectId);
	}

	public Map<Long, List<Map>> getArtifactIdRequirementsMapByArtifactIds(List<Long> artifactIds) throws RMsisException {
		return requirementDao.getArtifactIdRequirementsMapByArtifactIds(artifactIds);
	}

	public void createVersions(Long projectId, List<Long> requirementIds, String version, Boolean handleFirstLevelChildren, Map filter, Boolean copyDocuments, Boolean copyArtifacts, Boolean copyDependencies, Boolean copyComments, Boolean copyAttachments, Boolean copyTestCases, Boolean copyCoverity) throws RMsisException {
		requirementDao.createVersions(projectId, requirementIds, version, handleFirstLevelChildren, filter, copyDocuments, copyArtifacts, copyDependencies, copyComments, copyAttachments, copyTestCases, copyCoverity);
	}

	public void commitVersions(Long projectId, List<Long> requirementIds, Boolean handleFirstLevelChildren, Map filter) throws RMsisException {
		requirementDao.commitVersions(projectId, requirementIds, handleFirstLevelChildren, filter);
	}

	public Requirement getByRequirementId(Long requirementId, boolean includeDocumentChildren) throws RMsisException {
		return requirementDao.getByRequirementId(requirementId, includeDocumentChildren);
	}

	public List<Requirement> getParents(Long projectId, Long requirementId) throws RMsisException {
		return requirementDao.getParents(requirementId);
	}

	public boolean isParent(Long requirementId) throws RMsisException {
		return requirementDao.isParent(requirementId);
	}

	public void uncommitVersions(Long projectId, List<Long> requirementIds, Boolean handleFirstLevelChildren, Map filter) throws RMsisException {
		requirementDao.uncommitVersions(projectId, requirementIds, handleFirstLevelChildren, filter);
	}

	public List<Long> getBaselineRequirementsParentIds(Long baselineId) throws RMsisException {
		return requirementDao.getBaselineRequirementsParentIds(baselineId);
	}

	public Requirement createRequirementAndLinkToPage(Long projectId, Long userId, String title, String url, Long appendAt) throws RMsisException {
		return requirementDao.createRequirementAndLinkToPage(projectId, userId, title, url, appendAt);
	}

	public List<Requirement> getRequirementList(boolean includeDocumentChildren, Map filter) throws RMsisException {
		return requirementDao.getRequirementList(includeDocumentChildren, filter);
	}

	public void importMap(RequirementImporter importer) throws RMsisException {
		requirementDao.importMap(importer);
	}

	/**
	 * The two-argument form calls the DAO's own two-argument overload rather than supplying a
	 * value for includeDocumentChildren here.
	 */
	public List<Requirement> getByUniqueIds(Long pId, Collection<Long> uniqueIds) {
		return requirementDao.getByUniqueIds(pId, uniqueIds);
	}

	public List<Requirement> getByUniqueIds(Long pId, Collection<Long> uniqueIds, boolean includeDocumentChildren) {
		return requirementDao.getByUniqueIds(pId, uniqueIds, includeDocumentChildren);
	}

	/**
	 * Loads all ids in one batch and filters them in memory. A requirement is kept only if its
	 * remove flag is not TRUE, it belongs to pId (any project when pId is null), and, when
	 * latestVersionOnly is set, its isLatest flag is TRUE. Example: ids [9, 4, 7] where 7 has
	 * remove=TRUE, with pId null and latestVersionOnly false, gives [4, 9].
	 */
	public List<Requirement> getByRequirementIds(Long pId, List<Long> ids, boolean latestVersionOnly, boolean withEffort) {
		List<Requirement> requirements = new ArrayList<Requirement>();
		for (Requirement requirement : requirementDao.get(ids)) {
			// Boolean.TRUE.equals treats a null flag as false: a null remove keeps the row, and a
			// null isLatest drops it when latestVersionOnly is true.
			if (!Boolean.TRUE.equals(requirement.getRemove()) && (pId == null || pId.equals(requirement.getProjectId()))
					&& (!latestVersionOnly || Boolean.TRUE.equals(requirement.getIsLatest()))) {
				requirements.add(requirement);
			}
		}
		// Sorts by id ascending, so the output order never depends on the order of ids or of the
		// DAO's list; every id must be non-null, or compareTo throws.
		requirements.sort((a, b) -> a.getId().compareTo(b.getId()));
		return requirements;
	}

	public List<Requirement> bulkOperation(Long userId, Long projectId, List<Long> ids, String operation, Long newId, List<Long> recordsStartingFrom, List<Long> selectedIds, List<Long> unselectedIds, boolean handleFirstLevelChildren, Boolean isUpdateOperation, Map filter) throws RMsisException {
		return requirementDao.bulkOperation(userId, projectId, ids, operation, newId, recordsStartingFrom, selectedIds, unselectedIds, handleFirstLevelChildren, isUpdateOperation, filter);
	}

	public MultiValueMap<Long, Long> getRequirementDependenciesMapByRequirementIds(Collection<Long> requirementIds, Set<Long> validDependencies) {
		return requirementDao.getRequirementDependenciesMapByRequirementIds(requirementIds, validDependencies);
	}

	public MultiValueMap<Long, Long> getRequirementDependentsMapByRequirementIds(Collection<Long> requirementIds, Set<Long> validDependents) {
		return requirementDao.getRequirementDependentsMapByRequirementIds(requirementIds, validDependents);
	}

	public Requirement updateRequirementTimestamp(Long projectId, Requirement requirement, Map filter) throws RMsisException {
		return requirementDao.updateRequirementTimestamp(projectId, requirement, filter);
	}

	public Requirement addVote(Long requirementId, Long userId) throws RMsisException {
		return requirementDao.addVote(requirementId, userId);
	}

	public Requirement removeVote(Long requirementId, Long userId) throws RMsisException {
		return requirementDao.removeVote(requirementId, userId);
	}

	public List<Requirement> getRequirementWithNullWeitageEntities() {
		return requirementDao.getRequirementWithNullWeitageEntities();
	}

	public Requirement getByKeyAndVersion(String uniqueId, Integer version) {
		return requirementDao.getByKeyAndVersion(uniqueId, version);
	}

	public Requirement getByKeyAlias(Long projectId, String uniqueId) {
		return requirementDao.getByKeyAlias(projectId, uniqueId);
	}

	public List<Requirement> getByKeyAliases(Long projectId, Collection<String> uniqueIds) {
		return requirementDao.getByKeyAliases(projectId, uniqueIds);
	}

	/**
	 * Builds the ordered parent-child rows for the filtered planned requirements and hands them,
	 * with the paging and expand/collapse state, to WindowProcessor, where all the windowing
	 * happens.
	 */
	public WindowProcessor getWindowProcessor(Project project, Map<String, Object> options, Integer offset, Integer rowPerPage, Boolean isAllExpanded, Set<Long> expanded, Set<Long> collapsed, Long pageWithId) throws Exception {
		return new WindowProcessor(getParentChildren(project, options), offset, rowPerPage, isAllExpanded, expanded, collapsed, pageWithId);
	}

	/**
	 * Loads by primary key through a Criteria query that fetches requirementHierarchy with a join,
	 * so that association comes back with the entity; returns null rather than throwing when no
	 * row matches.
	 */
	public Requirement getWithHierarchy(Long id) {
		List<Requirement> requirements = sessionFactory.getCurrentSession().createCriteria(Requirement.class)
				.setFetchMode("requirementHierarchy", FetchMode.JOIN).add(Restrictions.idEq(id)).list();
		return requirements.isEmpty() ? null : requirements.get(0);
	}

	/**
	 * Uses the same rows as getWindowProcessor, but passes the selection state to SelectProcessor
	 * instead of paging state.
	 */
	public SelectProcessor getSelectProcessor(Project project, Map<String, Object> options, Boolean isAllSelected, Set<Long> selected, Set<Long> unselected, Boolean isLeafOperation) throws Exception {
		return new SelectProcessor(getParentChildren(project, options), isAllSelected, selected, unselected, isLeafOperation);
	}

	/**
	 * Starts from getChildrenIds(requirementId) and keeps only the ids that are also in the
	 * project's planned ids under options, in the order the children came. Example: children [3,
	 * 5, 8] and planned [1, 5, 8, 9] give [5, 8]. retainAll changes the list the DAO returned, so
	 * that list must be modifiable.
	 */
	public List<Long> getChildrenIdsBasedOnFilter(Project project, Map<String, Object> options, Long requirementId) throws Exception {
		List<Long> ids = requirementDao.getChildrenIds(requirementId);
		ids.retainAll(requirementDao.getPlannedIdListByProject(project, options));
		return ids;
	}

	public List<Requirement> getByUniqueIdsStateless(Long projectId, Set<Long> uniqueIds) {
		return requirementDao.getByUniqueIdsStateless(projectId, uniqueIds);
	}

	public FullWindowProcessor getFullWindowProcessor(Project project, Map<String, Object> options) throws Exception {
		return new FullWindowProcessor(getParentChildren(project, options));
	}

	/**
	 * Copies windowRootUniqueIds so the caller's list is left alone, then appends getChildrenIds
	 * for those roots. A second copy is passed to that call, so the DAO reads a snapshot rather
	 * than the list being extended. Finally the ordered hierarchy is built for the roots plus
	 * their children. A root that is also a child of another root appears twice in ids, and
	 * getOrderedParentChildHierarchy receives both copies.
	 */
	public FullWindowProcessor getFullWindowProcessor(Project project, List<Long> windowRootUniqueIds) throws Exception {
		List<Long> ids = new ArrayList<Long>(windowRootUniqueIds);
		ids.addAll(requirementDao.getChildrenIds(new ArrayList<Long>(ids)));
		return new FullWindowProcessor(requirementDao.getOrderedParentChildHierarchy(ids));
	}

	public void indentRequirementsStateless(Long projectId, List<Long> uniqueIds, Map<String, Object> options) throws RMsisException {
		requirementDao.indentRequirementsStateless(projectId, uniqueIds, options);
	}

	public void outdentRequirementsStateless(Long projectId, List<Long> uniqueIds, Map<String, Object> options) throws RMsisException {
		requirementDao.outdentRequirementsStateless(projectId, uniqueIds, options);
	}

	/**
	 * Wraps the single id in a one-element immutable list to reuse the batch getImmediateChildren
	 * query.
	 */
	public List<Requirement> getFirstLevelChildren(Long id) throws RMsisException {
		return requirementDao.getImmediateChildren(Collections.singletonList(id));
	}

	/**
	 * Uses the batch getImmediateParents with one id; returns null when nothing comes back, and
	 * only the first element if there are several.
	 */
	public Requirement getParent(Long requirementId) throws RMsisException {
		List<Requirement> parents = requirementDao.getImmediateParents(Collections.singletonList(requirementId));
		return parents.isEmpty() ? null : parents.get(0);
	}

	public List<String> getKeysLike(String key, Integer limit) {
		return requirementDao.getKeysLike(key, limit);
	}

	public List<Requirement> getAllVersionsByUniqueId(Long uniqueId, Long projectId) {
		return requirementDao.getAllVersionsByUniqueId(uniqueId, projectId);
	}

	public List<Requirement> getByKeyAliasesForProjects(Collection<Long> projectIds, Collection<String> uniqueIds) {
		return requirementDao.getByKeyAliasesForProjects(projectIds, uniqueIds);
	}

	/**
	 * Single-root form of the list overload: the requirement id followed by
	 * getChildrenIds(requirementId), then the ordered hierarchy for all of them.
	 */
	public FullWindowProcessor getProcessorForId(Long requirementId) throws RMsisException {
		List<Long> ids = new ArrayList<Long>();
		ids.add(requirementId);
		ids.addAll(requirementDao.getChildrenIds(requirementId));
		return new FullWindowProcessor(requirementDao.getOrderedParentChildHierarchy(ids));
	}

	public List<Requirement> getNewVersionByExternalIds(Long projectId, Collection<String> externalIds) {
		return requirementDao.getNewVersionByExternalIds(projectId, externalIds);
	}

	public Requirement getRequirementByUniqueId(Long uniqueId, Long projectId) throws RMsisException {
		return requirementDao.getRequirementByUniqueId(uniqueId, projectId);
	}

	public List<Long> getDependencyIds(Long requirementId) {
		return requirementDao.getDependencyIds(requirementId);
	}

	public List<Long> getDependentIds(Long requirementId) {
		return requirementDao.getDependentIds(requirementId);
	}

	public void linkToBaseline(Long baseline, Baseline blPropertiesToCopy, List<Long> requirementIds, Boolean handleFirstLevelChildren, Map<String, Object> options) throws RMsisException {
		requirementDao.linkToBaseline(baseline, blPropertiesToCopy, requirementIds, handleFirstLevelChildren, options);
	}

	public void removeFromBaseline(Long baseline, Baseline blPropertiesToCopy, List<Long> requirementIds, Boolean handleFirstLevelChildren, Map<String, Object> options) throws RMsisException {
		requirementDao.removeFromBaseline(baseline, blPropertiesToCopy, requirementIds, handleFirstLevelChildren, options);
	}

	/**
	 * Used by getWindowProcessor, getSelectProcessor, the options overload of
	 * getFullWindowProcessor and createRequirement. The options map is both the filter for the
	 * planned ids and the only input besides the project.
	 */
	private List<ParentChild> getParentChildren(Project project, Map<String, Object> options) throws RMsisException {
		return requirementDao.getOrderedParentChildHierarchy(requirementDao.getPlannedIdListByProject(project, options));
	}

	/**
	 * Public form of the planned-id query that the hierarchy helpers above build on, taking the
	 * same options map.
	 */
	public List<Long> getPlannedIdsByFilterMap(Project project, Map<String, Object> filterMap) throws RMsisException {
		return requirementDao.getPlannedIdListByProject(project, filterMap);
	}

	/**
	 * Looks for an anchor only when appendAtEnd is true, prevRequirementId is null and isPlanned
	 * is TRUE; a null isPlanned counts as false. In that case it builds the ordered hierarchy for
	 * the project with an empty options map and uses the id of the last row. Example: rows [10,
	 * 11, 12] give prevRequirementId 12. An empty project leaves it null, and an explicit
	 * prevRequirementId is always kept. appendAtEnd itself is not forwarded.
	 */
	public Requirement createRequirement(Long projectId, String text, String description, Long prevRequirementId, Boolean isPlanned, Integer level, boolean appendAtEnd) throws RMsisException {
		if (appendAtEnd && prevRequirementId == null && Boolean.TRUE.equals(isPlanned)) {
			List<ParentChild> parentChildren = getParentChildren(projectManager.get(projectId), new HashMap<String, Object>());
			if (!parentChildren.isEmpty()) {
				prevRequirementId = parentChildren.get(parentChildren.size() - 1).getId();
			}
		}
		return requirementDao.createRequirement(projectId, text, description, prevRequirementId, isPlanned, level);
	}

	/**
	 * Applies a partial update from a data map in up to three stages: attributes, then effort,
	 * then categories. Each stage's returned Requirement replaces the previous one, and the next
	 * stage reads getProjectId from it, so a null return from a stage fails at the next one.
	 * Values are read from the string keys below through DataUtils converters.
	 */
	public Requirement apiUpdate(Long id, Map<String, Object> data) throws RMsisException {
		// Created empty here and passed to every DAO call below as its map argument.
		Map<String, Object> result = new HashMap<String, Object>();
		Requirement requirement = requirementDao.updateRequirementAttributeIfNotNull(id, DataUtils.getString(data.get("summary")),
				DataUtils.getString(data.get("description")), DataUtils.getLong(data.get("technicalRisk")), DataUtils.getLong(data.get("priority")),
				DataUtils.getLong(data.get("criticality")), DataUtils.getLong(data.get("feasibility")), DataUtils.getLong(data.get("requirementStatus")),
				null, false, DataUtils.getLong(data.get("assignee")), result);
		Double effort = DataUtils.getDouble(data.get("effort"), null);
		Double actualEffort = DataUtils.getDouble(data.get("actualEffort"), null);
		Double size = DataUtils.getDouble(data.get("size"), null);
		// Skipped when all three values are null, so an update with only attribute keys makes no
		// effort call; when any one is set, the others are forwarded as null.
		if (effort != null || actualEffort != null || size != null) {
			requirement = requirementDao.updateRequirementEffort(organizationManager.getOrganization().getId(), requirement.getProjectId(), id,
					effort, actualEffort, null, size, result, null);
		}
		// When categoryMap is missing, both loops are skipped. A missing add or remove list is
		// treated as empty. All additions run before any removal, so an id present in both lists
		// is added and then removed.
		Map<String, Object> categoryMap = DataUtils.getMap(data.get("categoryMap"));
		if (categoryMap != null) {
			List<Long> added = DataUtils.getListOfLongs(categoryMap.get("add"));
			List<Long> removed = DataUtils.getListOfLongs(categoryMap.get("remove"));
			// requirement is reassigned on each pass, so every call reads getProjectId from the
			// most recently returned object.
			for (Long categoryId : added != null ? added : Collections.<Long>emptyList()) {
				requirement = requirementDao.addCategoryToRequirement(requirement.getProjectId(), id, categoryId, result);
			}
			for (Long categoryId : removed != null ? removed : Collections.<Long>emptyList()) {
				requirement = requirementDao.removeCategoryFromRequirement(requirement.getProjectId(), id, categoryId, result);
			}
		}
		// the changed ids' associations (priority, status …) as the API answers them
		sessionFactory.getCurrentSession().flush();
		// Flushing first writes the pending changes of all three stages to the database; refresh
		// then reloads the entity from it. Refreshing before the flush would overwrite unflushed
		// in-memory changes with the old row.
		sessionFactory.getCurrentSession().refresh(requirement);
		return requirement;
	}
}
