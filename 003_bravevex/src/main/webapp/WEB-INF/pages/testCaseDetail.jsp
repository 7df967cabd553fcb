<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - <c:out value="${testCase.fullKey}"/></title></head>
<body>
<h1><c:out value="${testCase.fullKey}"/>: <c:out value="${testCase.summary}"/></h1>
<c:if test="${!testCase.isLocked}"><p><a href="editTestCase.html?projectId=${projectId}&amp;testCaseId=${testCase.id}">Edit</a></p></c:if>
<table>
<tr><td>Description</td><td><c:out value="${testCase.description}"/></td></tr>
<tr><td>External id</td><td><c:out value="${testCase.externalId}"/></td></tr>
<tr><td>Committed</td><td><c:out value="${testCase.isLocked}"/></td></tr>
<tr><td>Categories</td><td><c:forEach var="o" items="${testCase.categoryList}"><c:out value="${o.name} "/></c:forEach></td></tr>
<c:forEach var="cf" items="${customFieldList}"><tr><td><c:out value="${cf.name}"/></td><td><c:out value="${customFieldMap[cf.id]}"/></td></tr></c:forEach>
</table>
<p><a href="apis/getTestStepsByTestCaseId.json?projectId=${projectId}&amp;testCaseId=${testCase.id}">Test steps</a>
<a href="apis/getTestCaseTestRunStatusList.json?projectId=${projectId}&amp;id=${testCase.id}">Test run statuses</a>
<a href="apis/getTestCaseActivity.json?projectId=${projectId}&amp;id=${testCase.id}">Activity</a></p>
<h2>Requirements</h2>
<ul><c:forEach var="r" items="${testCase.requirements}"><li><a href="requirement.html?id=${r.id}"><c:out value="${r.fullRequirementKey}"/></a> <c:out value="${r.text}"/></li></c:forEach></ul>
<h2>Attachments</h2>
<ul><c:forEach var="a" items="${testCase.attachments}"><li><c:out value="${a.fileName} (${a.size})"/></li></c:forEach></ul>
</body>
</html>
