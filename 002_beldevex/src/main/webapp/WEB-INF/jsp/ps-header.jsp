<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false"
	import="com.beldevex.files.FileNode, com.beldevex.document.elements.macros.def.intf.WebContentFile, com.beldevex.services.server.ps.view.PSContext, com.beldevex.services.util.ServerInstance" %>
<%@ include file="ps-esc.jspf" %>
<%-- Start of a public page: title, styles, the scripts the rendered content needs and, where the
     section allows it, Google Analytics (FilePSView, PathPSView). --%>
<% PSContext ctx = (PSContext) request.getAttribute("CONTEXT");
   FileNode node = (FileNode) request.getAttribute("GenericFileView.NODE");
   String gaAllowed = (String) request.getAttribute("FilePath.SECTION_GOOGLE_ANALYTICS");
   String gaAccount = (String) request.getAttribute("FilePath.SECTION_GOOGLE_ANALYTICS_ACCOUNT");
   String gaFile = (String) request.getAttribute("FilePath.FILE_GOOGLE_ANALYTICS"); %>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8"/>
<title><%= node == null ? "" : esc(node.getDescriptor().getName()) %></title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/pages.css"/>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/css/wiki.css"/>
<script type="text/javascript" src="<%= request.getContextPath() %>/js/wiki.js"></script>
<% if (ctx != null) {
     ServerInstance si = ServerInstance.getServerInstance(application);
     for (WebContentFile f : ctx.getScripts()) { %>
<script type="text/javascript" src="<%= esc(si.getWebContentFile(f)) %>"></script>
<%   }
   } %>
<% if (("true".equalsIgnoreCase(gaAllowed) || "1".equals(gaAllowed)) && gaAccount != null && gaAccount.length() > 0
       && !"false".equalsIgnoreCase(gaFile) && !"0".equals(gaFile)) { %>
<script type="text/javascript">
(function(i,s,o,g,r,a,m){i['GoogleAnalyticsObject']=r;i[r]=i[r]||function(){(i[r].q=i[r].q||[]).push(arguments)},i[r].l=1*new Date();a=s.createElement(o),m=s.getElementsByTagName(o)[0];a.async=1;a.src=g;m.parentNode.insertBefore(a,m)})(window,document,'script','https://www.google-analytics.com/analytics.js','ga');
ga('create', '<%= esc(gaAccount) %>', 'auto');
ga('send', 'pageview');
</script>
<% } %>
</head>
<body>
<div class="page">
