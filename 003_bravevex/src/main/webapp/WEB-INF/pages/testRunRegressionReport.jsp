<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Test Run Regression</title></head>
<body>
<h1>Test Run Regression</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="testRunRegressionReport.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty reportName}">
<p>Test runs: <c:out value="${testRunList}"/></p>
<p>Releases: <c:forEach var="r" items="${releaseList}"><c:out value="${r.name}"/> </c:forEach></p>
<p>Statuses: <c:forEach var="s" items="${testCaseStatusList}"><c:out value="${s.name}"/> </c:forEach></p>
<form method="get" action="getTestRunRegressionReportData.json"><input type="hidden" name="projectId" value="${projectId}"/>
Test run ids <input name="testRunIds"/> <input name="testRunIds"/> <input type="submit" value="Show"/>
<input type="submit" formaction="exportTestRunRegressionReportData.csv" value="Export CSV"/></form>
</c:if>
</body>
</html>
