<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Specific Reports</title></head>
<body>
<h1>Specific Reports</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="specificReports.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty projectId}">
<ul>
<li><a href="baselineDifference.html?projectId=${projectId}">Baseline difference</a></li>
<li><a href="testRunRegressionReport.html?projectId=${projectId}">Test run regression</a></li>
<li><a href="trackingReport.html?projectId=${projectId}">Tracking report</a></li>
<li><a href="requirementDiffReport.html?projectId=${projectId}">Requirement difference</a></li>
</ul>
</c:if>
</body>
</html>
