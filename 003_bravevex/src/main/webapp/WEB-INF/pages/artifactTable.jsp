<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Artifacts</title></head>
<body>
<h1>Artifacts</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="artifacts.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty projectId}">
<form method="get" action="getArtifactsByProjectId.json"><input type="hidden" name="projectId" value="${projectId}"/>
Type <select name="artifactTypeIds"><option value="">All</option><c:forEach var="t" items="${artifactTypeList}"><option value="${t.id}"><c:out value="${t.name}"/></option></c:forEach></select>
Status <select name="artifactStatusIds"><option value="">All</option><c:forEach var="s" items="${artifactStatusList}"><option value="${s.id}"><c:out value="${s.name}"/></option></c:forEach></select>
Priority <select name="artifactPriorityIds"><option value="">All</option><c:forEach var="s" items="${artifactPriorityList}"><option value="${s.id}"><c:out value="${s.name}"/></option></c:forEach></select>
Fix version <select name="fixReleaseId"><option value="">All</option><c:forEach var="v" items="${versionList}"><option value="${v.id}"><c:out value="${v.name}"/></option></c:forEach></select>
Assignee <select name="assigneeIds"><option value="">All</option><c:forEach var="u" items="${userList}"><option value="${u.id}"><c:out value="${u.username}"/></option></c:forEach></select>
Search <input name="search"/><input type="submit" value="List"/></form>
<form method="get" action="getArtifactsByProjectIdExport.html"><input type="hidden" name="projectId" value="${projectId}"/>
<select name="format"><option>pdf</option><option>docx</option><option>xlsx</option><option>csv</option></select><input type="submit" value="Export"/></form>
<form method="post" action="quickLinkToArtifact.json"><input type="hidden" name="projectId" value="${projectId}"/>
Artifact id <input name="artifactId"/> <select name="type"><option>requirement</option><option>testcase</option></select>
Keys <input name="value"/><input type="submit" value="Link"/></form>
<form method="post" action="apis/syncArtifacts.json"><input type="hidden" name="projectId" value="${projectId}"/><input type="submit" value="Sync with Jira"/></form>
</c:if>
</body>
</html>
