<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Test Runs</title></head>
<body>
<h1>Test Runs</h1>
<c:if test="${hasErrors}"><p><c:out value="${error}"/></p></c:if>
<form method="get" action="testRun.html">
<select name="projectId">
<c:forEach var="p" items="${projectList}"><option value="${p.id}" <c:if test="${p.id == projectId}">selected</c:if>><c:out value="${p.name}"/></option></c:forEach>
</select>
<input type="submit" value="Open"/>
</form>
<c:if test="${projectId != null}">
<table>
<c:forEach var="r" items="${testRunList}"><tr><td><c:out value="${r.name}"/></td><td><c:out value="${r.isEditable ? '' : 'committed'}"/></td>
<td><a href="apis/getTestCasesByTestRunId.json?projectId=${projectId}&amp;testRunId=${r.id}">Test cases</a></td>
<td><a href="getTestCasesByTestRunId.csv?projectId=${projectId}&amp;testRunId=${r.id}">CSV</a></td>
<td><a href="apis/viewTestRunLogs.json?projectId=${projectId}&amp;testRunId=${r.id}">Logs</a></td></tr></c:forEach>
</table>
<form method="post" action="apis/saveOrUpdateTestRun.json">
<input type="hidden" name="projectId" value="${projectId}"/><input type="hidden" name="id" value="0"/>
Name <input name="name"/> Description <input name="description"/> Release <select name="projectReleaseId"><option value=""></option>
<c:forEach var="o" items="${releaseList}"><option value="${o.id}"><c:out value="${o.name}"/></option></c:forEach></select>
<input type="submit" value="Create test run"/>
</form>
<form method="post" action="apis/linkTestRunToTestCases.json">
<input type="hidden" name="projectId" value="${projectId}"/>
Test run <select name="testRunId"><c:forEach var="r" items="${testRunList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
Test case ids <input name="testCaseIds"/> <input type="submit" value="Link"/>
</form>
<form method="post" action="apis/updateTestCaseAttributeByTestRunId.json">
<input type="hidden" name="projectId" value="${projectId}"/>
Test run <select name="testRunId"><c:forEach var="r" items="${testRunList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
Test case id <input name="testCaseId"/>
Status <select name="testCaseStatusId"><c:forEach var="o" items="${testCaseStatusList}"><option value="${o.id}"><c:out value="${o.name}"/></option></c:forEach></select>
<input type="submit" value="Set status"/>
</form>
<form method="post" action="apis/commitTestRun.json">
<input type="hidden" name="projectId" value="${projectId}"/><input type="hidden" name="isCommitTestCaseOnTestRunCommit" value="true"/>
Test run <select name="testRunId"><c:forEach var="r" items="${testRunList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
<input type="submit" value="Commit"/>
</form>
<form method="post" action="apis/logIssues.json">
<input type="hidden" name="projectId" value="${projectId}"/>
Test run <select name="testRunId"><c:forEach var="r" items="${testRunList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
Issue type <select name="artifactTypeId"><c:forEach var="o" items="${latestIssueTypes}"><option value="${o.externalId}"><c:out value="${o.name}"/></option></c:forEach></select>
<input type="submit" value="Log issues for failed test cases"/>
</form>
<h2>Import</h2>
<p><a href="testRunCSVTemplate.csv">CSV template</a></p>
<form method="post" action="apis/importTestRun.json" enctype="multipart/form-data">
Test run <select name="testRunId"><c:forEach var="r" items="${testRunList}"><option value="${r.id}"><c:out value="${r.name}"/></option></c:forEach></select>
<input type="file" name="uploadedFile"/><input type="submit" value="Import"/>
</form>
</c:if>
</body>
</html>
