/*
 * Turns Jira objects (priorities, statuses, projects, versions, issues, issue types and users)
 * into plain maps and lists with fixed string keys, and parses JSON criteria that filter and page
 * issue lists. Several Jira calls whose parameter or return types vary are made by reflection.
 * getUserClass picks the user type so that setReporter and createIssue resolve to the matching
 * method. The installation state is worked out from stored RMsisConfiguration values plus a live
 * status call through RestClient, and getRMsisStatus also writes the RMsis start time back into
 * that configuration. URL helpers build base addresses from request parts and check a candidate
 * internal URL against this server's id.
 */
package com.bravevex.rmsis.plugin.util;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.bravevex.rmsis.plugin.conf.RMsisConfiguration;
import com.bravevex.rmsis.plugin.exception.RMsisPluginException;
import com.bravevex.rmsis.plugin.installation.InstallationState;
import com.bravevex.rmsis.plugin.user.User;
import com.bravevex.rmsis.plugin.user.UserUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.ofbiz.core.entity.GenericValue;

/**
 * Every member is static and the only shared field is the logger, so calls can be made in any
 * order without setup.
 */
public class JiraUtil {

    /**
     * Many methods here log a failure and go on or return a fallback value instead of throwing, so
     * this log is often the only record of what went wrong.
     */
    private static final Logger LOG = Logger.getLogger(JiraUtil.class);

    /**
     * Parses a JSON array with Jackson into a list of maps. If parsing fails for any reason, the
     * error is logged and an empty list is returned, so a caller cannot tell bad input from an
     * empty array.
     */
    public static List<Map> getListFromJson(String json) {
        ObjectMapper mapper = new ObjectMapper();
        List<Map> listMap = new ArrayList<Map>();
        try {
            // The target is the raw List.class, so elements keep whatever types Jackson picks for
            // untyped JSON (JSON objects become maps). Nothing checks that each element really is
            // a map.
            listMap = mapper.readValue(json, List.class);
        } catch (Exception e) {
            LOG.error("Error is reading JSON", e);
        }
        return listMap;
    }

    /**
     * Each priority becomes a map with externalId, name and description, in iteration order. A
     * null collection gives an empty list. Statuses and issue types use the same shape.
     */
    public static List<Map> getPriorityProperties(Collection<Priority> priorities) {
        List<Map> list = new ArrayList<>();
        if (priorities != null) {
            Map<String, String> map;
            for (Priority priority: priorities) {
                map = new HashMap<String, String>();
                map.put("externalId", priority.getId());
                map.put("name", priority.getName());
                map.put("description", priority.getDescription());
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Same shape and null handling as getPriorityProperties, applied to statuses.
     */
    public static List<Map> getStatusProperties(Collection<Status> statuses) {
        List<Map> list = new ArrayList<Map>();
        if (statuses != null) {
            Map<String, String> map;
            for (Status status: statuses) {
                map = new HashMap<String, String>();
                map.put("externalId", status.getId());
                map.put("name", status.getName());
                map.put("description", status.getDescription());
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Builds one map per project in list order through getProjectProperties, passing fullResponse
     * through. A null list gives an empty list.
     */
    public static List<HashMap> getProjectsProperties(List<Project> projects, IssueTypeSchemeManager issueTypeSchemeManager, Boolean fullResponse) {
        List<HashMap> list = new ArrayList<>();
        if (projects != null) {
            for (Project project: projects) {
                list.add(getProjectProperties(project, issueTypeSchemeManager, fullResponse));
            }
        }
        return list;
    }

    /**
     * Always puts id, name and key, and a null project gives an empty map. The lead is added on a
     * best-effort basis. getLead is called by reflection, so this code does not depend on its
     * declared return type. Any failure, including UserUtil.getUser giving back nothing usable, is
     * swallowed silently and leaves the "lead" key absent.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static HashMap getProjectProperties(Project project, IssueTypeSchemeManager issueTypeSchemeManager, Boolean fullResponse) {
        HashMap<String, Object> projectMap = new HashMap<>();
        if (project != null) {
            projectMap.put("id", project.getId());
            projectMap.put("name", project.getName());
            projectMap.put("key", project.getKey());
            try {
                Object lead = invokeMethodWithException(project, "getLead", new Class[] {}, new Object[] {});
                User user = UserUtil.getUser(lead);
                projectMap.put("lead", user.getUserkey());
            } catch(Exception e) {
            }
            // A null fullResponse counts as false. issueTypeSchemeManager is used only in this
            // branch, so a caller asking for the short form may pass null for it. Versions are
            // always converted with their full fields here.
            if (fullResponse != null && fullResponse) {
                projectMap.put("description", project.getDescription());
                projectMap.put("issueTypes", getIssueTypesProperties(issueTypeSchemeManager.getIssueTypesForProject(project)));
                projectMap.put("versions", getVersionsProperties(project.getVersions(), true));
            }
        }
        return projectMap;
    }

    /**
     * One map per version, in iteration order, built by getVersionProperties. Unlike the other
     * list converters, there is no null guard on the collection, so callers must pass a
     * collection, which may be empty.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static List<Map> getVersionsProperties(Collection<Version> versions, boolean fullResponse) {
        List<Map> versionList = new ArrayList<>();
        for (Version version: versions) {
            versionList.add(getVersionProperties(version, fullResponse));
        }
        return versionList;
    }

    /**
     * externalId, name and releaseDate are always present for a non-null version. fullResponse
     * adds description, isReleased and isArchived. For example, a release date one day after the
     * epoch gives releaseDate 86400000.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Map getVersionProperties(Version version, boolean fullResponse) {
        Map<String, Object> vMap = new HashMap<>();
        if (version != null) {
            vMap.put("externalId", version.getId());
            vMap.put("name", version.getName());
            if (version.getReleaseDate() != null) {
                vMap.put("releaseDate", version.getReleaseDate().getTime()); // epoch ms, as RMsis reads it
            } else {
                // Null is stored explicitly so the releaseDate key exists even when no date is
                // set.
                vMap.put("releaseDate", null);
            }
            if (fullResponse) {
                vMap.put("description", version.getDescription());
                vMap.put("isReleased", version.isReleased());
                vMap.put("isArchived", version.isArchived());
            }
        }
        return vMap;
    }

    /**
     * Returns the user keys of those users for whom UserUtil.hasPermission with the value 10 holds
     * on this project. Null entries are skipped. An exception for one user is logged, that user is
     * dropped and the loop goes on. A user who appears twice and passes both times yields the key
     * twice.
     */
    public static List<String> getUsersByProject(Project project, Collection users, PermissionManager permissionManager) {
        List<String> list = new ArrayList<String>();
        if (users != null) {
            for(Object user: users) {
                try {
                    if (null != user) {
                        if (UserUtil.hasPermission(10, project, user, permissionManager)) {
                            User u = UserUtil.getUser(user);
                            if (u != null) {
                                list.add(u.getUserkey());
                            }
                        }
                    }
                } catch(Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
        return list;
    }

    /**
     * criteriaString is a JSON object with optional fromTimestamp, startIndex and maxResults. The
     * timestamp filter runs first, and paging counts only the issues that pass it. Example: five
     * issues all newer than fromTimestamp, with startIndex 1 and maxResults 2, skips the first,
     * adds the second and third, and stops at the fourth. Any exception, such as bad JSON, is
     * logged and null is returned, so null means failure while an empty list means no match.
     */
    public static List<HashMap> getIssuesProperties(List<GenericValue> issues, IssueManager issueManager, String criteriaString) {
        try {
            List<HashMap> list = new ArrayList<HashMap>();
            ObjectMapper mapper = new ObjectMapper();
            HashMap criteria = mapper.readValue(criteriaString, HashMap.class);
            Long fromTimestamp = Util.getLong(criteria.get("fromTimestamp"));
            Integer startIndex = Util.getInteger(criteria.get("startIndex"));
            Integer maxResults = Util.getInteger(criteria.get("maxResults"));
            int j = 0;
            int k = 0;
            for (int i = 0; i < issues.size(); i++) {

                // The "id" field of each GenericValue row is cast to Long, and the issue is
                // reloaded as an Issue object through the manager.
                Issue issue = issueManager.getIssueObject((Long)(issues.get(i).get("id")));

                // Because the test is >=, an issue updated exactly at fromTimestamp is left out.
                // With fromTimestamp 1000, updated 1000 is skipped and updated 1001 is kept.
                if (fromTimestamp != null && fromTimestamp >= issue.getUpdated().getTime()) {
                    continue;
                }

                // With neither paging value set, every issue that passes the filter is added and
                // the counters are never touched.
                if (startIndex == null && maxResults == null) {
                    list.add(getIssueProperties(issue));
                    continue;
                }

                // j counts the filtered issues skipped so far. Once it reaches startIndex, later
                // issues fall through to the page-size check.
                if (startIndex != null && j < startIndex) {
                    j++;
                    continue;
                }

                // Break rather than continue, since every later issue would also be past the end
                // of the page.
                if(maxResults != null && k >= maxResults) {
                    break;
                }

                list.add(getIssueProperties(issue));
                k++;
            }
            return list;
        } catch(Exception e) {
            LOG.error("Error in fetching issues from JIRA ", e);
            return null;
        }
    }

    /**
     * Same filter and paging rules as getIssuesProperties, but the input is Issue objects, each
     * fetched again by id through the manager rather than used directly. Keep the two methods in
     * step so both endpoints page the same way. Failure is again reported as null.
     */
    public static List<HashMap> getIssuesPropertiesV2(List<Issue> issues, IssueManager issueManager, String criteriaString) {
        try {
            List<HashMap> list = new ArrayList<HashMap>();
            ObjectMapper mapper = new ObjectMapper();
            HashMap criteria = mapper.readValue(criteriaString, HashMap.class);
            Long fromTimestamp = Util.getLong(criteria.get("fromTimestamp"));
            Integer startIndex = Util.getInteger(criteria.get("startIndex"));
            Integer maxResults = Util.getInteger(criteria.get("maxResults"));
            int j = 0;
            int k = 0;
            for (int i = 0; i < issues.size(); i++) {

                Issue issue = issueManager.getIssueObject(issues.get(i).getId());

                if (fromTimestamp != null && fromTimestamp >= issue.getUpdated().getTime()) {
                    continue;
                }

                if (startIndex == null && maxResults == null) {
                    list.add(getIssueProperties(issue));
                    continue;
                }

                if (startIndex != null && j < startIndex) {
                    j++;
                    continue;
                }

                if(maxResults != null && k >= maxResults) {
                    break;
                }

                list.add(getIssueProperties(issue));
                k++;
            }
            return list;
        } catch(Exception e) {
            LOG.error("Error in fetching issues from JIRA ", e);
            return null;
        }
    }

    /**
     * Version ids in iteration order. Null or empty input gives an empty list.
     */
    public static List<Long> getVersionIds(Collection<Version> versions) {
        List<Long> ids = new ArrayList<>();
        if (versions != null && !versions.isEmpty()) {
            for (Version version: versions) {
                ids.add(version.getId());
            }
        }
        return ids;
    }

    /** Used to convert Issue object to corresponding issueMap
     */
    public static HashMap getIssueProperties(Issue issue) {
        // issuetypeid, priorityid and statusid are added only when the related object exists, so
        // the key is absent rather than null. reporter, assignee, parentid and the three effort
        // values are always put, even when null. The dates are epoch milliseconds and are left out
        // when unset.
        HashMap<String, Object> issueMap = new HashMap<String, Object>();
        issueMap.put("id", issue.getId());
        issueMap.put("issuekey", issue.getKey());
        IssueType it = issue.getIssueTypeObject();
        if (it != null) {
            issueMap.put("issuetypeid", it.getId());
        }
        Priority priority = issue.getPriorityObject();
        if (priority != null) {
            issueMap.put("priorityid", priority.getId());
        }
        issueMap.put("reporter", issue.getReporterId());
        issueMap.put("assignee", issue.getAssigneeId());
        issueMap.put("summary", issue.getSummary());
        Status status = issue.getStatusObject();
        if (status != null) {
            issueMap.put("statusid", status.getId());
        }
        // There is no null guard here, unlike the type, priority and status lookups, so every
        // issue passed in must have a project.
        issueMap.put("projectid", issue.getProjectObject().getId());
        issueMap.put("parentid", issue.getParentId());
        issueMap.put("estimatedeffort", issue.getOriginalEstimate());
        issueMap.put("remainingeffort", issue.getEstimate());
        issueMap.put("actualeffort", issue.getTimeSpent());
        // Always a list, empty when the issue has no fix versions.
        issueMap.put("fixversionids", getVersionIds(issue.getFixVersions()));
        if (issue.getDueDate() != null) {
            issueMap.put("duedate", issue.getDueDate().getTime());
        }

        if (issue.getCreated() != null) {
            issueMap.put("createdAt", issue.getCreated().getTime());
        }

        if (issue.getUpdated() != null) {
            issueMap.put("updatedAt", issue.getUpdated().getTime());
        }

        return issueMap;
    }


    /** Used to convert collection of IssueType objects to list of issueType maps
     */
    public static List<HashMap> getIssueTypesProperties(Collection<IssueType> issueTypes) {
        // Copies the collection to an array, then converts each issue type in order through
        // getIssueTypeProperties. A null collection gives an empty list.
        List<HashMap> list = new ArrayList<HashMap>();
        if (issueTypes != null) {
            IssueType[] issueTypeArray = issueTypes.toArray(new IssueType[issueTypes.size()]);
            for (IssueType anIssueTypeArray : issueTypeArray) {
                list.add(getIssueTypeProperties(anIssueTypeArray));
            }
        }
        return list;
    }


    /** Used to convert IssueType object to corresponding issueTypeMap
     */
    public static HashMap getIssueTypeProperties(IssueType issueType) {
        // Same externalId, name and description shape as priorities and statuses. issueType must
        // be non-null.
        HashMap<String, String> issueTypeMap = new HashMap<String, String>();
        issueTypeMap.put("externalId", issueType.getId());
        issueTypeMap.put("name", issueType.getName());
        issueTypeMap.put("description", issueType.getDescription());
        return issueTypeMap;
    }


    /** Used for error handling in case service call fails
     */
    public static int handleResponse(Map result) {
        // Returns 0 on success. It returns -1 when there is no "result" entry, or when there are
        // errors but no errorcode. Otherwise it returns the parsed errorcode. Example:
        // {"result":{"hasErrors":true,"errorcode":"42"}} gives 42. hasErrors is read with true as
        // the fallback argument, so only a reply whose hasErrors reads as false counts as success.
        int code = -1;
        if (result != null) {
            LOG.debug("RMsis response handling at JIRA");
            if (result.get("result") != null) {
                // The "result" value must be a HashMap, or the cast throws out of this method.
                HashMap response = (HashMap)result.get("result");
                if (response != null) {
                    boolean hasErrors = Util.getBoolean(response.get("hasErrors"), true);
                    if (!hasErrors) {
                        LOG.debug("RMsis response info : " + response.get("info"));
                        return 0;
                    } else {
                        LOG.debug("RMsis response error at JIRA : " + response.get("error"));
                        if (response.get("errorcode") != null) {
                            LOG.debug("RMsis response error code : " + response.get("errorcode"));
                            // The code is parsed from the errorcode's string form. A non-numeric
                            // value throws NumberFormatException to the caller.
                            code = Integer.parseInt(response.get("errorcode").toString());
                        }
                    }
                }
            }
        }
        return code;
    }

    /**
     * The servlet context attribute under key holds a user key. It is resolved through
     * getUserByKey and wrapped by UserUtil.getUser to read the username. getUserByName is then
     * called by reflection, and its result is returned as a plain Object. The method returns null
     * when key is null, the attribute is missing, or no user is found. Reflection failures surface
     * as RuntimeException through invokeMethod.
     */
    public static Object checkAuthentication(ServletContext context, String key, UserManager userManager) {
        if (key != null) {
            String principal = (String)context.getAttribute(key);
            if (principal != null) {
                User user = UserUtil.getUser(userManager.getUserByKey(principal));
                if (user != null) {
                    String username = user.getUsername();
                    return invokeMethod(userManager, "getUserByName", new Class[] {String.class}, new Object[] {username});
                }
            }
        }
        return null;
    }

    /**
     * Looks up the LISTENER_CREATE constant and the action dispatcher by class name, then calls
     * execute(String, Map) with the listener map. Both classes must be loadable at runtime. Any
     * lookup or invocation error is thrown to the caller.
     */
    @SuppressWarnings("rawtypes")
    public static void registerListener(Map listener) throws Exception {
        Object listenerCreate = getStaticValue("com.atlassian.jira.action.ActionNames", "LISTENER_CREATE");
        Object dispatcher = invokeStaticMethodWithException("com.atlassian.core.ofbiz.CoreFactory", "getActionDispatcher", new Class[] {}, new Object[] {});
        invokeMethodWithException(dispatcher, "execute", new Class[] {String.class, Map.class}, new Object[] {listenerCreate, listener});
    }

    /**
     * Mirror of registerListener that uses the LISTENER_DELETE constant with the same dispatcher
     * call.
     */
    @SuppressWarnings("rawtypes")
    public static void deleteListener(Map listener) throws Exception {
        Object listenerDelete = getStaticValue("com.atlassian.jira.action.ActionNames", "LISTENER_DELETE");
        Object dispatcher = invokeStaticMethodWithException("com.atlassian.core.ofbiz.CoreFactory", "getActionDispatcher", new Class[] {}, new Object[] {});
        invokeMethodWithException(dispatcher, "execute", new Class[] {String.class, Map.class}, new Object[] {listenerDelete, listener});
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones.
     * setAccessible allows reading non-public fields. The Class object passed to Field.get is
     * ignored for static fields. Classes load through Class.forName, which uses this class's
     * loader.
     */
    @SuppressWarnings("rawtypes")
    public static Object getStaticValue(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(Class.forName(className));
    }

    /**
     * getMethod finds only public methods, inherited ones included, and the parameter types must
     * match exactly. The receiver is null because the method is static. An exception thrown by the
     * target reaches the caller wrapped in InvocationTargetException.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Object invokeStaticMethodWithException(String className, String methodName, Class[] signature, Object[] params) throws Exception {
        Class clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, signature);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            return method.invoke(null, params);
    }

    /**
     * The method is looked up on obj's runtime class with exact parameter types, with no widening
     * or subtype matching. setAccessible is needed because a public method declared in a
     * non-public class cannot otherwise be called by reflection from outside its package.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Object invokeMethodWithException(Object obj, String methodCall, Class[] signature, Object[] params) throws Exception {
        Method method = obj.getClass().getMethod(methodCall, signature);
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        return method.invoke(obj, params);
    }

    /**
     * Logs, then rethrows any checked or reflective failure as a RuntimeException that keeps the
     * message and cause. This lets callers such as checkAuthentication avoid declaring Exception.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Object invokeMethod(Object obj, String methodCall, Class[] signature, Object[] params) throws RuntimeException {
        try {
            return invokeMethodWithException(obj, methodCall, signature, params);
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Builds the issue from the factory and sets its fields. The custom field is set only when
     * both name and field are non-null. A failure to set the reporter is only logged, and creation
     * is still attempted. A failure in createIssue becomes RMsisPluginException. The id returned
     * is read from the issue after createIssue has run.
     */
    public static Long createJiraIssue(IssueFactory issueFactory, Object user, IssueManager issueManager, String issueTypeId,
            String priorityId, String statusId, Long projectId, String summary, String description, String name, CustomField field) throws RMsisPluginException {
        MutableIssue issue = issueFactory.getIssue();
        issue.setProjectId(projectId);
        issue.setSummary(summary);
        issue.setDescription(description);
        // userClass is the known user type that user implements. Using it for both reflective
        // lookups makes setReporter and createIssue resolve to the methods taking that type.
        Class userClass = getUserClass(user);
        if (null != name && null != field) {
            issue.setCustomFieldValue(field, name);
        }
        try {
            invokeMethod(issue, "setReporter", new Class[] {userClass}, new Object[] {user});
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
        }
        issue.setIssueTypeId(issueTypeId);
        issue.setPriorityId(priorityId);
        issue.setStatusId(statusId);
        try {
            invokeMethod(issueManager, "createIssue", new Class[] {userClass, Issue.class}, new Object[] {user, issue});
        } catch(Exception e) {
            LOG.error(e.getMessage(), e);
            throw new RMsisPluginException("Unable to create JIRA Issue");
        }
        return issue.getId();
    }

    /**
     * Maps each issue id to the id of its "priority", "status" or "type". Any other attribute
     * string maps every issue to null. Priority is guarded, so an issue without one maps to null.
     * Example: with "status", issue 10001 in status "3" gives {10001:"3"}. Null rows are skipped,
     * and attribute must be non-null.
     */
    @SuppressWarnings("rawtypes")
    public static Map getIdAttributeIdMapForIssues(String attribute, List<GenericValue> issues, IssueManager issueManager) {
        Map<Long, String> map = new HashMap<Long, String>();
        if (issues != null) {
             for (GenericValue genericValue : issues) {
                if (genericValue != null) {
                    Issue issue = issueManager.getIssueObject((Long) genericValue.get("id"));
                    String value = null;
                    if (attribute.equals("priority")) {
                        if (null != issue.getPriorityObject()) {
                            value = issue.getPriorityObject().getId();
                        }
                    } else if (attribute.equals("status")) {
                        value = issue.getStatusObject().getId();
                    } else if (attribute.equals("type")) {
                        value = issue.getIssueTypeObject().getId();
                    }
                    map.put(issue.getId(), value);
                }
             }
        }
        return map;
    }

    /**
     * The request attribute is set before any check, so it is present on every path. With a
     * principal and a logged-in user, the result of the admin check is returned. With a principal
     * but no user, it throws. With no principal, it calls getRedirect on the action toward the
     * login page with url as the destination, then returns null.
     */
    public static Boolean isAdmin(HttpServletRequest request, JiraAuthenticationContext context, PermissionManager permissionManager, String url, JiraWebActionSupport action) throws RMsisPluginException {
        Object principalObj = request.getUserPrincipal();
        request.setAttribute("jira.selected.section", "rm_jira_home");
        if (principalObj != null) {
            Object user = UserUtil.getLoggedInUser(context);
            if (user != null) {
                return UserUtil.isJiraAdmin(user, permissionManager);
            } else {
                throw new RMsisPluginException("User not found.");
            }
        } else {
            action.getRedirect("/login.jsp?os_destination=" + url);
        }
        return null;
    }

    /**
     * Fetches the RMsis configuration through RestClient. When the reply has a "result" map, its
     * APPLICATION_STARTUP_TIME is stored in configuration as the start time, which is a side
     * effect of every status check. It returns the reply's "status" as an Integer, or null when
     * there is no reply.
     */
    @SuppressWarnings("rawtypes")
    public static Integer getRMsisStatus(String storedRMsisBaseURL, RMsisConfiguration configuration) {
        Map rmsisResult = RestClient.getRMsisConfiguration(storedRMsisBaseURL);
        if (rmsisResult != null) {
            Map results = (Map)rmsisResult.get("result");
            if (null != results) {
                configuration.setRMsisStartTime(Util.getLong(results.get("APPLICATION_STARTUP_TIME")));
            }
            return Util.getInteger(rmsisResult.get("status"));
        }
        return null;
    }

    /**
     * If reading the configuration throws, the answer is true whatever follows. Otherwise, a
     * non-embedded server gives false. For an embedded server, all three of storedPluginVersion,
     * obseleteRMsisBaseURL and rmsisBaseURL being null gives true. Only storedPluginVersion null
     * with obseleteRMsisBaseURL set gives false directly, which is the case getInstallationState
     * reports as UPGRADE_LESS_THAN_EQ_1_2_1. Every other embedded case is true unless all three of
     * home, DB and mail setup are done.
     */
    public static boolean isFirstTimeInitialization(RMsisConfiguration conf) {
        String obseleteRMsisBaseURL = null;
        String storedPluginVersion = null;
        String rmsisBaseURL = null;
        boolean hasRMsisHomeSetup = false;
        boolean hasRMsisDBSetup = false;
        boolean hasRMsisMailSetup = false;
        boolean isEmbeddedServer = true;
        boolean isFirstTime = false;
        try {
            isEmbeddedServer = conf.isEmbeddedServer();
            storedPluginVersion = conf.getStoredPluginVersion();
            obseleteRMsisBaseURL = conf.getObseleteRMsisBaseURL();
            rmsisBaseURL = conf.getRMsisBaseURL();
            hasRMsisHomeSetup = conf.hasRMsisHomeSetup();
            hasRMsisDBSetup = conf.hasRMsisDBSetup();
            hasRMsisMailSetup = conf.hasRMsisMailSetup();
        } catch (Exception e) {
            LOG.error("Error in retriving rmsis baseurl/build number information from JIRA", e);
            isFirstTime = true;
        }
        LOG.debug(storedPluginVersion + " : " + obseleteRMsisBaseURL + " : " + rmsisBaseURL);
        if (isEmbeddedServer) {
            if (storedPluginVersion == null && obseleteRMsisBaseURL == null && rmsisBaseURL == null) {
                isFirstTime = true;
            } else if(storedPluginVersion != null || obseleteRMsisBaseURL == null){
                if (hasRMsisHomeSetup && hasRMsisDBSetup && hasRMsisMailSetup) {
                    return isFirstTime;
                }
                isFirstTime = true;
            }
        }
        return isFirstTime;
    }

    /**
     * A read failure sets UNKNOWN, but evaluation goes on with the defaults and the values read so
     * far, so the branches below may still overwrite it. The order of the embedded checks matters:
     * the old-URL upgrade case is tested before the setup flags, so an incomplete setup does not
     * hide it. Some cases fall through and stay UNKNOWN. One is a matching version with no
     * rmsisBaseURL. Another is all setup done with a rmsisBaseURL set but no stored version and no
     * old URL.
     */
    @SuppressWarnings("rawtypes")
    public static int getInstallationState(RMsisConfiguration conf, String pluginVersion) {
        int result = InstallationState.UNKNOWN;
        String obseleteRMsisBaseURL = null;
        String storedPluginVersion = null;
        String rmsisBaseURL = null;
        boolean hasRMsisHomeSetup = false;
        boolean hasRMsisDBSetup = false;
        boolean hasRMsisMailSetup = false;
        boolean isEmbeddedServer = true;
        try {
            isEmbeddedServer = conf.isEmbeddedServer();
            storedPluginVersion = conf.getStoredPluginVersion();
            obseleteRMsisBaseURL = conf.getObseleteRMsisBaseURL();
            rmsisBaseURL = conf.getRMsisBaseURL();
            hasRMsisHomeSetup = conf.hasRMsisHomeSetup();
            hasRMsisDBSetup = conf.hasRMsisDBSetup();
            hasRMsisMailSetup = conf.hasRMsisMailSetup();
        } catch (Exception e) {
            LOG.error("Error in retriving rmsis baseurl/build number information from JIRA", e);
            result = InstallationState.UNKNOWN;
        }
        LOG.debug(storedPluginVersion + " : " + obseleteRMsisBaseURL + " : " + rmsisBaseURL);

        // A non-embedded server skips every version and setup check. Only a configured URL plus a
        // live status decide the result.
        if (!isEmbeddedServer) {
            if (rmsisBaseURL == null) {
                return InstallationState.NOT_EMBEDDED_SERVER_AND_NOT_RUNNING;
            }
            Integer status = getRMsisStatus(rmsisBaseURL, conf);
            if (status == null) {
                result = InstallationState.NOT_EMBEDDED_SERVER_AND_NOT_RUNNING;
            } else {
                // Only status 200 counts as running. Any other value, such as 500, gives the same
                // state as no reply.
                if (status == 200) {
                    result = InstallationState.SAME_VERSION_APP_RUNNING_PROPERLY;
                } else {
                    result = InstallationState.NOT_EMBEDDED_SERVER_AND_NOT_RUNNING;
                }
            }
        } else if (storedPluginVersion == null && obseleteRMsisBaseURL == null && rmsisBaseURL == null) {
            result = InstallationState.FIRST_TIME_INITIALIZATION;
        } else if (storedPluginVersion == null && obseleteRMsisBaseURL != null) {
            result = InstallationState.UPGRADE_LESS_THAN_EQ_1_2_1;
        } else if (!hasRMsisHomeSetup || !hasRMsisDBSetup || !hasRMsisMailSetup) {
            result = InstallationState.FIRST_TIME_INITIALIZATION;
        } else if (storedPluginVersion != null) {
            // An exact string match means the same version. Otherwise Util.isUpgrade decides
            // between UPGRADE and DOWNGRADE, so any stored version it does not see as older is
            // treated as a downgrade.
            if (storedPluginVersion.equals(pluginVersion)) {
                if (rmsisBaseURL != null) {
                    Integer status = getRMsisStatus(rmsisBaseURL, conf);
                    if (status == null) {
                        result = InstallationState.SAME_VERSION_APP_NOT_RUNNING;
                    } else {
                        if (status == 200) {
                            result = InstallationState.SAME_VERSION_APP_RUNNING_PROPERLY;
                        } else {
                            result = InstallationState.SAME_VERSION_APP_NOT_RUNNING_PROPERLY;
                        }
                    }
                }
            } else if (Util.isUpgrade(storedPluginVersion, pluginVersion)) {
                result = InstallationState.UPGRADE;
            } else {
                result = InstallationState.DOWNGRADE;
            }
        }
        LOG.debug("RMsis installation state : " + result);
        return result;
    }

    public static String getOrganizationName(ApplicationProperties prs) {
        // Returns the "jira.title" text application property as is.
        return prs.getText("jira.title");
    }

    public static String getJiraBaseUrl(HttpServletRequest request) {
        return makeURL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath());
    }

    /**
     * The embedded branch builds the address of this node: scheme from isSecure, nodeIP when given
     * or else the local name, and the local port. The non-embedded branch leaves port null, so it
     * always falls back to the client-facing values. The context path always comes from the
     * request.
     */
    public static String getDefaultJiraInternalURL(boolean isEmbedded, String nodeIP, HttpServletRequest request) {
        String scheme = null;
        String hostName = null;
        String contextPath = request.getContextPath();
        Integer port = null;
        if (isEmbedded) {
            if (request.isSecure()) {
                scheme = "https";
            } else {
                scheme = "http";
            }
            hostName = null != nodeIP? nodeIP: request.getLocalName();
            port = request.getLocalPort();
        }
        // getLocalPort returns an int that is autoboxed, so in the embedded branch only a null
        // local name with no nodeIP triggers this fallback.
        if (port == null || hostName == null) {
            scheme = request.getScheme();
            hostName = request.getServerName();
            port = request.getServerPort();
        }
        return makeURL(scheme, hostName, port, contextPath);
    }

    public static String makeURL(String scheme, String hostName, Integer port, String contextPath) {
        if (scheme != null && hostName != null && port != null && contextPath != null) {
            String portStr = "";
            if (!(scheme.equals("http") && port.equals(80)) && !(scheme.equals("https") && port.equals(443))) {
                portStr = ":" + port;
            }
            return Util.addTrailingSlash(scheme + "://" + hostName + portStr + contextPath);
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public static boolean checkJiraInternalURL(String jiraInternalURL, String serverId, Map errorFields) {
        Map response = RestClient.getRMsisPluginConfiguration(jiraInternalURL);
        boolean invalidUrl = false;
        if (response != null) {
            String status = Util.getString(response.get("status"));
            if (status == null) {
                errorFields.put("jira-internal-url", "Unable to connect to JIRA server through this url.");
            } else if (status.equals("200")) {
                String jiraServerId = Util.getString(response.get("server-id"));
                if (jiraServerId != null) {
                    if (jiraServerId.equals(serverId)) {
                        return true;
                    } else {
                        errorFields.put("jira-internal-url", "Please provide the url for this instance.");
                    }
                } else {
                    invalidUrl = true;
                }
            } else {
                invalidUrl = true;
            }
        } else {
            invalidUrl = true;
        }
        if (invalidUrl) {
            errorFields.put("jira-internal-url", "Invalid URL.");
        }
        return false;
    }

    /**
     * Returns the first of three known user type names found on user's runtime class or,
     * recursively, on its interfaces. It returns null when none matches. Superclasses are not
     * walked, only the class itself and the interfaces reachable from it.
     */
    public static Class getUserClass(Object user) {
        List<String> classes = new ArrayList<String>();
        classes.add("com.atlassian.jira.user.ApplicationUser");
        classes.add("com.atlassian.crowd.embedded.api.User");
        classes.add("com.opensymphony.user.User");
        return getClassFromObject(user.getClass(), classes);
    }

    /**
     * Depth-first over interfaces in declared order, so the first match found wins. Example: a
     * class implementing an interface that extends ApplicationUser returns the ApplicationUser
     * interface.
     */
    @SuppressWarnings("rawtypes")
    private static Class getClassFromObject(Class classObj, List<String> classNames) {
        if (classNames.contains(classObj.getName())) {
            return classObj;
        }
        Class[] interfaces = classObj.getInterfaces();
        for (Class anInterface : interfaces) {
            Class cls = getClassFromObject(anInterface, classNames);
            if (cls != null) {
                return cls;
            }
        }
        return null;
    }

    public static Map getTimeTrackingConfiguration(TimeTrackingConfiguration timeTrackingConf) {
        // Copies four time-tracking settings into a map under fixed keys, with values as the
        // configuration returns them.
        HashMap<String, Object> conf = new HashMap<String, Object>();
        conf.put("daysPerWeek", timeTrackingConf.getDaysPerWeek());
        conf.put("defaultUnit", timeTrackingConf.getDefaultUnit());
        conf.put("hoursPerDay", timeTrackingConf.getHoursPerDay());
        conf.put("isEnabled", timeTrackingConf.enabled());
        return conf;
    }

    /**
     * Maps each issue id to the ids of its sub-tasks. An issue with none still gets a key with an
     * empty list, unlike the parent map, which leaves out issues that have no parent. Null rows
     * are skipped.
     */
    public static Map getIdChildrenMapForIssues(List<GenericValue> issues, IssueManager issueManager) {
        Map<Long, List<Long>> map = new HashMap<Long, List<Long>>();
        if (issues != null) {
             for (GenericValue genericValue : issues) {
                if (genericValue != null) {
                    Issue issue = issueManager.getIssueObject((Long) genericValue.get("id"));
                    List<Long> ids = new ArrayList<Long>();
                    Collection<Issue> children = issue.getSubTaskObjects();
                    for (Issue child: children) {
                        ids.add(child.getId());
                    }
                    map.put(issue.getId(), ids);
                }
             }
        }
        return map;
    }

    /**
     * Same as getIdChildrenMapForIssues, but takes Issue objects and fetches each one again by id.
     */
    public static Map getIdChildrenMapForIssuesV2(List<Issue> issues, IssueManager issueManager) {
        Map<Long, List<Long>> map = new HashMap<Long, List<Long>>();
        if (issues != null) {
            for (Issue singleIssue : issues) {
                if (singleIssue != null) {
                    Issue issue = issueManager.getIssueObject(singleIssue.getId());
                    List<Long> ids = new ArrayList<Long>();
                    Collection<Issue> children = issue.getSubTaskObjects();
                    for (Issue child: children) {
                        ids.add(child.getId());
                    }
                    map.put(issue.getId(), ids);
                }
            }
        }
        return map;
    }

    /**
     * Maps only issues that have a parent, such as sub-tasks, from their own id to the parent id.
     * Null rows are skipped.
     */
    public static Map getIdParentMapForIssues(List<GenericValue> issues, IssueManager issueManager) {
        Map<Long, Long> map = new HashMap<Long, Long>();
        if (issues != null) {
             for (GenericValue genericValue: issues) {
                if (genericValue != null) {
                    Issue issue = issueManager.getIssueObject((Long) genericValue.get("id"));
                    Issue parent = issue.getParentObject();
                    if (parent != null) {
                        map.put(issue.getId(), parent.getId());
                    }
                }
             }
        }
        return map;
    }

    /**
     * Same as getIdParentMapForIssues, but takes Issue objects and fetches each one again by id.
     */
    public static Map getIdParentMapForIssuesV2(List<Issue> issues, IssueManager issueManager) {
        Map<Long, Long> map = new HashMap<Long, Long>();
        if (issues != null) {
            for (Issue singleIssue: issues) {
                if (singleIssue != null) {
                    Issue issue = issueManager.getIssueObject(singleIssue.getId());
                    Issue parent = issue.getParentObject();
                    if (parent != null) {
                        map.put(issue.getId(), parent.getId());
                    }
                }
            }
        }
        return map;
    }

    /**
     * Keeps only usernames whose user key differs from the name, so callers can treat a missing
     * entry as key equals name. Example: "u1" with key "u1" is left out, and "u2" with key "k7"
     * gives {"u2":"k7"}. Unresolved names are left out too, and an error for one name is logged
     * while the loop goes on.
     */
    public static Map getUsernameUserkeyMap(List<String> usernames, UserManager userManager) {
        Map<String, String> map = new HashMap<String, String>();
        if (usernames != null) {
            for(String username: usernames) {
                try {
                    if (null != username) {
                        User u = UserUtil.getUser(username, userManager);
                        if (u != null) {
                            String userKey = u.getUserkey();
                            if (!username.equals(userKey)) {
                                map.put(username, userKey);
                            }
                        }
                    }
                } catch(Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
        return map;
    }
}
