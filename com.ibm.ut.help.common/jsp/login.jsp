<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.ut.help.common.error.ErrorStatus" %><%!
	static String esc(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%><%
	// AuthenticationService.loginDialog forwards here: requester (the URL that asked), description, error (optional)
	Object description = request.getAttribute("description");
	ErrorStatus error = (ErrorStatus) request.getAttribute("error");
%><!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<% if (description != null) { %><p class="description"><%= esc(description) %></p><% } %>
<% if (error != null) { %><p class="error"><%= esc(error.getMessage()) %></p><% } %>
<form method="post" action="<%= esc(request.getAttribute("requester")) %>">
<p><label>User <input name="user" type="text"></label></p>
<p><label>Password <input name="password" type="password"></label></p>
<p><input type="submit" value="Sign in"></p>
</form>
</body>
</html>
