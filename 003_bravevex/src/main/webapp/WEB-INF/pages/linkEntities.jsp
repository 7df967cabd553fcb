<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Link <c:out value="${entityName}"/>s</title></head>
<body>
<h1>Link <c:out value="${entityName}"/>s to <c:out value="${artifact.artifactKey}"/></h1>
<p><c:out value="${artifact.summary}"/></p>
<p>Linked ids:
<c:forEach var="id" items="${entityName == 'Requirement' ? requirementIds : testcaseIds}"> <c:out value="${id}"/></c:forEach></p>
<form method="post" action="quickLinkToArtifact.json"><input type="hidden" name="projectId" value="${projectId}"/>
<input type="hidden" name="artifactId" value="${artifact.id}"/><input type="hidden" name="type" value="${entityName == 'Requirement' ? 'requirement' : 'testcase'}"/>
Keys <input name="value"/><input type="submit" value="Link"/></form>
</body>
</html>
