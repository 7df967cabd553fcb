<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Upgrade license</title></head>
<body>
<h1>Upgrade RMsis license</h1>
<p>System code: <c:out value="${systemCode}"/></p>
<p><c:out value="${existingLicenseError}"/></p>
<table>
<c:forEach var="entry" items="${license}"><tr><td><c:out value="${entry.key}"/></td><td><c:out value="${entry.value}"/></td></tr></c:forEach>
</table>
<c:if test="${isNewLicenseSubmitted}"><p><c:out value="${hasErrors ? error : message}"/></p></c:if>
<form method="post" action="upgradeLicense.html">
<textarea name="licenseKey" rows="6" cols="80"></textarea>
<input type="submit" name="add-license" value="Upgrade License"/>
</form>
</body>
</html>
