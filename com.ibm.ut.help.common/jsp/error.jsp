<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.ut.help.common.error.ErrorStatus" %><%!
	static String esc(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// AuthenticationService.error forwards here: error (an ErrorStatus) and requester (the URL that failed)
	ErrorStatus error = (ErrorStatus) request.getAttribute("error");
%><!DOCTYPE html>
<html>
<head><title>Error</title></head>
<body>
<h1>Error</h1>
<% if (error != null) { %>
<p class="error"><%= esc(error.getEid()) %>: <%= esc(error.getMessage()) %></p>
<% if (error.getHelp() != null) { %><p><a href="<%= esc(error.getHelp().getHref()) %>"><%= esc(error.getHelp().getTitle()) %></a></p><% } %>
<% } %>
<p><a href="<%= esc(request.getAttribute("requester")) %>">Back</a></p>
</body>
</html>
