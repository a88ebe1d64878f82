<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false" %>
<%-- Result of an invitation: "attached" is the message set by InvitationServlet (it may hold a
     link to the application). --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8"/>
<title>Invitation</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/pages.css"/>
</head>
<body>
<div class="page">
<div class="message"><% Object attached = request.getAttribute("attached"); if (attached != null) { %><%= attached %><% } %></div>
</div>
</body>
</html>
