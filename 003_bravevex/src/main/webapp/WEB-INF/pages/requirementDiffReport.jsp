<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Requirement Difference</title></head>
<body>
<h1>Requirement Difference</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="requirementDiffReport.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty reportName}">
<form method="get" action="getRequiermentDiff.json"><input type="hidden" name="projectId" value="${projectId}"/>
Requirement (KEY-R1{1}) <input name="one"/> and <input name="two"/> <input type="submit" value="Compare"/></form>
</c:if>
</body>
</html>
