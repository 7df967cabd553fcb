<%@ page contentType="text/html;charset=UTF-8" %>
<p>Rich text in requirement descriptions and custom fields is converted so that it shows in PDF exports.</p>
<form method="post" action="richTextInPdf.html"><input type="hidden" name="migrate" value="true"/><input type="submit" value="Migrate"/></form>
