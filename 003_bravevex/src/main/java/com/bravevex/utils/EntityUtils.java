/*
 * Converts model entities into key/value maps through EntityMap.toMap, and indexes, reorders or
 * filters those maps and entity lists by their ids. Other helpers collect comments per entity from
 * link and comment DAOs, render comments as export text, pick a requirement status from test
 * status rules, and shape project and project-user maps for views.
 */
package com.bravevex.utils;

import com.bravevex.EntityMap;
import com.bravevex.dao.CommentDao;
import com.bravevex.dao.EntityLinkDao;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.ArtifactStatus;
import com.bravevex.rmsis.model.Comment;
import com.bravevex.rmsis.model.Project;
import com.bravevex.rmsis.model.ProjectUser;
import com.bravevex.rmsis.model.RequirementStatus;
import com.bravevex.rmsis.model.Role;
import com.bravevex.rmsis.model.base.BaseEntityImpl;
import com.bravevex.rmsis.model.base.ExternalEntityImpl;
import com.bravevex.rmsis.model.enums.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityUtils {
	
	private EntityUtils(){
		
	}

	/**
	 * Skips null elements and keeps iteration order; a null collection gives an empty list.
	 */
	public static List<Map<String, Object>> getDomainHashMap(Collection<? extends EntityMap> objs){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		if(objs != null){
			for(EntityMap tam : objs){
				if(tam != null){
					list.add(tam.toMap());
				}
			}
			return list;
		}
		else{
			return list;
		}
	}
	
	/**
	 * Copies the oldKey value under newKey as well, keeping oldKey. It also records that value, as
	 * a string, mapped to the entity's "id" in the caller's hash, where entities sharing a value
	 * overwrite each other. hash must be non-null whenever objs holds a non-null element.
	 */
	public static List<Map<String, Object>> getReMappedDomainHashMap(Collection<? extends EntityMap> objs, String oldKey, String newKey, Map<String, Long> hash){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		if(objs != null){
			for(EntityMap tam : objs){
				if(tam != null){
					Map<String, Object> map = tam.toMap();
					map.put(newKey, map.get(oldKey));
					list.add(map);
					hash.put(DataUtils.getString(map.get(oldKey)), DataUtils.getLong(map.get("id")));
				}
			}
			return list;
		}
		else{
			return list;
		}
	}

	/**
	 * Returns maps in the order of ids, skipping unknown ids and repeating repeated ones: ids [5,
	 * 9, 5] with only 5 indexed give map 5 twice.
	 */
	public static List<Map<String, Object>> getDomainHashMap(List<Long> ids, Map<Long, Map<String, Object>> idDomainHashMap){
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		if(ids==null || idDomainHashMap==null)return result;
		for(Long id : ids){
			if(idDomainHashMap.get(id)!=null){
				result.add(idDomainHashMap.get(id));
			}
		}
		return result;
	}
	
	/**
	 * Keys by the "id" entry; a later entity with the same id replaces an earlier one.
	 */
	public static Map<Long, Map<String, Object>> getIdDomainHashMap(Collection<? extends EntityMap> objs){
		Map<Long, Map<String, Object>> map = new HashMap<Long, Map<String, Object>>();
		
		if(objs != null){
			for(EntityMap tam : objs){
				if(tam != null){
					Map<String, Object> objMap = tam.toMap();
					Long id = DataUtils.getLong(objMap.get("id"));
					map.put(id, objMap);
				}
			}
			return map;
		}
		else{
			return map;
		}
	}

	public static List<Long> getDomainIdList(Collection<? extends BaseEntityImpl> objs){
		List<Long> list = new ArrayList<Long>();
		
		if(objs != null){
			for(BaseEntityImpl be : objs){
				list.add(be.getId());
			}
			return list;
		}
		else{
			return list;
		}
	}

	public static Long getUniqueIdByUniqueIdString(String projectKey, String unique){
		return getUniqueIdByUniqueIdString(projectKey, unique, "-r");
	}
	
	/**
	 * "42" gives 42. Otherwise, with projectKey "ABC" and smallCode "-r", "ABC-R12" lowercases to
	 * "abc-r12", matches the prefix "abc-r" and gives 12. Text lacking the prefix gives null.
	 * Failures such as a non-numeric remainder or null input are caught by the outer handler and
	 * also give null.
	 */
	public static Long getUniqueIdByUniqueIdString(String projectKey, String unique, String smallCode){
		Long uniqueId = null;
		try{
			try{
				uniqueId=new Long(unique);
				return uniqueId;
			}
			catch(NumberFormatException e){
				String uniqueLower = unique.toLowerCase();
				String projectKeyLower = projectKey.toLowerCase()+smallCode;
				if(uniqueLower.startsWith(projectKeyLower)){
					uniqueId = new Long(uniqueLower.substring(projectKeyLower.length()));
				}

				return uniqueId;
			}
		}
		catch (Exception e) {
			return uniqueId;
		}
	}
	
	public static List<String> getExternalIds(Collection<? extends ExternalEntityImpl> objs){
		List<String> list = new ArrayList<String>();
		
		if(objs != null){
			for(ExternalEntityImpl obj : objs){
				String externalId = obj.getExternalId();
				if(externalId != null){
					list.add(externalId);
				}
			}
			return list;
		}
		else{
			return list;
		}
	}
	
	/**
	 * Unlike the entity overload, every map adds an entry, even one without an externalId.
	 */
	public static List<String> getExternalIds(List<Map<String, Object>> externalObjs){
		List<String> list = new ArrayList<String>();
		
		if(externalObjs != null){
			for(Map<String, Object> externalObj : externalObjs){
				list.add(DataUtils.getString(externalObj.get("externalId")));
			}
			return list;
		}
		else{
			return list;
		}
	}
	
	/**
	 * The link lookup receives allCommentIds, which the comment fetch then loads by, so the two
	 * calls must run in this order. Each requested entity gets a list, empty when unlinked, and
	 * linked ids whose comment was not loaded are dropped. Null or empty ids return before any DAO
	 * call.
	 */
	public static Map<Long, List<Comment>> getEntityIdCommentsMap(String entityType, List<Long> entityIds, EntityLinkDao entityLinkDao, CommentDao commentDao) throws RMsisException{
		Map<Long, List<Comment>> entityIdCMap = new HashMap<Long, List<Comment>>();
		
		if((entityIds==null) || (entityIds.isEmpty())){
			return entityIdCMap;
		}
		
		Set<Long> allCommentIds = new HashSet<Long>();
		Map<Long, List<Long>> map = entityLinkDao.getLinkedEntityIdsMapByEntityIds(entityIds, entityType, "COMMENT", allCommentIds, "linkedEntityId");
		List<Comment> cs = commentDao.getCommentsByIds(allCommentIds);
		Map<Long, Comment> cMap = new HashMap<Long, Comment>();
		for(Comment c:cs) {
			cMap.put(c.getId(), c);
		}
		for(Long entityId:entityIds) {
			List<Long> commentIds = map.get(entityId);
			List<Comment> maplist = new ArrayList<Comment>();
			if(commentIds!=null) {
				for(Long commentId:commentIds) {
					if(cMap.containsKey(commentId)) {
						maplist.add(cMap.get(commentId));
					}
				}
			}
			entityIdCMap.put(entityId, maplist);
		}
		
		return entityIdCMap;
	}
	
	/**
	 * Skips maps whose attr is null. The LinkedHashMap keeps list order, and a repeated key keeps
	 * its first position but holds the later map. Any exception, such as a null list, ends the
	 * loop and returns what was collected so far.
	 */
	public static Map<Long, Map<String, Object>> getAttributeValueMap(String attr, List<Map<String, Object>> list){
		Map<Long, Map<String, Object>> map = new LinkedHashMap<Long, Map<String, Object>>();
	
		try{
			for(Map<String, Object> m : list){
				if(m.get(attr)!=null) {
					map.put(DataUtils.getLong(m.get(attr)), m);
				}
			}
		}
		catch(Exception e){}
	
		return map;
	}
	
	/**
	 * format "REQ-" and str "REQ-7" give "7"; a str without the prefix gives null.
	 */
	public static String getFixFormatString(String format, String str){
		if(str.startsWith(format)){
			return str.substring(format.length());
		}
		return null;
	}
	
	/**
	 * Reorders entities to follow ids, dropping unmatched ids: ids [3, 1] over entities with ids
	 * 1, 2, 3 give [entity 3, entity 1].
	 */
	public static <T extends BaseEntityImpl> List<T> getOrderedEntitiesAsInputIds(List<Long> ids, List<T> baseEntities) {
		List<T> list = new ArrayList<>();
		Map<Long, T> map = new HashMap<>();
		for(T obj:baseEntities) {
			map.put(obj.getId(), obj);
		}
		for(Long id:ids) {
			if(map.get(id)!=null) {
				list.add(map.get(id));
			}
		}
		return list;
	}
	
	/**
	 * Gives "[username] text", or a deletion notice naming the deleting user when the comment is
	 * hidden. The prefix is omitted when no user is set, and a null comment gives "".
	 */
	public static String singleCommentExportedString(Comment comment) {
		String commentStr = "";
		if(comment!=null) {
			if(comment.getUser()!=null) {
				commentStr += "["+comment.getUser().getUsername()+"] ";
			}
			if(!comment.getIsHide()) {
				commentStr += comment.getText();
			}
			else {
				commentStr += "This comment has been deleted by "+comment.getDeletedBy().getUsername();
			}
		}
		return commentStr;
	}
	
	/**
	 * The separator goes only between entries, so three comments joined with " | " give "a | b |
	 * c".
	 */
	public static String multipleCommentExportedString(List<Comment> comments, String separator) {
		String commentsString = "";
		if((comments!=null) && (!comments.isEmpty())) {
			for(int j=0;j<comments.size();j++) {
				if(j>0) {
					commentsString+=separator;
				}
				commentsString+=singleCommentExportedString(comments.get(j));
			}
		}
		return commentsString;
	}

	/**
	 * The first matching rule in list order wins. "ALL" needs every given status in
	 * testStepStatusIds, "ANY" needs at least one, and other anyAll values never match. For
	 * statuses [1, 2], ALL [1, 2, 3] matches, ALL [1] does not, and ANY [2] does. No match, or no
	 * statuses, gives null.
	 */
	public static Long getTargetRequirementStatusId(List<Long> testCaseStatusIds, List<Map<String, Object>> rules) {
		if(!testCaseStatusIds.isEmpty()) {
			for(Map<String, Object> rule:rules) {
				String determiner = DataUtils.getString(rule.get("anyAll"));
				List<Long> statusIds = DataUtils.getListOfLongs(rule.get("testStepStatusIds"));
				Long requirementStatusId = DataUtils.getLong(rule.get("requirementStatusId"));
				if("ALL".equals(determiner)) {
					if(statusIds.containsAll(testCaseStatusIds)) {
						return requirementStatusId;
					}
				}
				else if("ANY".equals(determiner)) {
					for(Long testStepStatusId:testCaseStatusIds) {
						if(statusIds.contains(testStepStatusId)) {
							return requirementStatusId;
						}
					}
				}
			}
			return null;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Projects with a parent id are shown as the first part of their key split on ":", then " ->
	 * ", then their name: key "PARENT:CHILD" with name "Child" gives "PARENT -> Child".
	 */
	public static List<Map<String, Object>> getProjectViewDomainHashMap(Collection<Project> projects){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		if(projects != null){
			for(Project project : projects){
				Map<String, Object> map = project.toMap();
				if(project.getParentId()!=null){
					List<String> keyParts = DataUtils.split(project.getProjectKey(), ":");
					map.put("name", keyParts.get(0)+" -> "+project.getName());
				}
				list.add(map);
			}
			return list;
		}
		else{
			return list;
		}
	}

	/**
	 * Statuses sharing a name keep the last color seen.
	 */
	public static Map<String, Color> getArtifactStatusNameColorMap(List<ArtifactStatus> artifactStatusList) {
		Map<String, Color> colorMap = new HashMap<>();
		for(ArtifactStatus status : artifactStatusList) {
			colorMap.put(status.getName(), status.getColor());
		}
		return colorMap;
	}

	public static Map<String, Color> getRequirementStatusNameColorMap(List<RequirementStatus> statusList) {
		Map<String, Color> colorMap = new HashMap<>();
		for(RequirementStatus status : statusList) {
			colorMap.put(status.getName(), status.getColor());
		}
		return colorMap;
	}

	/**
	 * Only project users with a user attached are included. Roles named exactly "Manager" are
	 * removed from the roles list and set isManager to true instead; isManager stays false
	 * otherwise.
	 */
	public static List<Map<String, Object>> getProjectUserWithRoles(List<ProjectUser> projectUsers){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		for(ProjectUser projectUserObj:projectUsers) {
			Map<String, Object> projectUser = projectUserObj.toMap();
			if(projectUserObj.getUser() != null){
				projectUser.put("user", projectUserObj.getUser().toMap());
				projectUser.put("isManager", false);
				List<Role> roles = projectUserObj.getRoles();
				List<Role> newRoles = new ArrayList<>();
				for(Role role:roles) {
					if(!role.getName().equals("Manager")) {
						newRoles.add(role);
					}
					else {
						projectUser.put("isManager", true);
					}
				}
				projectUser.put("roles", getDomainHashMap(newRoles));
				list.add(projectUser);
			}
		}
		return list;
	}
}
