/*
 * Base class for public page views. The servlet calls controller to prepare data, which does
 * nothing by default, and then view, which includes the JSP named by getJspName into the response.
 * RootPSView supplies a JSP name, while FilePSView replaces view with its own parts. doDates gives
 * subclasses the shared conditional-request check.
 */
package com.beldevex.services.server.ps.view;

import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.RequestUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;

public abstract class ViewComponent {
	
	/**
	 * Delegates the conditional-request check to RequestUtils; a FileNotModified thrown here
	 * reaches the servlet, which answers 304.
	 */
	protected void doDates(long lastModified, PSContext ctx) throws FileNotModified {
		RequestUtils.doModificationHeaders(lastModified, ctx.getRequest(), ctx.getResponse());
	}
	
	public void controller(PSContext ctx) throws GwtEAuth, GwtServerException, FileNotFoundException, FileNotModified {
		
	}
	
	public void view(PSContext ctx) throws ServletException, IOException {
		// Without a JSP name the view throws a RuntimeException, which the servlet reports as
		// status 500.
		if (getJspName(ctx) == null) throw new RuntimeException("JSP not defined");
		ctx.getServletContext().getRequestDispatcher(getJspName(ctx)).include(ctx.getRequest(), ctx.getResponse());
	}
	
	protected String getJspName(PSContext ctx) {
		return null;
	}
}
