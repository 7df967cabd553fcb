<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Configuration</title></head>
<body>
<h1>Configuration</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<p><a href="applicationConfiguration.html">Application configuration</a> | <a href="projectConfiguration.html">Project configuration</a> |
<a href="users.html">Users</a> | <a href="projects.html">Projects</a> | <a href="license.html">License</a> | <a href="diagnostics.html">Diagnostics</a></p>
<p>System code: <c:out value="${systemCode}"/></p>
<h2>License</h2>
<table>
<c:forEach var="entry" items="${license}"><tr><td><c:out value="${entry.key}"/></td><td><c:out value="${entry.value}"/></td></tr></c:forEach>
</table>
<h2>Debug mode</h2>
<form method="post" action="debugMode.html">
<p>Debug mode is <c:out value="${debugMode ? 'on' : 'off'}"/>.
<input type="hidden" name="debug" value="${!debugMode}"/><input type="submit" value="${debugMode ? 'Turn off' : 'Turn on'}"/></p>
</form>
</body>
</html>
