<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>RMsis - Diagnostics</title></head>
<body>
<h1>Diagnostics</h1>
<ul>
<li><a href="apis/issue/findDuplicate.json">Find duplicate Jira issues</a></li>
<li><a href="apis/issue/removeDuplicate.json">Remove duplicate Jira issues</a></li>
<li><a href="dbValidationAndCorrection.html">Validate and correct the database</a></li>
<li><a href="migrate/multipleLinks.html">Migrate multiple links</a></li>
<li><a href="migrate/duplicateArtifactLinks.html">Migrate duplicate artifact links</a></li>
<li><a href="migrate/disableContainerWarning.html">Disable the container warning</a></li>
<li><a href="migrate/richTextInPdf.html">Rich text in PDF</a></li>
<li><a href="insertPredefinedData.html">Insert the predefined data</a></li>
</ul>
</body>
</html>
