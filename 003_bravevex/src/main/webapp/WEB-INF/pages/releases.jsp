<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Releases</title></head>
<body>
<h1>Releases</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="releases.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty projectId}">
<p><a href="apis/getReleaseListByProjectId.json?projectId=${projectId}">Releases</a> (effort in <c:out value="${effortUnit}"/>)
<a href="apis/syncReleases.json?projectId=${projectId}">Sync with Jira versions</a>
<a href="releaseSummary.html?projectId=${projectId}">Release summary</a></p>
<p>Export <a href="apis/getReleaseListByProjectIdExport.html?projectId=${projectId}&amp;format=pdf">PDF</a>
<a href="apis/getReleaseListByProjectIdExport.html?projectId=${projectId}&amp;format=docx">Word</a>
<a href="apis/getReleaseListByProjectIdExport.html?projectId=${projectId}&amp;format=xlsx">Excel</a></p>
<form method="post" action="apis/saveOrUpdateRelease.json"><input type="hidden" name="projectId" value="${projectId}"/>
Release id (0 for a new one) <input name="releaseId" value="0"/> Name <input name="name"/> Description <input name="description"/>
Planned date (yyyy-mm-dd) <input name="plannedDate"/> Actual date <input name="actualDate"/>
Status <select name="releaseStatusId"><c:forEach var="s" items="${releaseStatusList}"><option value="${s.id}"><c:out value="${s.name}"/></option></c:forEach></select>
<input type="submit" value="Save"/></form>
<form method="post" action="apis/mergeReleases.json"><input type="hidden" name="projectId" value="${projectId}"/>
Merge release id <input name="releaseIds"/> into release id <input name="targetReleaseId"/><input type="submit" value="Merge"/></form>
<form method="post" action="apis/deleteReleases.json"><input type="hidden" name="projectId" value="${projectId}"/>
Release id <input name="releaseIds"/><input type="submit" value="Delete"/></form>
<form method="post" action="apis/linkOrUnlinkReleasesWithRelease.json"><input type="hidden" name="projectId" value="${projectId}"/>
Release id <input name="baseReleaseId"/> other release id <input name="releaseIds"/>
<select name="setLinkTo"><option value="1">Link</option><option value="0">Unlink</option></select><input type="submit" value="Apply"/></form>
<form method="post" action="apis/linkOrUnlinkBaselinesWithRelease.json"><input type="hidden" name="projectId" value="${projectId}"/>
Release id <input name="baseReleaseId"/> baseline id <input name="baselineIds"/>
<select name="setLinkTo"><option value="1">Link</option><option value="0">Unlink</option></select><input type="submit" value="Apply"/></form>
</c:if>
</body>
</html>
