<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Test Run Summary</title></head>
<body>
<h1>Test Run Summary</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="testRunSummary.html">
<select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" <c:if test="${p.id == projectId}">selected</c:if>><c:out value="${p.name}"/></option></c:forEach>
</select>
<input type="submit" value="Open"/>
</form>
<c:if test="${projectId != null}">
<p><a href="apis/getTestRunListByProjectId.json?projectId=${projectId}">Summary of each test run</a></p>
<table>
<c:forEach var="r" items="${testRunList}"><tr><td><c:out value="${r.name}"/></td><td><c:out value="${r.projectRelease.name}"/></td><td><c:out value="${r.isEditable ? '' : 'committed'}"/></td></tr></c:forEach>
</table>
</c:if>
</body>
</html>
