<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Release Summary</title></head>
<body>
<h1>Release Summary</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="releaseSummary.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty projectId}">
<form method="get" action="apis/getReleaseSummary.json"><input type="hidden" name="projectId" value="${projectId}"/>
Release <select name="releaseId"><c:forEach var="r" items="${releaseList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
<input type="submit" value="Show"/> (effort in <c:out value="${effortUnit}"/>)</form>
</c:if>
</body>
</html>
