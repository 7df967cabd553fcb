<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>RMsis - Sign in</title></head>
<body>
<h1>RMsis</h1>
<p>You are not signed in. Open RMsis from the RMsis menu in Jira to sign in.</p>
</body>
</html>
