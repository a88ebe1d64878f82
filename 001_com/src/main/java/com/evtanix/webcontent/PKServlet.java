/*
 * Base for servlets published through IPKWebContent; subclasses must supply a name, while init,
 * doGet and doPost default to doing nothing.
 */
package com.evtanix.webcontent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class PKServlet {
	public abstract String getServletName();
	public void init(IPKServletContext context){}
	public void doGet(IPKServletContext context, HttpServletRequest req, HttpServletResponse resp){};
	public void doPost(IPKServletContext context, HttpServletRequest req, HttpServletResponse resp){};
}
