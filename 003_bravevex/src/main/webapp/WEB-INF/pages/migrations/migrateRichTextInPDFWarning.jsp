<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<p>These texts could not be converted. Correct them and save.</p>
<form method="post" action="richTextInPdf.html">
<c:forEach var="e" items="${result.unsuccessfulReqIdDescMap}"><p>Requirement <c:out value="${e.key}"/><br/><textarea name="reqId-${e.key}"><c:out value="${e.value}"/></textarea></p></c:forEach>
<c:forEach var="e" items="${result.unsuccessfulReqFieldIdTextMap}"><p>Requirement field <c:out value="${e.key}"/><br/><textarea name="rfId-${e.key}"><c:out value="${e.value}"/></textarea></p></c:forEach>
<c:forEach var="e" items="${result.unsuccessfulTCFieldIdTextMap}"><p>Test case field <c:out value="${e.key}"/><br/><textarea name="tcfId-${e.key}"><c:out value="${e.value}"/></textarea></p></c:forEach>
<c:forEach var="e" items="${result.unsuccessfulTSFieldIdTextMap}"><p>Test step field <c:out value="${e.key}"/><br/><textarea name="tsfId-${e.key}"><c:out value="${e.value}"/></textarea></p></c:forEach>
<input type="submit" name="update-values" value="Save"/>
</form>
