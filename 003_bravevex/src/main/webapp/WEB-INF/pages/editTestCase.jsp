<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="tf" value="${testCaseForm}"/>
<html>
<head><title>RMsis - Edit test case</title></head>
<body>
<h1>Edit test case</h1>
<c:forEach var="e" items="${requestScope['org.springframework.validation.BindingResult.testCaseForm'].fieldErrors}"><p><c:out value="${e.field}: ${e.defaultMessage}"/></p></c:forEach>
<c:forEach var="e" items="${customFieldErrors}"><p><c:out value="${e.key}: ${e.value}"/></p></c:forEach>
<form method="post" action="editTestCase.html" enctype="multipart/form-data">
<input type="hidden" name="projectId" value="<c:out value="${param.projectId}"/>"/><input type="hidden" name="testCaseId" value="<c:out value="${param.testCaseId}"/>"/>
<p>Name <input name="name" value="<c:out value="${tf.name}"/>"/></p>
<p>Description <textarea name="description"><c:out value="${tf.description}"/></textarea></p>
<p>External id <input name="externalId" value="<c:out value="${tf.externalId}"/>"/></p>
<p>Categories <select name="categoryIds" multiple><c:forEach var="o" items="${categoryList}"><option value="${o.id}" <c:forEach var="s" items="${tf.categoryIds}"><c:if test="${s == o.id}">selected</c:if></c:forEach>><c:out value="${o.name}"/></option></c:forEach></select></p>
<c:forEach var="cf" items="${customFieldList}"><p><c:out value="${cf.name}"/> <input name="${cf.fieldName}" value="<c:out value="${customFieldMap[cf.id]}"/>"/></p></c:forEach>
<p>Attachment <input type="file" name="attachment"/></p>
<input type="submit" name="update-testCase" value="Update"/>
<input type="submit" name="cancel-testCase" value="Cancel"/>
</form>
</body>
</html>
