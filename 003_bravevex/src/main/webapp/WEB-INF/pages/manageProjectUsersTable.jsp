<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Project users</title></head>
<body>
<h1>Project users</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="manageProjectUsers.html"><select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${manage_project_users}">
<p><a href="apis/getProjectUserListByProjectId.json?projectId=${projectId}">Users of this project</a></p>
<form method="post" action="apis/assignProjectToUser.json"><input type="hidden" name="projectId" value="${projectId}"/>
<select name="userId"><c:forEach var="u" items="${userList}"><option value="${u.id}"><c:out value="${u.username}"/></option></c:forEach></select>
<input type="submit" value="Add to project"/></form>
<form method="post" action="apis/assignRoleToUser.json"><input type="hidden" name="projectId" value="${projectId}"/>
<select name="userId"><c:forEach var="u" items="${userList}"><option value="${u.id}"><c:out value="${u.username}"/></option></c:forEach></select>
<select name="roleId"><c:forEach var="r" items="${roleList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
<input type="submit" value="Give role"/></form>
</c:if>
</body>
</html>
