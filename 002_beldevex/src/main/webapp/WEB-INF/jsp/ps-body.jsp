<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false"
	import="java.util.List, com.beldevex.files.FileDescriptor, com.beldevex.services.server.ps.view.PSContext, com.beldevex.services.server.ps.view.body.helpers.Comment, com.beldevex.services.server.ps.view.body.helpers.Details" %>
<%@ include file="ps-esc.jspf" %>
<%-- Body of an active page: details, description, comments, topics and subtasks (BodyPSView).
     Pages count from 0; the links keep the other lists on their page. --%>
<% PSContext ctx = (PSContext) request.getAttribute("CONTEXT");
   Details d = (Details) request.getAttribute("Body.DETAILS");
   String descr = (String) request.getAttribute("Body.DESCRIPTION");
   List<Comment> comments = (List<Comment>) request.getAttribute("Body.COMMENTS");
   Boolean cMore = (Boolean) request.getAttribute("Body.COMMENTS.MOREPAGES");
   Integer cPage = (Integer) request.getAttribute("Body.COMMENTS.PAGE");
   List<FileDescriptor> topics = (List<FileDescriptor>) request.getAttribute("Body.TOPICS");
   Boolean tMore = (Boolean) request.getAttribute("Body.TOPICS.MOREPAGES");
   Integer tPage = (Integer) request.getAttribute("tp");
   List<FileDescriptor> subtasks = (List<FileDescriptor>) request.getAttribute("Description.SUBTASKS");
   Boolean sMore = (Boolean) request.getAttribute("Body.SUBTASKS.MOREPAGES");
   Integer sPage = (Integer) request.getAttribute("sp");
   int cp = cPage == null ? 0 : cPage.intValue();
   int tp = tPage == null ? 0 : tPage.intValue();
   int sp = sPage == null ? 0 : sPage.intValue(); %>
<% if (d != null && !d.isEmpty()) { %>
<table class="details">
<% String[][] rows = {
     {"Type", d.getIssueType()}, {"State", d.getState()}, {"Stage", d.getStage()}, {"Priority", d.getPriority()},
     {"Assignee", d.getAssignee()}, {"Responsible", d.getResponsible()}, {"Milestone", d.getMilestone()},
     {"Start", d.getStartDate()}, {"Due", d.getDueDate()}, {"Result", d.getResult()}};
   for (String[] r : rows) {
     if (r[1] == null || r[1].length() == 0) continue; %>
<tr><th><%= r[0] %></th><td><%= esc(r[1]) %></td></tr>
<% } %>
</table>
<% } %>
<% if (descr != null) { %>
<div class="description"><%= descr %></div>
<% } %>
<% if (comments != null) { %>
<h2>Comments</h2>
<% for (Comment c : comments) { %>
<div class="comment">
<div class="comment-hdr"><span class="user"><%= esc(c.getCreator()) %></span> <span class="date"><%= esc(c.getCreated()) %></span></div>
<div class="comment-body"><%= c.getDescription() == null ? "" : c.getDescription() %></div>
<% if (c.getSignature() != null && c.getSignature().length() > 0) { %><div class="signature"><%= esc(c.getSignature()) %></div><% } %>
</div>
<% } %>
<% } %>
<% if (ctx != null && (cp > 0 || Boolean.TRUE.equals(cMore))) { %>
<div class="pages"><% if (cp > 0) { %><a href="<%= ctx.getLink(cp - 1, tp, sp) %>">&laquo;</a><% } %>
 <%= cp + 1 %> <% if (Boolean.TRUE.equals(cMore)) { %><a href="<%= ctx.getLink(cp + 1, tp, sp) %>">&raquo;</a><% } %></div>
<% } %>
<% if (topics != null) { %>
<h2>Topics</h2>
<ul class="files">
<% for (FileDescriptor f : topics) { %><li><a href="ps?f=<%= f.getId() %>"><%= esc(f.getName()) %></a></li><% } %>
</ul>
<% } %>
<% if (ctx != null && (tp > 0 || Boolean.TRUE.equals(tMore))) { %>
<div class="pages"><% if (tp > 0) { %><a href="<%= ctx.getLink(cp, tp - 1, sp) %>">&laquo;</a><% } %>
 <%= tp + 1 %> <% if (Boolean.TRUE.equals(tMore)) { %><a href="<%= ctx.getLink(cp, tp + 1, sp) %>">&raquo;</a><% } %></div>
<% } %>
<% if (subtasks != null) { %>
<h2>Tasks</h2>
<ul class="files">
<% for (FileDescriptor f : subtasks) { %><li><a href="ps?f=<%= f.getId() %>"><%= esc(f.getName()) %></a></li><% } %>
</ul>
<% } %>
<% if (ctx != null && (sp > 0 || Boolean.TRUE.equals(sMore))) { %>
<div class="pages"><% if (sp > 0) { %><a href="<%= ctx.getLink(cp, tp, sp - 1) %>">&laquo;</a><% } %>
 <%= sp + 1 %> <% if (Boolean.TRUE.equals(sMore)) { %><a href="<%= ctx.getLink(cp, tp, sp + 1) %>">&raquo;</a><% } %></div>
<% } %>
