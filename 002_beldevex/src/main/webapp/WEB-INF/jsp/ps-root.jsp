<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false"
	import="java.util.Map, com.beldevex.services.server.ps.view.FileInfo" %>
<%@ include file="ps-esc.jspf" %>
<%-- Root of the public section: its languages and the recently modified pages (RootPSView). --%>
<% Map<Long, String> langs = (Map<Long, String>) request.getAttribute("RootView.LANGS");
   Map<Long, FileInfo> files = (Map<Long, FileInfo>) request.getAttribute("RootView.RECENTLY_MODIFIED_FILES"); %>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8"/>
<title>Public section</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/pages.css"/>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/wiki.css"/>
</head>
<body>
<div class="page">
<h1 class="hdr">Public section</h1>
<% if (langs != null && !langs.isEmpty()) { %>
<div class="langs">
<% for (Map.Entry<Long, String> e : langs.entrySet()) { %>
<a href="ps?f=<%= e.getKey() %>"><%= esc(e.getValue()) %></a>
<% } %>
</div>
<% } %>
<h2>Recently modified</h2>
<% if (files == null || files.isEmpty()) { %>
<p class="empty">No pages yet.</p>
<% } else { %>
<table class="list">
<% for (FileInfo fi : files.values()) { %>
<tr><td><a href="ps?f=<%= fi.getId() %>"><%= esc(fi.getName()) %></a></td>
<td class="date"><%= esc(fi.getModifiedStr()) %></td><td class="user"><%= esc(fi.getModifier()) %></td></tr>
<% } %>
</table>
<% } %>
</div>
</body>
</html>
