<% response.sendRedirect("requirements.html"); %>
