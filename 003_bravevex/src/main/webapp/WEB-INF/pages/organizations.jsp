<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Organizations</title></head>
<body>
<h1>Organizations</h1>
<c:if test="${result.hasErrors}"><p><c:out value="${result.error}"/></p></c:if>
<p><a href="apis/getOrganizations.html">List</a></p>
<table>
<c:forEach var="o" items="${result.organizationList}"><tr><td><c:out value="${o.id}"/></td><td><c:out value="${o.name}"/></td><td><c:out value="${o.adminUsername}"/></td></tr></c:forEach>
</table>
<form method="post" action="apis/saveOrUpdateOrganization.json"><input type="hidden" name="id" value="0"/>
Name <input name="name"/> Description <input name="description"/><input type="submit" value="Create organization"/></form>
<form method="post" action="apis/saveOrUpdateAdmin.json"><input type="hidden" name="adminId" value="0"/>
Organization id <input name="id"/> Administrator <input name="username"/><input type="submit" value="Set administrator"/></form>
<form method="post" action="apis/deleteOrganization.json">Organization id <input name="id"/><input type="submit" value="Delete"/></form>
</body>
</html>
