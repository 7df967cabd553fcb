<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="rf" value="${requirementForm}"/>
<html>
<head><title>RMsis - Edit <c:out value="${reqKey}"/></title></head>
<body>
<h1>Edit <c:out value="${reqKey}"/></h1>
<c:if test="${globalError != null}"><p><c:out value="${globalError}"/></p></c:if>
<c:forEach var="e" items="${requestScope['org.springframework.validation.BindingResult.requirementForm'].fieldErrors}"><p><c:out value="${e.field}: ${e.code}"/></p></c:forEach>
<c:forEach var="e" items="${customFieldErrors}"><p><c:out value="${e.key}: ${e.value}"/></p></c:forEach>
<form method="post" action="editRequirement.html" enctype="multipart/form-data">
<p>Summary <input name="text" value="<c:out value="${rf.text}"/>"/></p>
<p>Description <textarea name="description"><c:out value="${rf.description}"/></textarea></p>
<p>Priority <select name="priorityId"><c:forEach var="o" items="${priorityList}"><option value="${o.id}" <c:if test="${o.id == rf.priorityId}">selected</c:if>><c:out value="${o.name}"/></option></c:forEach></select></p>
<p>Criticality <select name="criticalityId"><c:forEach var="o" items="${criticalityList}"><option value="${o.id}" <c:if test="${o.id == rf.criticalityId}">selected</c:if>><c:out value="${o.name}"/></option></c:forEach></select></p>
<p>Feasibility <select name="feasibilityId"><c:forEach var="o" items="${feasibilityList}"><option value="${o.id}" <c:if test="${o.id == rf.feasibilityId}">selected</c:if>><c:out value="${o.name}"/></option></c:forEach></select></p>
<p>Technical risk <select name="technicalRiskId"><c:forEach var="o" items="${technicalRiskList}"><option value="${o.id}" <c:if test="${o.id == rf.technicalRiskId}">selected</c:if>><c:out value="${o.name}"/></option></c:forEach></select></p>
<p>Status <select name="requirementStatusId"><c:forEach var="o" items="${requirementStatusList}"><option value="${o.id}" <c:if test="${o.id == rf.requirementStatusId}">selected</c:if>><c:out value="${o.name}"/></option></c:forEach></select></p>
<c:if test="${rf.isPlanned}">
<p>Release <select name="releaseId"><option value="0"></option><c:forEach var="o" items="${releaseList}"><option value="${o.id}" <c:if test="${o.id == rf.releaseId}">selected</c:if>><c:out value="${o.name}"/></option></c:forEach></select></p>
<p>Assignee <select name="assigneeId"><option value=""></option><c:forEach var="o" items="${assigneeList}"><option value="${o.id}" <c:if test="${o.id == rf.assigneeId}">selected</c:if>><c:out value="${o.username}"/></option></c:forEach></select></p>
<p>Actual effort (<c:out value="${effortUnit}"/>) <input name="actualEffort" value="<c:out value="${rf.actualEffort}"/>"/></p>
<p>Remaining effort (<c:out value="${effortUnit}"/>) <input name="remainingEffort" value="<c:out value="${rf.remainingEffort}"/>"/></p>
</c:if>
<p>Estimated effort (<c:out value="${effortUnit}"/>) <input name="effort" value="<c:out value="${rf.effort}"/>"/></p>
<p>Size <input name="size" value="<c:out value="${rf.size}"/>"/></p>
<p>Categories <select name="categoryIds" multiple><c:forEach var="o" items="${categoryList}"><option value="${o.id}" <c:forEach var="s" items="${rf.categoryIds}"><c:if test="${s == o.id}">selected</c:if></c:forEach>><c:out value="${o.name}"/></option></c:forEach></select></p>
<p>Comment <textarea name="comment"></textarea></p>
<p>Attachment <input type="file" name="attachment"/></p>
<input type="submit" name="update-requirement" value="Update"/>
<input type="submit" name="cancel-requirement" value="Cancel"/>
</form>
</body>
</html>
