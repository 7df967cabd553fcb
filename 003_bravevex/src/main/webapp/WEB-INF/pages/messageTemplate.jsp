<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis</title></head>
<body>
<h1>RMsis</h1>
<p><c:out value="${result.hasErrors ? result.error : result.message}"/></p>
<c:if test="${not empty result.page}"><jsp:include page="${result.page}.jsp"/></c:if>
</body>
</html>
