<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Users</title></head>
<body>
<h1>Users</h1>
<p><a href="apis/getUserList.json">User list</a></p>
<form method="post" action="apis/saveOrUpdateUser.json"><input type="hidden" name="userId" value="0"/>
User name <input name="username"/><input type="submit" value="Create user"/></form>
<form method="post" action="apis/activateUser.json">User id <input name="userId"/><input type="submit" value="Activate"/></form>
<form method="post" action="apis/deActivateUser.json">User id <input name="userId"/><input type="submit" value="Deactivate"/></form>
<form method="post" action="apis/deleteUser.json">User id <input name="userId"/><input type="submit" value="Delete"/></form>
<h2>Saved filters</h2>
<ul><c:forEach var="f" items="${filterList}"><li><c:out value="${f}"/></li></c:forEach></ul>
</body>
</html>
