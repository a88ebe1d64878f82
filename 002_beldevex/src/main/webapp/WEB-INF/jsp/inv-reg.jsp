<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false" %>
<%!
	static String esc(Object o) {
		if (o == null) return "";
		String s = o.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
%>
<%-- Invitation: the invited member chooses a login and password, or signs in with a provider.
     Attributes are set by InvitationServlet (InvitationServletConst). --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8"/>
<title><%= esc(request.getAttribute("header")) %></title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/pages.css"/>
</head>
<body>
<div class="page">
<h1 class="hdr"><%= esc(request.getAttribute("header")) %></h1>
<% String error = (String) request.getAttribute("error");
   if (error != null && error.length() > 0) { %>
<div class="error"><%= esc(error) %></div>
<% } %>
<form id="form1" name="form1" method="post" action="<%= esc(request.getAttribute("action_url")) %>">
<input type="hidden" id="oauthid" name="oauthid" value=""/>
<table class="form">
<tr><td><label for="login"><%= esc(request.getAttribute("login_label")) %></label></td>
<td><input type="text" id="login" name="login" value="<%= esc(request.getAttribute("login_prev")) %>"/></td></tr>
<tr><td><label for="password"><%= esc(request.getAttribute("password_label")) %></label></td>
<td><input type="password" id="password" name="password"/></td></tr>
<tr><td><label for="password_confirmation"><%= esc(request.getAttribute("password_confirm_label")) %></label></td>
<td><input type="password" id="password_confirmation" name="password_confirmation"/></td></tr>
<tr><td></td><td><input type="submit" value="<%= esc(request.getAttribute("submit_label")) %>"/></td></tr>
</table>
</form>
<% Object sn = request.getAttribute("login_sn"); if (sn != null) { %><%= sn %><% } %>
</div>
</body>
</html>
