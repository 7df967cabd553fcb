<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Reports</title></head>
<body>
<h1>Reports</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="reporting.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty projectId}">
<h2>Saved reports</h2>
<table>
<c:forEach var="r" items="${reportList}"><tr><td><c:out value="${r.id}"/></td><td><c:out value="${r.name}"/></td><td><c:out value="${r.domain}"/></td>
<td><c:out value="${r.isPrivate ? 'private' : 'public'}"/></td>
<td><a href="apis/getReportContent.json?projectId=${projectId}&amp;reportId=${r.id}">Content</a>
<a href="getReportContent.csv?projectId=${projectId}&amp;reportId=${r.id}">CSV</a>
<a href="apis/getReportDetail.json?projectId=${projectId}&amp;reportId=${r.id}">Detail</a>
<a href="apis/removeReport.json?projectId=${projectId}&amp;reportId=${r.id}">Remove</a></td></tr></c:forEach>
</table>
<h2>Configure a report</h2>
<form method="post" action="apis/configureReport.json"><input type="hidden" name="projectId" value="${projectId}"/>
<select name="operation"><option value="1">Create</option><option value="0">Update</option></select> report id <input name="reportId"/>
Name <input name="name"/>
Domain <select name="domain"><option>REQUIREMENT</option><option>RELEASE</option><option>TESTCASE</option><option>TESTRUN</option><option>ARTIFACT</option></select>
Columns <input name="columns" value='["R_KEY","R_SUMMARY","R_STATUS"]'/> Filters <input name="filters" value="{}"/> Sorts <input name="sorts" value="{}"/>
<select name="isPrivate"><option value="1">Private</option><option value="0">Public</option></select>
<input type="submit" value="Save"/></form>
<p>Requirement types: <c:forEach var="t" items="${requirementTypeList}"><c:out value="${t}"/> </c:forEach></p>
<p>Statuses: <c:forEach var="s" items="${requirementStatusList}"><c:out value="${s.id}: ${s.name}"/> </c:forEach></p>
<p>Releases: <c:forEach var="s" items="${releaseList}"><c:out value="${s.id}: ${s.name}"/> </c:forEach></p>
<p>Baselines: <c:forEach var="s" items="${baselineList}"><c:out value="${s.id}: ${s.name}"/> </c:forEach></p>
<p>Test runs: <c:forEach var="s" items="${testRunList}"><c:out value="${s.id}: ${s.name}"/> </c:forEach></p>
</c:if>
</body>
</html>
