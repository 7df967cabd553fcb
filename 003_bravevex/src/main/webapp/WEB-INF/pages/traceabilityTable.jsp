<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Traceability</title></head>
<body>
<h1>Traceability</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="traceability.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty projectId}">
<form method="get" action="getTraceabilityByProjectId.json"><input type="hidden" name="projectId" value="${projectId}"/>
<input type="hidden" name="offset" value="0"/><input type="hidden" name="rowPerPage" value="50"/>
Release <select name="releaseIds"><option value="">All</option><c:forEach var="r" items="${releaseList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
Status <select name="statusIds"><option value="">All</option><c:forEach var="s" items="${requirementStatusList}"><option value="${s.id}"><c:out value="${s.name}"/></option></c:forEach></select>
Priority <select name="priorityIds"><option value="">All</option><c:forEach var="s" items="${priorityList}"><option value="${s.id}"><c:out value="${s.name}"/></option></c:forEach></select>
Search <input name="search"/><input type="submit" value="Show"/></form>
<p><a href="getTraceabilityByProjectId.csv?projectId=${projectId}">CSV</a>
<a href="getTraceabilityByProjectIdExport.html?projectId=${projectId}&amp;format=pdf">PDF</a>
<a href="getTraceabilityByProjectIdExport.html?projectId=${projectId}&amp;format=docx">Word</a>
<a href="getTraceabilityByProjectIdExport.html?projectId=${projectId}&amp;format=xlsx">Excel</a></p>
<form method="post" action="linkArtifactToRequirement.json"><input type="hidden" name="projectId" value="${projectId}"/>
Requirement id <input name="requirementId"/> Artifact id <input name="artifactId"/><input type="submit" value="Link"/></form>
<form method="post" action="unlinkArtifactFromRequirement.json"><input type="hidden" name="projectId" value="${projectId}"/>
Requirement id <input name="requirementId"/> Artifact id <input name="artifactId"/><input type="submit" value="Unlink"/></form>
<form method="post" action="quickLinkToRequirement.json"><input type="hidden" name="projectId" value="${projectId}"/>
Requirement id <input name="id"/> <select name="type"><option>artifact</option><option>testcase</option></select>
Keys <input name="value"/><input type="submit" value="Link"/></form>
<form method="get" action="plotTreeByKey.json">Key <input name="key"/><input type="submit" value="Trace tree"/></form>
</c:if>
</body>
</html>
