<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - License</title></head>
<body>
<h1>RMsis License</h1>
<p>System code: <c:out value="${systemCode}"/></p>
<c:if test="${upgradeRequired}"><p>RMsis has been upgraded to version <c:out value="${currentVersion}"/>.</p></c:if>
<h2>Installed license</h2>
<table>
<c:forEach var="entry" items="${license}"><tr><td><c:out value="${entry.key}"/></td><td><c:out value="${entry.value}"/></td></tr></c:forEach>
</table>
<c:if test="${isNewLicenseSubmitted}">
<h2>Submitted license</h2>
<p><c:out value="${hasErrors ? 'The license key was not accepted.' : 'The license key was added.'}"/> <c:out value="${newTrialError}"/>
<c:if test="${!newLicense.isKeyValid}">License key is not valid.</c:if></p>
<table>
<c:forEach var="entry" items="${newLicense}"><tr><td><c:out value="${entry.key}"/></td><td><c:out value="${entry.value}"/></td></tr></c:forEach>
</table>
</c:if>
<form method="post" action="license.html">
<textarea name="licenseKey" rows="6" cols="80"></textarea>
<input type="submit" name="add-license" value="Add License"/>
</form>
</body>
</html>
