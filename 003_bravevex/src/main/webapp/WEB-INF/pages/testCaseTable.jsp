<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Test Cases</title></head>
<body>
<h1>Test Cases</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="testCase.html">
<select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" <c:if test="${p.id == projectId}">selected</c:if>><c:out value="${p.name}"/></option></c:forEach>
</select>
<input type="submit" value="Open"/>
</form>
<c:if test="${projectId != null}">
<p><a href="getTestCasesByProjectId.json?projectId=${projectId}">Test cases</a> <a href="getTestCasesByProjectId.csv?projectId=${projectId}">CSV</a></p>
<form method="post" action="apis/saveOrUpdateTestCase.json">
<input type="hidden" name="projectId" value="${projectId}"/><input type="hidden" name="testCaseId" value="0"/>
<input type="hidden" name="prevTestCaseId" value="0"/><input type="hidden" name="nextTestCaseId" value="0"/>
Name <input name="summary"/> External id <input name="externalId"/> Description <input name="description"/>
<input type="submit" value="Create test case"/>
</form>
<h2>Categories</h2>
<ul><c:forEach var="o" items="${testCaseCategoryList}"><li><c:out value="${o.name}"/></li></c:forEach></ul>
<h2>Test runs</h2>
<ul><c:forEach var="o" items="${testRunList}"><li><a href="testRun.html?projectId=${projectId}"><c:out value="${o.name}"/></a></li></c:forEach></ul>
<c:if test="${importData}">
<h2>Import</h2>
<p><a href="testCaseCSVTemplate.csv">CSV template</a></p>
<form method="post" action="apis/importTestCases.json" enctype="multipart/form-data">
<input type="hidden" name="projectId" value="${projectId}"/><input type="file" name="uploadedFile"/>
Existing rows <select name="existingRow"><option value="override">Update</option><option value="ignore">Ignore</option></select>
New rows <select name="newRow"><option value="append">Add</option><option value="ignore">Ignore</option></select>
<input type="submit" value="Import"/>
</form>
</c:if>
<c:if test="${importRelation}">
<form method="post" action="apis/importTestCaseTraceability.json" enctype="multipart/form-data">
<input type="hidden" name="projectId" value="${projectId}"/><input type="file" name="uploadedFile"/>
<input type="submit" value="Import traceability"/>
</form>
</c:if>
</c:if>
</body>
</html>
