<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false" %>
<%-- Body of a deleted page: its last description and, where it was moved, a link to the new
     page (BodyPSView). --%>
<% String descr = (String) request.getAttribute("Body.DESCRIPTION");
   Long redirectId = (Long) request.getAttribute("Body.REDIRECT_ID"); %>
<div class="deleted">This page has been deleted.
<% if (redirectId != null) { %> Its content is now at <a href="ps?f=<%= redirectId %>">this page</a>.<% } %>
</div>
<% if (descr != null) { %>
<div class="description"><%= descr %></div>
<% } %>
