<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Application configuration</title></head>
<body>
<h1>Application configuration</h1>
<table>
<tr><td>Workflow</td><td><c:out value="${basicWF ? 'basic' : 'advanced'}"/></td></tr>
<tr><td>CSV column separator</td><td><c:out value="${csvColumnSeperator}"/></td></tr>
<tr><td>Remove line breaks from CSV</td><td><c:out value="${removeCRLFFromCSV}"/></td></tr>
<tr><td>Requirement effort unit</td><td><c:out value="${effortUnit}"/></td></tr>
<tr><td>Requirement size unit</td><td><c:out value="${sizeUnit}"/></td></tr>
<tr><td>New users are active</td><td><c:out value="${isActiveDefaultNewUser}"/></td></tr>
<tr><td>Default role of new users</td><td><c:out value="${defaultUserRoleId}"/></td></tr>
<tr><td>Link Jira issues to requirements automatically</td><td><c:out value="${autoRequirementIssueLinking}"/></td></tr>
<tr><td>Jira sync reset (cron)</td><td><c:out value="${jiraResetSyncCron}"/></td></tr>
<tr><td>Mail server reachable</td><td><c:out value="${isValidMailConnection}"/></td></tr>
</table>
<h2>Custom field types</h2>
<ul><c:forEach var="ft" items="${fieldTypeList}"><li><c:out value="${ft.id}: ${ft.name}"/></li></c:forEach></ul>
<h2>Dropdowns</h2>
<ul><c:forEach var="name" items="${dropdownShortNames}"><li><c:out value="${name}"/></li></c:forEach></ul>
<h2>Change</h2>
<form method="post" action="setWorkflow.html"><select name="basic"><option value="true">basic</option><option value="false">advanced</option></select>
<input type="submit" value="Set workflow"/></form>
<form method="post" action="setAutomaticIssueLinkingWithRequirement.html"><select name="value"><option>true</option><option>false</option></select>
<input type="submit" value="Set automatic issue linking"/></form>
<form method="post" action="apis/setConfiguration.json">Setting <input name="config"/> value <input name="value"/><input type="submit" value="Set"/></form>
<form method="post" action="apis/setCRLFOptionForCSV.json"><select name="isChecked"><option>true</option><option>false</option></select>
<input type="submit" value="Remove line breaks from CSV"/></form>
</body>
</html>
