<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Project configuration</title></head>
<body>
<h1>Project configuration</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="projectConfiguration.html"><select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty testCaseStatusList}">
<p>Custom requirement id: <c:out value="${customIdConfig}"/></p>
<form method="post" action="apis/configRequirementCustomId.json"><input type="hidden" name="projectId" value="${projectId}"/>
<input name="config"/><input type="submit" value="Set custom id"/></form>
<h2>Roles</h2>
<ul><c:forEach var="r" items="${roleList}"><li><c:out value="${r.name}"/></li></c:forEach></ul>
<h2>Test case statuses</h2>
<ul><c:forEach var="s" items="${testCaseStatusList}"><li><c:out value="${s.name}"/></li></c:forEach></ul>
</c:if>
</body>
</html>
