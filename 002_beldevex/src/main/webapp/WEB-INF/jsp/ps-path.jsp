<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false"
	import="java.util.List, com.beldevex.files.FileNode" %>
<%@ include file="ps-esc.jspf" %>
<%-- Path from the top of the public section down to the page, then the page name (PathPSView). --%>
<% List<FileNode> nodes = (List<FileNode>) request.getAttribute("FilePath.NODES");
   FileNode node = (FileNode) request.getAttribute("GenericFileView.NODE"); %>
<div class="path"><a href="ps">&#8962;</a>
<% if (nodes != null) {
     for (int i = nodes.size() - 1; i >= 0; i--) {
       FileNode n = nodes.get(i);
       if (n == null) continue; %>
 &rsaquo; <a href="ps?f=<%= n.getDescriptor().getId() %>"><%= esc(n.getDescriptor().getName()) %></a>
<%   }
   } %>
</div>
<h1 class="hdr"><%= node == null ? "" : esc(node.getDescriptor().getName()) %></h1>
