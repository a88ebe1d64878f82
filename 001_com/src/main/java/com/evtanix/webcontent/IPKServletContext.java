/*
 * Gives PKServlet code access to the server, the servlet context and, for each request, the auth
 * scheme, user id, locale and localized string packages. It also builds URLs for servlets, with
 * optional request values, and for web content files.
 */
package com.evtanix.webcontent;

import com.beldevex.document.elements.macros.def.intf.WebContentFile;
import com.beldevex.server.plugins.kernel.Server;
import com.beldevex.server.soap.AuthScheme;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public interface IPKServletContext {
	Server getServer();

	AuthScheme getAuthScheme(HttpServletRequest req);
	ServletContext getServletContext();
	Long getUserId(HttpServletRequest req);
	Locale getLocale(HttpServletRequest req);
	String getServletURL(PKServlet servlet);
	
	String getServletURL(PKServlet servlet, Map<String, String> reqValues);
	
	String getWebContentFileURL(WebContentFile wcf);

	HashMap<String, String> getLocalizedPackage(String packageName, HttpServletRequest req);
}
