<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Baseline Difference</title></head>
<body>
<h1>Baseline Difference</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="baselineDifference.html">Project <select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" ${p.id == projectId ? 'selected' : ''}><c:out value="${p.name}"/></option></c:forEach>
</select><input type="submit" value="Open"/></form>
<c:if test="${not empty baselineList}">
<form method="get" action="getBaselineDiff.html"><input type="hidden" name="projectId" value="${projectId}"/>
First <select name="first-bl"><c:forEach var="b" items="${baselineList}"><option value="${b.id}"><c:out value="${b.name}"/></option></c:forEach></select>
Second <select name="second-bl"><c:forEach var="b" items="${baselineList}"><option value="${b.id}"><c:out value="${b.name}"/></option></c:forEach></select>
<input type="checkbox" name="onlyChangedFields" value="true"/> Only changed fields
<input type="submit" value="Compare"/> <input type="submit" formaction="exportBaselineDiffReport.csv" value="Export CSV"/></form>
</c:if>
<c:if test="${not empty result}">
<table>
<tr><th>Id</th><th>Attribute</th><th>First baseline</th><th>Second baseline</th><th>Changed</th></tr>
<c:forEach var="d" items="${result.baselineDiffData}"><tr><td><c:out value="${d.requirementKey}"/></td><td><c:out value="${d.attribute}"/></td>
<td><c:out value="${d.firstBl}"/></td><td><c:out value="${d.secondBl}"/></td><td><c:out value="${d.isChanged ? 'yes' : ''}"/></td></tr></c:forEach>
</table>
</c:if>
</body>
</html>
