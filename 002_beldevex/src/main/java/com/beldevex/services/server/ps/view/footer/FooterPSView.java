/*
 * Resolves the current user's display name and stores it under the USERNAME request attribute for
 * the footer page, after the inherited controller runs.
 */
package com.beldevex.services.server.ps.view.footer;

import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.services.server.ps.view.PSContext;
import com.beldevex.services.server.ps.view.ViewComponent;
import com.beldevex.services.util.FileNotModified;
import com.beldevex.services.util.ServerInstance;

import java.io.FileNotFoundException;

public class FooterPSView extends ViewComponent {
	public static String USERNAME = "HtmlFooter.USERNAME";

	protected String getJspName(PSContext context){
		return "/WEB-INF/jsp/ps-footer.jsp";
	}

	public void controller(PSContext context) throws GwtEAuth, GwtServerException,
	FileNotFoundException, FileNotModified {
		super.controller(context);
		
		// Any auth scheme other than these two leaves the name empty.
		String userName = "";
		if(context.getAuthScheme() instanceof PlainAuthScheme){
			PlainAuthScheme auth = (PlainAuthScheme)context.getAuthScheme();
			userName = auth.getUserName();	
		} else if(context.getAuthScheme() instanceof SessionAuthScheme){
			SessionAuthScheme auth = (SessionAuthScheme)context.getAuthScheme();
			Long userId = ServerInstance.getUserId(context.getServletContext(), auth.getSession());
			userName = ServerInstance.getUserInfo(context.getServletContext(), context.getRequest(), auth, userId).name;
		}
		context.getRequest().setAttribute(USERNAME, userName);
		
	}

}
