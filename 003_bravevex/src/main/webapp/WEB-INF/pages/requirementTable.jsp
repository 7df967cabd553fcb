<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Requirements</title></head>
<body>
<h1>Requirements <c:out value="${projectName}"/></h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="requirements.html">
<select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" <c:if test="${p.id == projectId}">selected</c:if>><c:out value="${p.name}"/></option></c:forEach>
</select>
<input type="submit" value="Open"/>
</form>
<c:if test="${projectId != null}">
<c:if test="${view_planned_table}"><p><a href="apis/getPlannedRequirementListByProjectId.json?projectId=${projectId}&amp;offset=0&amp;rowPerPage=50">Planned requirements</a>
<a href="apis/getPlannedRequirementListByProjectId.csv?projectId=${projectId}">CSV</a></p></c:if>
<c:if test="${view_unplanned_table}"><p><a href="apis/getUnPlannedRequirementListByProjectId.json?projectId=${projectId}">Unplanned requirements</a>
<a href="apis/getUnPlannedRequirementListByProjectId.csv?projectId=${projectId}">CSV</a></p></c:if>
<h2>Categories</h2>
<ul><c:forEach var="o" items="${categoryList}"><li><c:out value="${o.name}"/></li></c:forEach></ul>
<h2>Baselines</h2>
<ul><c:forEach var="o" items="${baselineList}"><li><c:out value="${o.name}"/></li></c:forEach></ul>
</c:if>
</body>
</html>
