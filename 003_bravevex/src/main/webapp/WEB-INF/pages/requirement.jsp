<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - <c:out value="${requirement.requirementKey}"/></title></head>
<body>
<h1><c:out value="${requirement.requirementKey} {${requirement.version}}"/>: <c:out value="${requirement.text}"/></h1>
<c:if test="${edit}"><p><a href="editRequirement.html?projectId=${requirement.projectId}&amp;requirementId=${requirement.id}">Edit</a></p></c:if>
<table>
<tr><td>Description</td><td><c:out value="${requirement.description}"/></td></tr>
<tr><td>Status</td><td><c:out value="${requirement.requirementStatus}"/></td></tr>
<tr><td>Priority</td><td><c:out value="${requirement.priority}"/></td></tr>
<tr><td>Criticality</td><td><c:out value="${requirement.criticality}"/></td></tr>
<tr><td>Feasibility</td><td><c:out value="${requirement.feasibility}"/></td></tr>
<tr><td>Technical risk</td><td><c:out value="${requirement.technicalRisk}"/></td></tr>
<tr><td>Release</td><td><c:out value="${requirement.release}"/></td></tr>
<tr><td>Baselines</td><td><c:out value="${requirement.baselines}"/></td></tr>
<tr><td>Categories</td><td><c:out value="${requirement.categories}"/></td></tr>
<tr><td>Estimated effort</td><td><c:out value="${requirement.estimatedEffort} ${effortUnit}"/></td></tr>
<tr><td>Reporter</td><td><c:out value="${requirement.owner.username}"/></td></tr>
<tr><td>Assignee</td><td><c:out value="${requirement.assignee}"/></td></tr>
<tr><td>Votes</td><td><c:out value="${requirement.noOfVotes}"/></td></tr>
<c:forEach var="cf" items="${customFieldMap}"><tr><td><c:out value="${cf.key}"/></td><td><c:out value="${cf.value}"/></td></tr></c:forEach>
</table>
<h2>Depends on</h2>
<ul><c:forEach var="r" items="${requirement.dependencies}"><li><a href="requirement.html?id=${r.id}"><c:out value="${r.fullRequirementKey}"/></a> <c:out value="${r.text}"/></li></c:forEach></ul>
<h2>Dependents</h2>
<ul><c:forEach var="r" items="${requirement.dependents}"><li><a href="requirement.html?id=${r.id}"><c:out value="${r.fullRequirementKey}"/></a> <c:out value="${r.text}"/></li></c:forEach></ul>
<h2>Versions</h2>
<ul><c:forEach var="v" items="${idVersionList}"><li><a href="requirement.html?id=${v.id}"><c:out value="${v.requirementKey} {${v.sequentialVersion}}"/></a></li></c:forEach></ul>
<h2>Comments</h2>
<ul><c:forEach var="cm" items="${requirement.comments}"><li><c:out value="${cm.owner.username}: ${cm.text}"/></li></c:forEach></ul>
<c:if test="${canComment}">
<form method="post" action="addRequirementComment.html">
<input type="hidden" name="projectId" value="${requirement.projectId}"/><input type="hidden" name="requirementId" value="${requirement.id}"/>
<textarea name="comment"></textarea><input type="submit" value="Comment"/>
</form>
</c:if>
</body>
</html>
