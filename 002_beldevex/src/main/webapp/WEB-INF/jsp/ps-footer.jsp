<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" session="false" %>
<%@ include file="ps-esc.jspf" %>
<%-- End of a public page: the section's copyright text and the signed-in user (FooterPSView). --%>
<% String footer = (String) request.getAttribute("FilePath.DOCUMENT_FOOTER");
   String user = (String) request.getAttribute("HtmlFooter.USERNAME"); %>
<div class="footer">
<% if (footer != null) { %><span class="copyright"><%= esc(footer) %></span><% } %>
<% if (user != null && user.length() > 0) { %><span class="user"><%= esc(user) %></span><% } %>
</div>
</div>
</body>
</html>
