<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Projects</title></head>
<body>
<h1>Projects</h1>
<c:if test="${result.hasErrors}"><p><c:out value="${result.error}"/></p></c:if>
<p><a href="apis/getProjects.html">List</a></p>
<table>
<c:forEach var="p" items="${result.projectList}"><tr><td><c:out value="${p.id}"/></td><td><c:out value="${p.key}"/></td><td><c:out value="${p.name}"/></td>
<td><c:out value="${p.isEnabled ? 'enabled' : 'disabled'}"/></td></tr></c:forEach>
</table>
<form method="post" action="apis/saveOrUpdateProject.json"><input type="hidden" name="projectId" value="0"/>
Name <input name="name"/> Description <input name="description"/><input type="submit" value="Create project"/></form>
<form method="post" action="apis/disableProject.json">Project id <input name="projectId"/><input type="submit" value="Disable"/></form>
<form method="post" action="apis/enableProject.json">Project id <input name="projectId"/><input type="submit" value="Enable"/></form>
</body>
</html>
