<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Tracking Report</title></head>
<body>
<h1>Tracking Report</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="trackingReport.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty reportName}">
<form method="get" action="getTrackingReport.json"><input type="hidden" name="projectId" value="${projectId}"/>
<input type="hidden" name="startIndex" value="0"/><input type="hidden" name="results" value="50"/>
<select name="domain"><option>REQUIREMENT</option><option>TESTCASE</option></select>
Field <input name="fields"/> From (yyyy-mm-dd) <input name="sdate"/> to <input name="edate"/>
<input type="checkbox" name="isDeleted" value="true"/> Deleted only <input type="submit" value="Show"/></form>
<p>Requirement custom fields: <c:forEach var="f" items="${requirementCustomFields}"><c:out value="${f.name}"/> </c:forEach></p>
<p>Test case custom fields: <c:forEach var="f" items="${testCaseCustomFields}"><c:out value="${f.name}"/> </c:forEach></p>
</c:if>
</body>
</html>
